package com.dalvato.sync.client.connector.conversationsmsbrowsing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;
import com.dalvato.sync.client.connector.BTextItem;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IServerIdConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;

/**
 * The connector of the caches of what the server holds: a page of the conversations (65536) or
 * of the SMS (131072), each row stored by its server id in ConversationSmsBrowsingContentProvider.
 * The device sends none of them; a delete sync (2003) removes on the server the ids it is given.
 */
public class BBrowsingCacheConnector implements IServerIdConnector {

    private final ContentResolver mResolver;
    private final Uri mTable;
    private final String mType;
    private final String mParameters;
    private String mServerId;

    /** The conversations: a page, of the favorite ones only when asked. */
    public BBrowsingCacheConnector(TConversationConnectorParameters a_Param, String a_Type) {
        this(a_Param.context, ConversationBrowsingColumns.CONTENT_URI, a_Type != null ? a_Type : "text/x-conversation",
                "?page=" + a_Param.page + "&number=" + a_Param.nbItemPerPage + (a_Param.filterFavorite ? "&favorites=true" : ""));
    }

    /** The SMS: a page, of the conversations given (server ids separated by commas) when given. */
    public BBrowsingCacheConnector(TSmsCacheConnectorParameters a_Param, String a_Type) {
        this(a_Param.context, SmsBrowsingColumns.CONTENT_URI, a_Type != null ? a_Type : "text/x-sms",
                "?page=" + a_Param.page + "&number=" + a_Param.nbItemPerPage
                        + (a_Param.filterConversationIds != null ? "&conversations=" + Uri.encode(a_Param.filterConversationIds) : ""));
    }

    private BBrowsingCacheConnector(Context a_Context, Uri a_Table, String a_Type, String a_Parameters) {
        mResolver = a_Context.getContentResolver();
        mTable = a_Table;
        mType = a_Type;
        mParameters = a_Parameters;
    }

    public String getTargetParameters() {
        return mParameters;
    }

    public void setServerId(String a_Guid) {
        mServerId = a_Guid;
    }

    public String getType() {
        return mType;
    }

    /** @return no item: the device sends none */
    public String[] getItemIds() {
        return new String[0];
    }

    public byte[] getItem(String a_Id) {
        return null;
    }

    public String getItemName(byte[] a_Item) {
        return new BTextItem(a_Item).get("ADDRESS");
    }

    /** Stores a row of the server, or updates the one it already has (a row marked deleted stays marked). */
    public String addItem(byte[] a_Item) throws SyncException {
        ContentValues values = values(new BTextItem(a_Item));
        values.put(ConversationBrowsingColumns.SERVER_ID, mServerId);
        Cursor cursor = mResolver.query(mTable, new String[] {ConversationBrowsingColumns._ID}, ConversationBrowsingColumns.SERVER_ID + "=?",
                new String[] {String.valueOf(mServerId)}, null);
        if (cursor == null) {
            throw new SyncException(500, "No cache table");
        }
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (id != null) {
            replace(id, values);
            return id;
        }
        return mResolver.insert(mTable, values).getLastPathSegment();
    }

    public boolean replaceItem(String a_Id, byte[] a_Item) {
        return replace(a_Id, values(new BTextItem(a_Item)));
    }

    public boolean deleteItem(String a_Id) {
        return mResolver.delete(mTable, ConversationBrowsingColumns._ID + "=?", new String[] {a_Id}) > 0;
    }

    public boolean deleteOnExport() {
        return false;
    }

    public void close() {
    }

    private boolean replace(String a_Id, ContentValues a_Values) {
        return mResolver.update(mTable, a_Values, ConversationBrowsingColumns._ID + "=?", new String[] {a_Id}) > 0;
    }

    /** @return the columns of a conversation (ADDRESS, SNIPPET, DATE, COUNT, UNREAD, FAVORITE) or of an SMS (CONVERSATION, ADDRESS, BODY, DATE, BOX, READ) */
    private ContentValues values(BTextItem a_Item) {
        ContentValues values = new ContentValues();
        if (mTable.equals(SmsBrowsingColumns.CONTENT_URI)) {
            values.put(SmsBrowsingColumns.CONVERSATION_ID, a_Item.get("CONVERSATION"));
            values.put(SmsBrowsingColumns.ADDRESS, a_Item.get("ADDRESS"));
            values.put(SmsBrowsingColumns.BODY, a_Item.get("BODY"));
            values.put(SmsBrowsingColumns.DATE, a_Item.getLong("DATE"));
            values.put(SmsBrowsingColumns.TYPE, "SENT".equals(a_Item.get("BOX")) ? 2 : 1);
            values.put(SmsBrowsingColumns.READ, a_Item.getLong("READ"));
            values.put(SmsBrowsingColumns.CACHED_DATE, System.currentTimeMillis());
        } else {
            values.put(ConversationBrowsingColumns.ADDRESS, a_Item.get("ADDRESS"));
            values.put(ConversationBrowsingColumns.SNIPPET, a_Item.get("SNIPPET"));
            values.put(ConversationBrowsingColumns.DATE, a_Item.getLong("DATE"));
            values.put(ConversationBrowsingColumns.COUNT, a_Item.getLong("COUNT"));
            values.put(ConversationBrowsingColumns.UNREAD, a_Item.getLong("UNREAD"));
            values.put(ConversationBrowsingColumns.FAVORITE, a_Item.getLong("FAVORITE"));
        }
        return values;
    }
}
