package com.dalvato.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        assertEquals(3, PreferenceManagerSql.getInt(context, PreferenceManagerSql.PREFS_NAME, "backupmode", 1));
        assertTrue(PreferenceManagerSql.getBoolean(context, PreferenceManagerSql.PREFS_NAME, "roaming", false));

        PreferenceManagerSql.remove(context, PreferenceManagerSql.PREFS_NAME, "roaming");
        assertFalse(PreferenceManagerSql.isPresent(context, PreferenceManagerSql.PREFS_NAME, "roaming"));
    }
}
