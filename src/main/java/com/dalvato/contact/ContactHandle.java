package com.dalvato.contact;

/**
 * Identifies a contact of the phone: its aggregated contact, one of its raw contacts and its
 * lookup key. A handle with ContactId 0 stands for no contact.
 */
public class ContactHandle {

    /** Id of the aggregated contact, 0 when no contact matched */
    public long ContactId;

    /** Id of the first raw contact of the contact */
    public long RawContactId;

    /** Lookup key of the contact */
    public String LookupKey;
}
