/*
 * Declares the events table under id "events". TEvent builds its CONTENT_URI from PROVIDER_ID and
 * TABLE_NAME and writes rows with the column names that onCreate creates.
 */
package com.dalvato.service.event;

import android.database.sqlite.SQLiteDatabase;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The events table of the core database: one row per TEvent.
 */
public class EventsProvider extends BAbstractDatabaseComponent {

    /**
     * Together with TABLE_NAME, this forms the path of TEvent.CONTENT_URI.
     */
    public static final String PROVIDER_ID = "events";
    public static final int PROVIDER_VERSION = 1;
    public static final String TABLE_NAME = "events";

    public void onCreate(SQLiteDatabase db) {
        // Column names must match the keys in TEvent.insertInDatabase. ex_id holds the source SMS
        // _id, which removeEventDeleted compares against the SMS store.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER, read INTEGER, status INTEGER, priority INTEGER, "
                + "contact_id INTEGER, raw_contact_id INTEGER, lookup_key TEXT, msisdn TEXT, data TEXT, "
                + "merge_id TEXT, begin INTEGER, modified INTEGER, created INTEGER, ex_id INTEGER);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getProviderId() {
        return PROVIDER_ID;
    }

    public int getProviderVersion() {
        return PROVIDER_VERSION;
    }

    protected String[] getTables() {
        return new String[] {TABLE_NAME};
    }
}
