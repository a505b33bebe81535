package com.dalvato.sync.client.mapping.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.client.provider.Sync;

import java.util.HashMap;
import java.util.Map;

/**
 * The mapping of one database (table Sync.Ids): for each item of the device, its id on the
 * server, the hash of its content when it was last synced, and when.
 */
public class BMapping {

    /** A mapped item. */
    public static class TEntry {
        public String ItemId;
        /** The server's id, null when the server has not told it */
        public String SyncId;
        public int HashCode;
    }

    private final Context mContext;
    private final int mDbId;
    private final Map<String, TEntry> mEntries = new HashMap<String, TEntry>();

    /** Loads the mapping of a database. */
    public BMapping(Context a_Context, int a_DbId) {
        mContext = a_Context;
        mDbId = a_DbId;
        Cursor cursor = query(a_Context, a_DbId, new String[] {Sync.Ids.ITEMID, Sync.Ids.SYNCID, Sync.Ids.HASHCODE});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TEntry entry = new TEntry();
                entry.ItemId = cursor.getString(0);
                entry.SyncId = cursor.getString(1);
                entry.HashCode = cursor.getInt(2);
                mEntries.put(entry.ItemId, entry);
            }
            cursor.close();
        }
    }

    /**
     * @return the last sync date of each mapped item of a database, by item id
     */
    public static Map<String, Long> getSyncDateMap(Context a_Context, int a_DbId) {
        Map<String, Long> dates = new HashMap<String, Long>();
        Cursor cursor = query(a_Context, a_DbId, new String[] {Sync.Ids.ITEMID, Sync.Ids.SYNC_DATE});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dates.put(cursor.getString(0), cursor.getLong(1));
            }
            cursor.close();
        }
        return dates;
    }

    /** Removes the mapping of the databases. */
    public static void remove(Context a_Context, int[] a_DbIds) {
        for (int i = 0; a_DbIds != null && i < a_DbIds.length; i++) {
            a_Context.getContentResolver().delete(Sync.Ids.CONTENT_URI, Sync.Ids.DB_ID + "=?",
                    new String[] {Integer.toString(a_DbIds[i])});
        }
    }

    /** Records a device item under a new id, in every database that maps it. */
    public static void rename(Context a_Context, String a_ItemId, String a_NewItemId) {
        ContentValues values = new ContentValues();
        values.put(Sync.Ids.ITEMID, a_NewItemId);
        a_Context.getContentResolver().update(Sync.Ids.CONTENT_URI, values, Sync.Ids.ITEMID + "=?", new String[] {a_ItemId});
    }

    private static Cursor query(Context a_Context, int a_DbId, String[] a_Projection) {
        return a_Context.getContentResolver().query(Sync.Ids.CONTENT_URI, a_Projection, Sync.Ids.DB_ID + "=?",
                new String[] {Integer.toString(a_DbId)}, null);
    }

    /** @return the entry of a device item, or null */
    public TEntry get(String a_ItemId) {
        return mEntries.get(a_ItemId);
    }

    /** @return the entry of a server item, or null */
    public TEntry getBySyncId(String a_SyncId) {
        for (TEntry entry : mEntries.values()) {
            if (a_SyncId.equals(entry.SyncId)) {
                return entry;
            }
        }
        return null;
    }

    /** @return the ids of the mapped device items */
    public String[] getItemIds() {
        return mEntries.keySet().toArray(new String[mEntries.size()]);
    }

    /**
     * Records an item as synced now with that content hash.
     * @param a_SyncId the server's id, or null to keep the known one
     */
    public void put(String a_ItemId, String a_SyncId, int a_HashCode) {
        TEntry entry = mEntries.get(a_ItemId);
        ContentValues values = new ContentValues();
        values.put(Sync.Ids.HASHCODE, a_HashCode);
        values.put(Sync.Ids.SYNC_DATE, System.currentTimeMillis());
        if (a_SyncId != null) {
            values.put(Sync.Ids.SYNCID, a_SyncId);
        }
        if (entry == null) {
            entry = new TEntry();
            entry.ItemId = a_ItemId;
            mEntries.put(a_ItemId, entry);
            values.put(Sync.Ids.DB_ID, mDbId);
            values.put(Sync.Ids.ITEMID, a_ItemId);
            values.put(Sync.Ids.STATUS, 0);
            mContext.getContentResolver().insert(Sync.Ids.CONTENT_URI, values);
        } else {
            mContext.getContentResolver().update(Sync.Ids.CONTENT_URI, values, Sync.Ids.DB_ID + "=? AND " + Sync.Ids.ITEMID + "=?",
                    new String[] {Integer.toString(mDbId), a_ItemId});
        }
        if (a_SyncId != null) {
            entry.SyncId = a_SyncId;
        }
        entry.HashCode = a_HashCode;
    }

    /** Forgets an item. */
    public void remove(String a_ItemId) {
        if (mEntries.remove(a_ItemId) != null) {
            mContext.getContentResolver().delete(Sync.Ids.CONTENT_URI, Sync.Ids.DB_ID + "=? AND " + Sync.Ids.ITEMID + "=?",
                    new String[] {Integer.toString(mDbId), a_ItemId});
        }
    }

    /** Forgets every item of the database. */
    public void clear() {
        mEntries.clear();
        remove(mContext, new int[] {mDbId});
    }
}
