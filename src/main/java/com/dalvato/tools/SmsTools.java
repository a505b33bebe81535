package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Queries of the phone's SMS store. The cursors hold the columns of SMS_PROJECTION, in that order:
 * _id, thread_id, address, date, read, type, body.
 */
public class SmsTools {

    private static final String TAG = "SmsTools - ";

    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri SMS_CONVERSATION_URI = Uri.parse("content://sms/conversations");
    public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

    public static final String[] SMS_PROJECTION = {"_id", "thread_id", "address", "date", "read", "type", "body"};

    private SmsTools() {
    }

    /**
     * @return the inbox messages received after a date, oldest first, or null
     */
    public static Cursor searchInboxByDate(Context a_Context, long a_AfterDate) {
        return search(a_Context, SMS_INBOX_URI, "date > ?", a_AfterDate);
    }

    /**
     * @return the inbox messages before a date (a_Older) or from that date on, oldest first, or null
     */
    public static Cursor searchInboxByDate(Context a_Context, long a_StartDate, boolean a_Older) {
        return search(a_Context, SMS_INBOX_URI, a_Older ? "date < ?" : "date >= ?", a_StartDate);
    }

    /**
     * @return the sent messages sent after a date, oldest first, or null
     */
    public static Cursor searchSentByDate(Context a_Context, long a_AfterDate) {
        return search(a_Context, SMS_SENT_URI, "date > ?", a_AfterDate);
    }

    /**
     * @return the sent messages before a date (a_Older) or from that date on, oldest first, or null
     */
    public static Cursor searchSentByDate(Context a_Context, long a_StartDate, boolean a_Older) {
        return search(a_Context, SMS_SENT_URI, a_Older ? "date < ?" : "date >= ?", a_StartDate);
    }

    private static Cursor search(Context a_Context, Uri a_Box, String a_Selection, long a_Date) {
        try {
            return a_Context.getContentResolver().query(a_Box, SMS_PROJECTION, a_Selection, new String[] {Long.toString(a_Date)}, "date ASC");
        } catch (SecurityException e) {
            // Without the SMS permission there is nothing to read.
            Log.e("PHONEBACKUP", TAG + "search " + a_Box, e);
            return null;
        }
    }
}
