package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.service.BackupService;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;
import com.orange.phonebackup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.SyncServerStandIn;

/**
 * The sync jobs, from the screens to the stand-in server and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SyncServerStandIn mServer = new SyncServerStandIn();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        mServer.addUser("anna", "secret");
        mServer.start(0);
        shadowOf(mApp).checkActivities(true);
        PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "termsValidation", true);
        PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        Robolectric.buildService(BackupService.class).create();
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        account.Username = "anna";
        account.Password = "secret";
        account.SyncServerUrl = account.SyncServerUrlWifi = "http://127.0.0.1:" + mServer.getPort() + "/sync";
        account.save(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void backUpContacts() {
        addContact("Ann Lee", "+33611111111");
        addContact("Bob Ray", "+33622222222");
        addContact("Cid Moe", "+33633333333");
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        waitForResult(sync);
        assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_type));
        assertEquals(3, mServer.getItems("anna", "contacts").size());
        assertTrue(mServer.getItems("anna", "contacts").values().iterator().next().contains("FN:Ann Lee"));
        SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(mApp);
        assertEquals(0, history.Error);
        assertEquals(3, ((TDataBaseParameters) history.Databases.get(0)).ResultsValues[0][0]);
    }

    /** Starts a job of the main menu: the settings check, the databases (unchecking some rows), the sync screen. */
    private SyncActivity startFromMenu(int a_MenuText, int... a_UncheckedRows) {
        PhoneBackupActivity main = Robolectric.buildActivity(PhoneBackupActivity.class,
                new Intent().putExtra(PhoneBackupActivity.PARAM_DONT_SHOW_POPUP, true)).setup().get();
        ListView menu = main.findViewById(android.R.id.list);
        shadowOf(menu).populateItems();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getTag().equals(a_MenuText)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        reply(main, follow(main));
        DbSelectionActivity databases = follow(main);
        ListView list = databases.findViewById(R.id.database_selection_list);
        shadowOf(list).populateItems();
        for (int row : a_UncheckedRows) {
            list.performItemClick(list.getChildAt(row), row, row);
        }
        databases.findViewById(R.id.button_positive).performClick();
        reply(main, databases);
        return follow(main);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity a_From) {
        Intent intent = shadowOf(a_From).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void reply(Activity a_To, Activity a_Child) {
        shadowOf(a_To).receiveResult(a_Child.getIntent(), shadowOf(a_Child).getResultCode(), shadowOf(a_Child).getResultIntent());
    }

    private void waitForResult(SyncActivity a_Sync) {
        waitFor(() -> a_Sync.isFinishing() || shadowOf(a_Sync).peekNextStartedActivity() != null
                || a_Sync.getString(R.string.button_done).equals(text(a_Sync, R.id.stop_sync)));
    }

    private static void waitFor(BooleanSupplier a_Condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!a_Condition.getAsBoolean()) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Activity a_Activity, int a_Id) {
        return ((TextView) a_Activity.findViewById(a_Id)).getText().toString();
    }

    private long addContact(String a_Name, String a_Phone) {
        ContentValues values = new ContentValues();
        values.putNull(RawContacts.ACCOUNT_TYPE);
        long id = Long.parseLong(mApp.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
        insertData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, a_Name);
        insertData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, a_Phone);
        return id;
    }

    private void insertData(long a_RawContactId, String a_Kind, String a_Column, String a_Value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, a_RawContactId);
        values.put(Data.MIMETYPE, a_Kind);
        values.put(a_Column, a_Value);
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
    }
}
