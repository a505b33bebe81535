/*
 * Reads and writes messages through the SMS provider, keeping to type 1 and type 2 rows, which
 * getItem reports as BOX INBOX and SENT. Each message is a BTextItem record built by getItem and
 * turned back into provider columns by values(). addItem picks the inbox or sent URI from BOX and
 * moves the SMS journal's last-refresh date in shared preferences, while replaceItem writes the
 * type column directly. deleteOnExport returns false, so exported messages stay on the phone.
 */
package com.dalvato.sync.client.connector.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.service.event.BEventSms;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.sync.client.connector.BTextItem;
import com.dalvato.sync.client.engine.engineclient.IConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.SmsTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The connector of the SMS database (64): the phone's inbox and sent messages, read and written
 * through the Telephony provider, one text item each (ADDRESS, BODY, DATE, BOX INBOX or SENT, READ).
 */
public class BSmsConnector implements IConnector {

    /**
     * The order of the projection gives the cursor indexes 0 to 4 read in getItem.
     */
    private static final String[] PROJECTION = {"address", "body", "date", "type", "read"};

    private final Context mContext;
    private final ContentResolver mResolver;
    private final String mType;

    public BSmsConnector(Context a_Context, Map<String, String> a_XmlParameters) {
        mContext = a_Context;
        mResolver = a_Context.getContentResolver();
        // The parameter map is read directly, so it must be non-null here.
        String type = a_XmlParameters.get("type");
        mType = type != null ? type : "text/x-sms";
    }

    public String getType() {
        return mType;
    }

    public String[] getItemIds() throws SyncException {
        // Only type 1 and type 2 rows are listed, so messages of other types are not synced.
        Cursor cursor = mResolver.query(SmsTools.SMS_URI, new String[] {"_id"}, "type IN (?,?)", new String[] {"1", "2"}, "_id");
        if (cursor == null) {
            throw new SyncException(500, "No SMS provider");
        }
        List<String> ids = new ArrayList<String>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids.toArray(new String[ids.size()]);
    }

    public byte[] getItem(String a_Id) {
        // The id must also belong to a type 1 or type 2 row, otherwise null is returned.
        Cursor cursor = mResolver.query(SmsTools.SMS_URI, PROJECTION, "_id=? AND type IN (?,?)", new String[] {a_Id, "1", "2"}, null);
        if (cursor == null) {
            return null;
        }
        byte[] item = null;
        if (cursor.moveToFirst()) {
            // BOX is SENT for type 2 and INBOX for type 1.
            item = new BTextItem().put("ADDRESS", cursor.getString(0)).put("BODY", cursor.getString(1)).put("DATE", cursor.getLong(2))
                    .put("BOX", cursor.getInt(3) == 2 ? "SENT" : "INBOX").put("READ", cursor.getInt(4)).getBytes();
        }
        cursor.close();
        return item;
    }

    public String getItemName(byte[] a_Item) {
        return new BTextItem(a_Item).get("ADDRESS");
    }

    /**
     * Writes a message into its box. The SMS journal, stopped during the session, imports the
     * messages dated after its last import: an older message moves that date back before it.
     */
    public String addItem(byte[] a_Item) throws SyncException {
        BTextItem item = new BTextItem(a_Item);
        boolean sent = "SENT".equals(item.get("BOX"));
        // The box URI sets the message type, so values() carries no type column.
        Uri uri = mResolver.insert(sent ? SmsTools.SMS_SENT_URI : SmsTools.SMS_INBOX_URI, values(item));
        if (uri == null) {
            throw new SyncException(500, "SMS not stored");
        }
        // MODE_MULTI_PROCESS makes the preferences read here reflect writes made by another
        // process.
        SharedPreferences journal = mContext.getSharedPreferences(BEventsManager.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String refresh = sent ? BEventSms.SETTINGS_SENT_LAST_REFRESH : BEventSms.SETTINGS_INBOX_LAST_REFRESH;
        long date = item.getLong("DATE");
        // With a last refresh of 1000, a message dated 900 sets it to 899, so the next import
        // takes the message in; a message dated 1100 leaves it unchanged.
        if (journal.getLong(refresh, 0) >= date) {
            journal.edit().putLong(refresh, date - 1).commit();
        }
        return uri.getLastPathSegment();
    }

    public boolean replaceItem(String a_Id, byte[] a_Item) {
        BTextItem item = new BTextItem(a_Item);
        ContentValues values = values(item);
        // An update has no box URI, so the type is set here: 2 for SENT, 1 for anything else.
        values.put("type", "SENT".equals(item.get("BOX")) ? 2 : 1);
        return mResolver.update(SmsTools.SMS_URI, values, "_id=?", new String[] {a_Id}) > 0;
    }

    public boolean deleteItem(String a_Id) {
        return mResolver.delete(SmsTools.SMS_URI, "_id=?", new String[] {a_Id}) > 0;
    }

    public boolean deleteOnExport() {
        return false;
    }

    public void close() {
    }

    /**
     * Shared by add and replace; READ is written as a number, as getItem reads it.
     */
    private static ContentValues values(BTextItem a_Item) {
        ContentValues values = new ContentValues();
        values.put("address", a_Item.get("ADDRESS"));
        values.put("body", a_Item.get("BODY"));
        values.put("date", a_Item.getLong("DATE"));
        values.put("read", a_Item.getLong("READ"));
        return values;
    }
}
