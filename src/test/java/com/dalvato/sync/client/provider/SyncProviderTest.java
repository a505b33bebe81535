/*
 * Checks that the core provider routes the sync tables. An inserted account row gets a Uri under
 * "sync" and reads back through that Uri. A delete by username removes exactly one row. An
 * unrouted path gives a null cursor, not an exception.
 */
package com.dalvato.sync.client.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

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
