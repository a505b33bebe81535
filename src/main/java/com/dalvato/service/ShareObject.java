package com.dalvato.service;

/**
 * A named handle that a component hands on to the other components.
 */
public class ShareObject {

    private final String mName;
    private final Object mObject;

    public ShareObject(String a_Name, Object a_Object) {
        mName = a_Name;
        mObject = a_Object;
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }
}
