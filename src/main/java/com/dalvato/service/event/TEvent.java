package com.dalvato.service.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.tools.SmsTools;

import java.util.HashSet;

/**
 * An event of the phone's journal, e.g. a received or sent SMS (Type 101), stored in the events
 * table.
 */
public class TEvent {

    private static final String TAG = "TEvent - ";

    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.AUTHORITY + "/"
            + EventsProvider.PROVIDER_ID + "/" + EventsProvider.TABLE_NAME);

    /** Event type of an SMS */
    public static final int TYPE_SMS = 101;

    public int Type;
    public int Read;
    public int Status;
    public int Priority;
    public long ContactId;
    public long RawContactId;
    public String ContactLookupKey;
    public String Msisdn;
    public String Data;
    public String sMergeId;
    public long Begin;
    public long Modified;
    public long Created;
    /** Id of the event's source item, e.g. the SMS _id */
    public long ExId;

    /**
     * The events of one contact share a merge id; events from an unknown number share the number's.
     * @param a_ContactId the contact id, 0 or less when no contact matched
     * @param a_Msisdn the phone number
     * @return the merge id
     */
    public static String createMergeId(long a_ContactId, String a_Msisdn) {
        if (a_ContactId > 0) {
            return "c" + a_ContactId;
        }
        return "m" + a_Msisdn;
    }

    /**
     * Writes the event as a new row of the events table.
     * @param a_Context the context
     * @param a_Notify asks for a change notification; the core provider notifies every insert
     */
    public void insertInDatabase(Context a_Context, boolean a_Notify) {
        ContentValues values = new ContentValues();
        values.put("type", Type);
        values.put("read", Read);
        values.put("status", Status);
        values.put("priority", Priority);
        values.put("contact_id", ContactId);
        values.put("raw_contact_id", RawContactId);
        values.put("lookup_key", ContactLookupKey);
        values.put("msisdn", Msisdn);
        values.put("data", Data);
        values.put("merge_id", sMergeId);
        values.put("begin", Begin);
        values.put("modified", Modified);
        values.put("created", Created);
        values.put("ex_id", ExId);
        a_Context.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * Removes the events of a type whose source item no longer exists. Only SMS events (101) have
     * a known source.
     * @param a_Context the context
     * @param a_Type the event type
     */
    public static void removeEventDeleted(Context a_Context, int a_Type) {
        if (a_Type != TYPE_SMS) {
            return;
        }
        HashSet<Long> smsIds = new HashSet<Long>();
        Cursor cursor = a_Context.getContentResolver().query(SmsTools.SMS_URI, new String[] {"_id"}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            smsIds.add(cursor.getLong(0));
        }
        cursor.close();

        cursor = a_Context.getContentResolver().query(CONTENT_URI, new String[] {"_id", "ex_id"}, "type=?", new String[] {Integer.toString(a_Type)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!smsIds.contains(cursor.getLong(1))) {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "removeEventDeleted " + cursor.getLong(1));
                    a_Context.getContentResolver().delete(CONTENT_URI, "_id=?", new String[] {Long.toString(cursor.getLong(0))});
                }
            }
            cursor.close();
        }
    }
}
