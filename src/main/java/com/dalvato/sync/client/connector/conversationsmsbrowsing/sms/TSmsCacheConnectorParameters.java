package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import android.content.Context;

/**
 * The parameter of the SMS cache connector: the page of messages to get.
 */
public class TSmsCacheConnectorParameters {

    public Context context;
    public int page;
    public int nbItemPerPage;
    /** Only the messages of these conversations (ids) */
    public String filterConversationIds;

    public TSmsCacheConnectorParameters() {
    }
}
