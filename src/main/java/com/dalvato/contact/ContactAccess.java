package com.dalvato.contact;

import android.content.Context;

/**
 * Reads and writes the phone's contacts.
 */
public abstract class ContactAccess {

    /**
     * One field of a contact, e.g. a phone number or an e-mail address.
     */
    public static class ContactField {
        /** Kind of field */
        public int Kind;
        /** Type of the field within its kind, e.g. home or mobile */
        public int Type;
        /** Value of the field */
        public String Data1;
    }

    protected Context mContext;

    public ContactAccess(Context a_Context) {
        mContext = a_Context;
    }

    /**
     * Finds the contact that owns a phone number.
     * @param a_Msisdn the phone number
     * @return the contact's handle, never null: its ContactId is 0 when no contact has the number
     */
    public abstract ContactHandle getContactHandleWithPhoneNumber(String a_Msisdn);

    /**
     * Adds a contact with a name and a phone number to the phone's own contacts.
     * @param a_Name the display name
     * @param a_PhoneNumber the phone number, may be empty
     * @return the raw contact id, or -1 when the contact could not be written
     */
    public abstract long insertContact(String a_Name, String a_PhoneNumber);
}
