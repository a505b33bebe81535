package com.dalvato.contact;

import android.content.Context;

/**
 * Creates the contact access of the platform.
 */
public class ContactAccessFactory {

    private ContactAccessFactory() {
    }

    /**
     * @param a_Context the context
     * @return the contact access
     */
    public static ContactAccess create(Context a_Context) {
        return new ContactAccess20(a_Context);
    }
}
