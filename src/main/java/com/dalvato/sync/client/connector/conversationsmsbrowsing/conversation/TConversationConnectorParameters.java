package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import android.content.Context;

/**
 * The parameter of the conversations cache connector: the page of conversations to get.
 */
public class TConversationConnectorParameters {

    public Context context;
    public int page;
    public int nbItemPerPage;
    /** Only the favorite conversations */
    public boolean filterFavorite;

    public TConversationConnectorParameters() {
    }
}
