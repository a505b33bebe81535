package com.dalvato.service;

/**
 * A named handle that a component hands on to the other components.
 */
public class ShareObject {

    private final String mName;

    /**
     * @param a_Object the component behind the handle, which its subclasses call themselves
     */
    public ShareObject(String a_Name, Object a_Object) {
        mName = a_Name;
    }

    public String getName() {
        return mName;
    }
}
