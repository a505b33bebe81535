package com.dalvato.service.sync.conversationsmsbrowsing;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The cache of the conversations (database 65536) and SMS (database 131072) browsed on the server.
 * A row marked is_deleted waits for the delete sync that removes it from the server.
 */
public class ConversationSmsBrowsingContentProvider extends BAbstractDatabaseComponent {

    private static final String TAG = ConversationSmsBrowsingContentProvider.class.getSimpleName() + " - ";

    public static final String PROVIDER_ID = "conversationsmsbrowsing";
    public static final int PROVIDER_VERSION = 1;

    /**
     * The cached conversations.
     */
    public static final class ConversationBrowsingColumns implements BaseColumns {
        public static final String TABLE_NAME = "conversationbrowsing";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PROVIDER_ID + "/" + TABLE_NAME);
        /** Server id of the conversation (TEXT) */
        public static final String SERVER_ID = "server_id";
        /** Phone number of the correspondent (TEXT) */
        public static final String ADDRESS = "address";
        /** Text of the last message (TEXT) */
        public static final String SNIPPET = "snippet";
        /** Date of the last message, ms (INTEGER) */
        public static final String DATE = "date";
        /** Number of messages (INTEGER) */
        public static final String COUNT = "count";
        /** Number of unread messages (INTEGER) */
        public static final String UNREAD = "unread";
        /** 1 if the conversation is a favorite (INTEGER) */
        public static final String FAVORITE = "favorite";
        /** 1 if the conversation is to be deleted on the server (INTEGER) */
        public static final String IS_DELETED = "is_deleted";
    }

    /**
     * The cached SMS.
     */
    public static final class SmsBrowsingColumns implements BaseColumns {
        public static final String TABLE_NAME = "smsbrowsing";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PROVIDER_ID + "/" + TABLE_NAME);
        /** Server id of the SMS (TEXT) */
        public static final String SERVER_ID = "server_id";
        /** Server id of its conversation (TEXT) */
        public static final String CONVERSATION_ID = "conversation_id";
        /** Phone number of the correspondent (TEXT) */
        public static final String ADDRESS = "address";
        /** Text (TEXT) */
        public static final String BODY = "body";
        /** Date, ms (INTEGER) */
        public static final String DATE = "date";
        /** Telephony type: 1 received, 2 sent (INTEGER) */
        public static final String TYPE = "type";
        /** 1 if read (INTEGER) */
        public static final String READ = "read";
        /** 1 if the SMS is to be deleted on the server (INTEGER) */
        public static final String IS_DELETED = "is_deleted";
        /** When the SMS was cached, ms; it expires SmsExpirationDelay days later (INTEGER) */
        public static final String CACHED_DATE = "cached_date";
    }

    public ConversationSmsBrowsingContentProvider() {
        super();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate cache tables");
        db.execSQL("CREATE TABLE IF NOT EXISTS conversationbrowsing (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT,"
                + " address TEXT, snippet TEXT, date INTEGER, count INTEGER, unread INTEGER, favorite INTEGER DEFAULT 0,"
                + " is_deleted INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS smsbrowsing (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT,"
                + " conversation_id TEXT, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER,"
                + " is_deleted INTEGER DEFAULT 0, cached_date INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getProviderId() {
        return PROVIDER_ID;
    }

    public int getProviderVersion() {
        return PROVIDER_VERSION;
    }

    @Override
    protected String[] getTables() {
        return new String[] {ConversationBrowsingColumns.TABLE_NAME, SmsBrowsingColumns.TABLE_NAME};
    }
}
