/*
 * Checks the SQL-backed preferences. Values written through PreferenceManagerSql are rows with
 * _key and _value columns in the provider's table, read back with their types and gone after
 * remove. The second test starts the preferences provider twice over a set older store and expects
 * the migration to leave a single termsValidation row.
 */
package com.dalvato.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.dalvato.phonebackup.provider.PhoneBackupPreferencesProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {

    @Test
    public void valuesSavedThroughPreferenceManagerSqlComeBackThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManagerSql.setString(context, PreferenceManagerSql.PREFS_NAME, "syncserverurl", "http://127.0.0.1/sync");
        PreferenceManagerSql.setInt(context, PreferenceManagerSql.PREFS_NAME, "backupmode", 3);
        PreferenceManagerSql.setBoolean(context, PreferenceManagerSql.PREFS_NAME, "roaming", true);

        Cursor cursor = context.getContentResolver().query(PreferencesTables.PreferencesData.CONTENT_URI,
                null, "_key=?", new String[] {"syncserverurl"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("http://127.0.0.1/sync", cursor.getString(cursor.getColumnIndexOrThrow("_value")));
        cursor.close();

        // The stored 3 wins over the default 1.
        assertEquals(3, PreferenceManagerSql.getInt(context, PreferenceManagerSql.PREFS_NAME, "backupmode", 1));
        assertTrue(PreferenceManagerSql.getBoolean(context, PreferenceManagerSql.PREFS_NAME, "roaming", false));

        PreferenceManagerSql.remove(context, PreferenceManagerSql.PREFS_NAME, "roaming");
        assertFalse(PreferenceManagerSql.isPresent(context, PreferenceManagerSql.PREFS_NAME, "roaming"));
    }

    @Test
    public void theSettingsOfTheOlderStoreAreMigratedOnce() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.setBoolean(context, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        for (int start = 0; start < 2; start++) {
            Robolectric.buildContentProvider(PhoneBackupPreferencesProvider.class).create(PreferencesProvider.PROVIDER_AUTHORITIES);
            // the migration runs as an AsyncTask, before this
            CountDownLatch migrated = new CountDownLatch(1);
            // AsyncTask's default execute() queues on SERIAL_EXECUTOR, so this countdown runs only
            // after the migration task queued before it. If that takes longer than the 10-second
            // wait, the test fails.
            AsyncTask.SERIAL_EXECUTOR.execute(migrated::countDown);
            assertTrue(migrated.await(10, TimeUnit.SECONDS));
        }
        Cursor cursor = context.getContentResolver().query(PreferencesTables.PreferencesData.CONTENT_URI,
                null, "_key=?", new String[] {"termsValidation"}, null);
        // There is one row after two starts, so the second migration added no duplicate.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
