package com.dalvato.sync.client.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SyncProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void savedHistoryComesBackWithItsDatabases() {
        assertEquals(0, SyncProvider.loadHistory(mContext).Date);
        assertNull(SyncProvider.loadHistory(mContext, -1));

        TDataBaseParameters contacts = new TDataBaseParameters(2, 202);
        contacts.ResultsValues[0][0] = 3;
        ArrayList<TDataBaseParameters> databases = new ArrayList<TDataBaseParameters>();
        databases.add(contacts);
        long first = SyncProvider.saveHistory(mContext, 0, 1000L, 50L, 0, false, 0, 2048L, databases, false);
        SyncProvider.saveHistory(mContext, 0, 2000L, 0, 0, true, 8218, 0, null, true);

        SyncProvider.TVoxSyncHistory latest = SyncProvider.loadHistory(mContext);
        assertEquals(2000L, latest.Date);
        assertEquals(8218, latest.Error);
        assertNull(latest.Databases);

        SyncProvider.TVoxSyncHistory saved = SyncProvider.loadHistory(mContext, first);
        assertEquals(1000L, saved.Date);
        assertEquals(2048L, saved.Size);
        TDataBaseParameters db = (TDataBaseParameters) ((ArrayList<?>) saved.Databases).get(0);
        assertEquals(2, db.DbId);
        assertEquals(202, db.nSyncTask);
        assertEquals(3, db.ResultsValues[0][0]);
    }

    @Test
    public void coreProviderRoutesTheSyncTables() {
        ContentValues values = new ContentValues();
        values.put(Sync.Account.USERNAME, "anna");
        Uri row = mContext.getContentResolver().insert(Sync.Account.CONTENT_URI, values);
        assertEquals("sync", row.getPathSegments().get(0));

        Cursor cursor = mContext.getContentResolver().query(row, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("anna", cursor.getString(cursor.getColumnIndexOrThrow(Sync.Account.USERNAME)));
        cursor.close();

        assertEquals(1, mContext.getContentResolver().delete(Sync.Account.CONTENT_URI, Sync.Account.USERNAME + "=?", new String[] {"anna"}));
        assertNull(mContext.getContentResolver().query(Uri.parse("content://com.dalvato.phonebackup.provider/nothing/x"), null, null, null, null));
    }
}
