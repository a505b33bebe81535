/*
 * Defines the sync client's SQLite schema for its database component, and reads and writes sync
 * sessions through the content resolver. onCreate creates the seven tables named in TABLES, while
 * the static helpers use only history and databasehistory. Each databasehistory row points back to
 * its session through syncId, which holds the history row's _id. saveHistory writes the session
 * row first and then one databasehistory row per TDataBaseParameters. loadHistory reads a session
 * and then its databases, and both directions map the four-by-three ResultsValues matrix to twelve
 * columns through resultColumns.
 */
package com.dalvato.sync.client.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync client's tables (contract Sync): account, last sync infos, history and the history of
 * each database, item mapping, service settings and contact revisions.
 */
public class SyncProvider extends BAbstractDatabaseComponent {

    public static final String PROVIDER_ID = "sync";
    public static final int PROVIDER_VERSION = 1;

    /**
     * Handed to the base component by getTables; the names match the seven tables that onCreate
     * creates.
     */
    private static final String[] TABLES = {"account", "syncinf", "databasehistory", "history", "syncids",
            "settingsserviceinfo", "contactrevision"};

    /** A session of the sync history. */
    public static class TVoxSyncHistory {
        /**
         * The history row's _id; it stays 0 in the empty history that loadHistory(Context)
         * returns.
         */
        public long Id;
        /** The date of the session, 0 when there is no history */
        public long Date;
        /** Its duration (ms) */
        public long Duration;
        /** The bytes exchanged */
        public long Size;
        /** 0 or the session's error */
        public int Error;
        /** 0 backup, 1 restore, 2 sync */
        public int Type;
        /**
         * Stored as 1 or 0 in the auto column; any non-zero value reads back as true.
         */
        public boolean Auto;
        /** The TDataBaseParameters of the session's databases, null when none */
        public List Databases;
    }

    public SyncProvider() {
        super();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run against a database that already holds the tables
        // without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS account (_id INTEGER PRIMARY KEY AUTOINCREMENT, server TEXT, serverWifi TEXT,"
                + " username TEXT, password TEXT, autosync INTEGER, syncing INTEGER, selected INTEGER, iparam INTEGER,"
                + " msisdn TEXT, occ TEXT, occWifi TEXT, database TEXT, roaming INTEGER, wifi INTEGER, type INTEGER,"
                + " label TEXT, icon INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS syncinf (_id INTEGER PRIMARY KEY AUTOINCREMENT, lastStartSync INTEGER,"
                + " lastEndSync INTEGER, dbId INTEGER);");
        // syncId holds the _id of the history row that this database result belongs to;
        // loadDatabases selects on it and saveHistory writes it.
        db.execSQL("CREATE TABLE IF NOT EXISTS databasehistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, databaseId INTEGER,"
                + " database INTEGER, first INTEGER, status INTEGER, syncMode INTEGER, serverAdded INTEGER,"
                + " serverUpdated INTEGER, serverDeleted INTEGER, serverAddedTotal INTEGER, serverUpdatedTotal INTEGER,"
                + " serverDeletedTotal INTEGER, clientAdded INTEGER, clientUpdated INTEGER, clientDeleted INTEGER,"
                + " clientAddedTotal INTEGER, clientUpdatedTotal INTEGER, clientDeletedTotal INTEGER, syncId INTEGER);");
        // dbId holds the bitwise OR of the session's database ids, as saveHistory computes it.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, status INTEGER,"
                + " duration INTEGER, size INTEGER, type INTEGER, auto INTEGER, dbId INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS syncids (_id INTEGER PRIMARY KEY AUTOINCREMENT, dbId INTEGER, itemId TEXT,"
                + " syncId INTEGER, hashcode INTEGER, syncDate INTEGER, status INTEGER, extraSParam TEXT, extraLParam INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, appstatus TEXT,"
                + " appstatuswifi TEXT, data1 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS contactrevision (_id INTEGER PRIMARY KEY AUTOINCREMENT, rawcontactid INTEGER,"
                + " rawcontactversion INTEGER, revision INTEGER);");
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
        return TABLES;
    }

    /**
     * @return the latest session, or a history with Date 0 when there is none
     */
    public static TVoxSyncHistory loadHistory(Context a_Context) {
        // A missing session or a null cursor gives a fresh instance with Date 0 and Databases
        // null, so this overload never returns null.
        TVoxSyncHistory history = loadHistory(a_Context, 0);
        return history != null ? history : new TVoxSyncHistory();
    }

    /**
     * @param a_Id the history row, or 0 or less for the latest
     * @return the session, or null when there is none
     */
    public static TVoxSyncHistory loadHistory(Context a_Context, long a_Id) {
        // A positive id reads that row by its item URI. Otherwise the sort order carries LIMIT 1,
        // so only the newest row comes back, and the larger _id wins when two rows share a date.
        Cursor cursor = a_Id > 0
                ? a_Context.getContentResolver().query(ContentUris.withAppendedId(Sync.History.CONTENT_URI, a_Id), null, null, null, null)
                : a_Context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, "date DESC, _id DESC LIMIT 1");
        // A null cursor means the query could not run, and it is reported the same as no session.
        if (cursor == null) {
            return null;
        }
        TVoxSyncHistory history = null;
        try {
            // Only the first row is read; an empty cursor leaves history null.
            if (cursor.moveToFirst()) {
                history = new TVoxSyncHistory();
                history.Id = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.History._ID));
                history.Date = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.History.DATE));
                history.Duration = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.History.DURATION));
                history.Size = cursor.getLong(cursor.getColumnIndexOrThrow(Sync.History.SIZE));
                history.Error = cursor.getInt(cursor.getColumnIndexOrThrow(Sync.History.STATUS));
                history.Type = cursor.getInt(cursor.getColumnIndexOrThrow(Sync.History.TYPE));
                history.Auto = cursor.getInt(cursor.getColumnIndexOrThrow(Sync.History.AUTO)) != 0;
            }
        } finally {
            // The cursor is closed before the database rows are queried, so at most one cursor is
            // open at a time.
            cursor.close();
        }
        if (history != null) {
            // Databases are loaded only for a session that was found, keyed by its Id.
            history.Databases = loadDatabases(a_Context, history.Id);
        }
        return history;
    }

    private static List loadDatabases(Context a_Context, long a_HistoryId) {
        // Rows come back ordered by _id, which is the order in which saveHistory inserted them.
        Cursor cursor = a_Context.getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI, null,
                Sync.DatabaseHistory.SYNC_ID + "=?", new String[] {Long.toString(a_HistoryId)}, Sync.DatabaseHistory._ID);
        if (cursor == null) {
            return null;
        }
        ArrayList<TDataBaseParameters> databases = new ArrayList<TDataBaseParameters>();
        try {
            while (cursor.moveToNext()) {
                TDataBaseParameters db = new TDataBaseParameters();
                // DbId comes from databaseId; the database column, which saveHistory fills with
                // the same value, is not read.
                db.DbId = cursor.getInt(cursor.getColumnIndexOrThrow(Sync.DatabaseHistory.DATABASE_ID));
                db.LastError = cursor.getInt(cursor.getColumnIndexOrThrow(Sync.DatabaseHistory.STATUS));
                db.nSyncTask = cursor.getInt(cursor.getColumnIndexOrThrow(Sync.DatabaseHistory.SYNC_MODE));
                // The loops assume that ResultsValues has at least four rows of three cells each.
                String[][] columns = resultColumns();
                for (int row = 0; row < columns.length; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Cell [row][col] reads the column named at resultColumns()[row][col]; for
                        // example, [2][1] reads clientDeleted.
                        db.ResultsValues[row][col] = cursor.getInt(cursor.getColumnIndexOrThrow(columns[row][col]));
                    }
                }
                databases.add(db);
            }
        } finally {
            cursor.close();
        }
        // An empty result comes back as null, not as an empty list, so callers must check
        // Databases before calling get(0).
        return databases.isEmpty() ? null : databases;
    }

    /** The databasehistory columns of each ResultsValues cell (rows server, server total, client, client total; columns added, deleted, modified) */
    private static String[][] resultColumns() {
        // The cells are ordered added, deleted, updated, which differs from the table's added,
        // updated, deleted column order. Loading and saving both go through this array, so they
        // agree with each other.
        return new String[][] {
                {Sync.DatabaseHistory.SERVER_ADDED, Sync.DatabaseHistory.SERVER_DELETED, Sync.DatabaseHistory.SERVER_UPDATED},
                {Sync.DatabaseHistory.SERVER_ADDED_TOTAL, Sync.DatabaseHistory.SERVER_DELETED_TOTAL, Sync.DatabaseHistory.SERVER_UPDATED_TOTAL},
                {Sync.DatabaseHistory.CLIENT_ADDED, Sync.DatabaseHistory.CLIENT_DELETED, Sync.DatabaseHistory.CLIENT_UPDATED},
                {Sync.DatabaseHistory.CLIENT_ADDED_TOTAL, Sync.DatabaseHistory.CLIENT_DELETED_TOTAL, Sync.DatabaseHistory.CLIENT_UPDATED_TOTAL}};
    }

    /**
     * Saves a session into the history.
     * @param a_Id the history row to update, or 0 for a new one
     * @param a_Date when the session started
     * @param a_Duration its duration (ms)
     * @param a_Type 0 backup, 1 restore, 2 sync
     * @param a_Auto whether the session was not started by the user
     * @param a_Error 0 or the session's error
     * @param a_Size the bytes exchanged
     * @param a_Databases the TDataBaseParameters of its databases, or null
     * @param a_Notify whether the history's observers are told at once; otherwise after the databases are written
     * @return the history row
     */
    public static long saveHistory(Context a_Context, long a_Id, long a_Date, long a_Duration, int a_Type, boolean a_Auto,
            int a_Error, long a_Size, List a_Databases, boolean a_Notify) {
        // Every field is written on both update and insert, so an update replaces the whole
        // session row.
        ContentValues values = new ContentValues();
        values.put(Sync.History.DATE, a_Date);
        values.put(Sync.History.DURATION, a_Duration);
        values.put(Sync.History.SIZE, a_Size);
        values.put(Sync.History.TYPE, a_Type);
        values.put(Sync.History.AUTO, a_Auto ? 1 : 0);
        values.put(Sync.History.STATUS, a_Error);
        // The database ids are folded together by bitwise OR; for example, databases 64 and 2048
        // give a dbId of 2112.
        int dbIds = 0;
        if (a_Databases != null) {
            for (Object db : a_Databases) {
                // Each element must be a TDataBaseParameters, otherwise the cast throws
                // ClassCastException.
                dbIds |= ((TDataBaseParameters) db).DbId;
            }
        }
        values.put(Sync.History.DB_ID, dbIds);
        long id = a_Id;
        // Updating an existing row also deletes its databasehistory rows, so the rows written
        // below replace them instead of piling up.
        if (id > 0) {
            a_Context.getContentResolver().update(ContentUris.withAppendedId(Sync.History.CONTENT_URI, id), values, null, null);
            a_Context.getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, Sync.DatabaseHistory.SYNC_ID + "=?",
                    new String[] {Long.toString(id)});
        } else {
            Uri uri = a_Context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
            // A failed insert gives -1, which skips the database rows below and is returned to the
            // caller.
            id = uri != null ? ContentUris.parseId(uri) : -1;
        }
        // Database rows are written only for a positive session id, and each one points back to
        // the session through syncId.
        if (a_Databases != null && id > 0) {
            String[][] columns = resultColumns();
            for (Object item : a_Databases) {
                TDataBaseParameters db = (TDataBaseParameters) item;
                ContentValues dbValues = new ContentValues();
                dbValues.put(Sync.DatabaseHistory.DATABASE_ID, db.DbId);
                // databaseId and database both receive DbId.
                dbValues.put(Sync.DatabaseHistory.DATABASE, db.DbId);
                dbValues.put(Sync.DatabaseHistory.STATUS, db.LastError);
                dbValues.put(Sync.DatabaseHistory.SYNC_MODE, db.nSyncTask);
                dbValues.put(Sync.DatabaseHistory.SYNC_ID, id);
                for (int row = 0; row < columns.length; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Uses the same cell-to-column mapping as loadDatabases, so a saved
                        // session reads back with the same matrix.
                        dbValues.put(columns[row][col], db.ResultsValues[row][col]);
                    }
                }
                a_Context.getContentResolver().insert(Sync.DatabaseHistory.CONTENT_URI, dbValues);
            }
        }
        // When a_Notify is false, observers of the history URI are told here, after the session
        // row and all its database rows exist.
        if (!a_Notify) {
            a_Context.getContentResolver().notifyChange(Sync.History.CONTENT_URI, null);
        }
        // The updated or inserted id, or -1 when the insert failed.
        return id;
    }
}
