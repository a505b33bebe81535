package com.dalvato.sync.client.pim16;

import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Map;

/**
 * The contact list of the platforms older than SDK 5 (no accounts, no device specifics): the same
 * store as the 2.0 list, over all contacts.
 */
public class BContactList extends com.dalvato.sync.client.pim20.BContactList {

    public BContactList(int a_DbId, Object a_Context, Map<String, String> a_XmlParameters, ListIAdditionalPIM a_AdditionalPIM)
            throws IOException {
        super(a_DbId, a_Context, a_XmlParameters, null, a_AdditionalPIM, null);
    }
}
