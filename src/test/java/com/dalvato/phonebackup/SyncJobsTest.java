/*
 * End-to-end Robolectric tests of the sync jobs. Screens start sessions that run on app threads
 * and talk over HTTP to the local server held in mServer. setUp registers a contacts provider,
 * starts the server with one user, marks the terms as accepted, creates BackupService and points
 * the default account at the server. tearDown waits for app threads before it stops the server.
 * Tests drive screens by chaining follow (build the next started activity) and reply (hand a
 * child's result back to its parent). They poll with waitFor, which idles the main looper between
 * checks, then assert on server items, phone contact rows and the saved history.
 */
package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.Sync;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.SyncServerStandIn;

/**
 * The sync jobs, from the screens to the stand-in server and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server with its own
     * stored items.
     */
    public final SyncServerStandIn mServer = new SyncServerStandIn();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        mServer.addUser("anna", "secret");
        // The account URLs below are built from getPort() after this start, not from a fixed port.
        mServer.start(0);
        // Makes Robolectric reject a start of any activity the manifest does not declare.
        shadowOf(mApp).checkActivities(true);
        PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "termsValidation", true);
        PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        // The service is only created here, not given a start command.
        Robolectric.buildService(BackupService.class).create();
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        account.Username = "anna";
        account.Password = "secret";
        // Both the plain and the Wi-Fi sync URLs point at the local server, so a session reaches
        // it whichever one it uses.
        account.SyncServerUrl = account.SyncServerUrlWifi = "http://127.0.0.1:" + mServer.getPort() + "/sync";
        account.SyncOccUrl = "http://127.0.0.1:" + mServer.getPort() + "/occ";
        account.save(mApp);
    }

    @After
    public void tearDown() {
        // Comes before stopping the server, so a session still running can end while the server is
        // up.
        waitForAppThreads();
        mServer.stop();
    }

    @Test
    public void backUpContacts() {
        addContact("Ann Lee", "+33611111111");
        addContact("Bob Ray", "+33622222222");
        addContact("Cid Moe", "+33633333333");
        // Unchecks the row at position 1 of the databases list before the sync screen starts.
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        waitForResult(sync);
        assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_type));
        // Three phone contacts give three server items, each stored as vCard text.
        assertEquals(3, mServer.getItems("anna", "contacts").size());
        assertTrue(mServer.getItems("anna", "contacts").values().iterator().next().contains("FN:Ann Lee"));
        SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(mApp);
        assertEquals(0, history.Error);
        // The first database's ResultsValues[0][0] must hold 3, the number of contacts backed up.
        assertEquals(3, ((TDataBaseParameters) history.Databases.get(0)).ResultsValues[0][0]);
    }

    @Test
    public void acceptingTheTermsLeadsToTheFirstBackup() {
        addContact("Ann Lee", "+33611111111");
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get();
        terms.findViewById(R.id.button_accept).performClick();
        // Accepting the terms starts a popup; its negative button is clicked, and its result is
        // then handed back to the terms screen.
        PopupActivity simImport = follow(terms);
        simImport.findViewById(R.id.button_negative).performClick();
        reply(terms, simImport);
        // The next screen started is answered at once with whatever result it set on being built.
        // After that, the sync screen follows.
        reply(terms, follow(terms));
        SyncActivity sync = follow(terms);
        waitForResult(sync);
        assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_type));
        assertEquals(1, mServer.getItems("anna", "contacts").size());
    }

    @Test
    public void restoreContactsOntoAnEmptyPhone() {
        for (String name : new String[] {"Ann Lee", "Bob Ray", "Cid Moe"}) {
            // Three vCards are put on the server with a null id, each with a different FN and the
            // same TEL.
            mServer.putItem("anna", "contacts", null, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nTEL;TYPE=CELL:+336\r\nEND:VCARD\r\n");
        }
        SyncActivity sync = startFromMenu(R.string.main_restore, 1);
        waitForResult(sync);
        assertEquals(sync.getString(R.string.restore_success), text(sync, R.id.sync_type));
        // contactNames sorts by display name, so the expected order does not depend on the order
        // of the restore.
        assertEquals("[Ann Lee, Bob Ray, Cid Moe]", contactNames());
        // A backup right after the restore must leave 0 in the SERVER_TOTAL, MODIFIED cell of its
        // history.
        waitForResult(startFromMenu(R.string.main_backup, 1));
        assertEquals(0, ((TDataBaseParameters) SyncProvider.loadHistory(mApp).Databases.get(0)).ResultsValues[TDataBaseParameters.SERVER_TOTAL][TDataBaseParameters.MODIFIED]);
    }

    @Test
    public void twoWaySyncBringsEachSideTheOtherSidesChange() {
        long ann = addContact("Ann Lee", "+33611111111");
        // The first sync makes both sides hold Ann. Then each side changes: the phone renames Ann
        // and the server gains Dan.
        waitForResult(startFromMenu(R.string.main_sync, 1));
        ContentValues name = new ContentValues();
        name.put(StructuredName.DISPLAY_NAME, "Ann Smith");
        mApp.getContentResolver().update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {Long.toString(ann), StructuredName.CONTENT_ITEM_TYPE});
        mServer.putItem("anna", "contacts", null, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Roe\r\nEND:VCARD\r\n");
        // No row is unchecked this time, unlike the first sync, which unchecked position 1.
        SyncActivity sync = startFromMenu(R.string.main_sync);
        waitForResult(sync);
        assertEquals(sync.getString(R.string.sync_success), text(sync, R.id.sync_type));
        assertEquals("[Ann Smith, Dan Roe]", contactNames());
        // Two items: the renamed Ann replaced her old item rather than adding one, and Dan is the
        // other.
        assertEquals(2, mServer.getItems("anna", "contacts").size());
        assertTrue(mServer.getItems("anna", "contacts").values().toString().contains("FN:Ann Smith"));
    }

    @Test
    public void wrongPasswordGivesTheBadAccountPopup() {
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        // The server only knows the password "secret", set in setUp.
        account.Password = "wrong";
        account.save(mApp);
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        waitForResult(sync);
        // The popup is started by the sync screen, so its text is read from the next intent that
        // screen started.
        assertEquals(sync.getString(R.string.popup_account_error),
                shadowOf(sync).getNextStartedActivity().getStringExtra(PopupActivity.INTENT_TEXT_STR));
        assertEquals(8209, SyncProvider.loadHistory(mApp).Error);
    }

    @Test
    public void serverLostMidSessionSuspendsAndTheNetworkReturnResumes() throws Exception {
        addContact("Ann Lee", "+33611111111");
        addContact("Bob Ray", "+33622222222");
        int port = mServer.getPort();
        // The delay slows the server so the session is still running when it is stopped after the
        // second message.
        mServer.setDelay(300);
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        waitFor(() -> mServer.getMessageCount() >= 2);
        mServer.stop();
        waitForResult(sync);
        // The interrupted session saves error 8196 and sets the syncinterrupted preference to 1.
        assertEquals(8196, SyncProvider.loadHistory(mApp).Error);
        assertEquals(1, PreferenceManagerSql.getInt(mApp, PreferencesManager.PREFS_NAME, "syncinterrupted", 0));
        mServer.setDelay(0);
        // Restarted on the same port, because the saved account URLs hold that port.
        mServer.start(port);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is set to none and back, each change announced with CONNECTIVITY_ACTION,
        // with the main looper idled in between. The app thus receives a loss and then a return.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Done when the history shows error 0 and no sync is running; both contacts must then be
        // on the server.
        waitFor(() -> SyncProvider.loadHistory(mApp).Error == 0 && !TVoxSyncAccount.isSyncing(mApp));
        assertEquals(2, mServer.getItems("anna", "contacts").size());
    }

    @Test
    public void aBackupStoppedByBackResumesFromTheMainMenu() {
        addContact("Ann Lee", "+33611111111");
        addContact("Bob Ray", "+33622222222");
        // A 1000 ms delay keeps the session in progress when Back is pressed.
        mServer.setDelay(1000);
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        waitFor(() -> mServer.getMessageCount() >= 1);
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After Back, the history holds error 8197 and no sync is running.
        waitFor(() -> SyncProvider.loadHistory(mApp).Error == 8197 && !TVoxSyncAccount.isSyncing(mApp));
        mServer.setDelay(0);
        PhoneBackupActivity main = clickMenu(R.string.main_backup);
        // The menu first starts a popup, whose positive button is clicked. Next, the settings
        // check is answered, and the last screen started, built as a SyncActivity, is the resumed
        // backup.
        PopupActivity resume = follow(main);
        resume.findViewById(R.id.button_positive).performClick();
        reply(main, resume);
        reply(main, follow(main));
        waitForResult(follow(main));
        assertEquals(2, mServer.getItems("anna", "contacts").size());
    }

    @Test
    public void aShortSessionEndsOnItsResult() {
        addContact("Ann Lee", "+33611111111");
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        // The main thread waits until the session has ended, then hears all it was told in turn
        long end = System.currentTimeMillis() + 20000;
        // Polls for a saved history for at most 20 s without idling the main looper, so whatever
        // the session posts to the main thread waits in the queue.
        while (SyncProvider.loadHistory(mApp) == null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // Extra time for the session to finish posting before the queue is run.
        sleep(500);
        waitForResult(sync);
        ShadowLooper.idleMainLooper();
        // After the queued messages run, the stop button must read button_done.
        assertEquals(sync.getString(R.string.button_done), text(sync, R.id.stop_sync));
    }

    @Test
    public void aManualBackupOnALowBatteryIsRefusedWithANotification() {
        // Level 5 on a scale of 100, that is 5%.
        battery(5);
        startFromMenu(R.string.main_backup, 1);
        // The null check comes first because no history exists before the refused session saves
        // one.
        waitFor(() -> SyncProvider.loadHistory(mApp) != null && SyncProvider.loadHistory(mApp).Error == 8227);
        ShadowLooper.idleMainLooper();
        // The level goes back to 100 before the notification is read.
        battery(100);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id R.string.app_name.
        Notification shown = shadowOf(notifications).getNotification(R.string.app_name);
        assertEquals(mApp.getString(R.string.sync_cannotrun_lowbattery), shown.tickerText);
        // Android 8 and later show a notification without a channel to an app that targets an older version
        assertTrue(shown.getChannelId() != null || mApp.getApplicationInfo().targetSdkVersion < 26);
    }

    @Test
    public void stopConfirmedOnTheSyncScreenEndsTheSession() {
        addContact("Ann Lee", "+33611111111");
        mServer.setDelay(1000);
        SyncActivity sync = startFromMenu(R.string.main_backup, 1);
        waitFor(() -> mServer.getMessageCount() >= 1);
        sync.findViewById(R.id.stop_sync).performClick();
        PopupActivity confirm = follow(sync);
        confirm.findViewById(R.id.button_positive).performClick();
        reply(sync, confirm);
        waitForResult(sync);
        assertTrue(sync.isFinishing());
        assertEquals(8197, SyncProvider.loadHistory(mApp).Error);
        assertEquals(1, PreferenceManagerSql.getInt(mApp, PreferencesManager.PREFS_NAME, "syncinterrupted", 0));
    }

    @Test
    public void scheduledAlarmStartsASession() throws Exception {
        addContact("Ann Lee", "+33611111111");
        // The cloud-app check before a scheduled sync: a user with a backup gets the sync
        mServer.setSubscriber("anna");
        mServer.putItem("anna", "contacts", null, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Roe\r\nEND:VCARD\r\n");
        // backupmode is set to 2 before resetSchedule, so the schedule is set from that value.
        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        SyncScheduleManager.resetSchedule(mApp, false);
        // Runs the main looper tasks due within the next two minutes of shadow time.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next scheduled alarm directly, as if the alarm had fired.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // A non-zero Date means a session has saved its history.
        waitFor(() -> SyncProvider.loadHistory(mApp).Date != 0 && !TVoxSyncAccount.isSyncing(mApp));
        assertEquals(2, mServer.getItems("anna", "contacts").size());
        assertTrue(SyncProvider.loadHistory(mApp).Auto);
        // The recorded broadcasts are copied before streaming, since session threads may still
        // record more while the stream runs. The wait ends on an ACTION_SYNC_TERMINATED whose
        // SYNC_TYPE is 1.
        waitFor(() -> new ArrayList<>(shadowOf(mApp).getBroadcastIntents()).stream().anyMatch(
                i -> SyncManager.ACTION_SYNC_TERMINATED.equals(i.getAction()) && i.getIntExtra(SyncManager.SYNC_TYPE, -1) == 1));
        // Exactly one ACTION_START_SYNC was broadcast, so the alarm started only one session.
        assertEquals(1, shadowOf(mApp).getBroadcastIntents().stream().filter(i -> SyncManager.ACTION_START_SYNC.equals(i.getAction())).count());
    }

    @Test
    public void historyScreensShowTheSavedSessions() {
        TDataBaseParameters contacts = new TDataBaseParameters(2, 202);
        contacts.ResultsValues[0][0] = 3;
        // Saves two sessions; the second has the later date.
        SyncProvider.saveHistory(mApp, 0, 1000000000000L, 4000, 0, false, 0, 2048, new ArrayList<>(Arrays.asList(contacts)), false);
        SyncProvider.saveHistory(mApp, 0, 1100000000000L, 1000, 0, true, 8197, 0, null, false);
        HistoryListActivity list = follow(clickMenu(R.string.main_history));
        ListView rows = list.findViewById(R.id.sync_history_list);
        // The adapter is filled after the screen starts, so the test waits until it holds both
        // rows.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        // Position 1 opens the session that shows status OK and 3 added on the server, so the list
        // puts the newer session first.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
        SyncHistoryActivity session = follow(list);
        shadowOf((ListView) session.findViewById(R.id.history_list)).populateItems();
        assertEquals(session.getString(R.string.history_status_ok), text(session, R.id.history_status));
        assertEquals("3", text(session, R.id.history_added_server));
        // Built with no intent, the history screen shows the session with status stopped.
        SyncHistoryActivity last = Robolectric.buildActivity(SyncHistoryActivity.class).setup().get();
        assertEquals(last.getString(R.string.history_status_stopped), text(last, R.id.history_status));
    }

    @Test
    public void accountSettingsAreSavedAndANewPasswordResetsTheSyncInfos() {
        addContact("Ann Lee", "+33611111111");
        waitForResult(startFromMenu(R.string.main_backup, 1));
        // After backing up one contact, Sync.Ids holds one row.
        assertEquals(1, count(Sync.Ids.CONTENT_URI));
        // The static flag is true only while the settings screen is built and saved, and goes back
        // to false right after.
        AppConfig.EDIT_SYNC_URL = true;
        SettingsAccountActivity settings = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.account_password)).setText("other");
        ((EditText) settings.findViewById(R.id.account_url)).setText("http://127.0.0.1:1/sync");
        settings.findViewById(R.id.button_positive).performClick();
        AppConfig.EDIT_SYNC_URL = false;
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        // The user name is unchanged, while the password and URL come from the edited fields.
        assertEquals("anna", account.Username);
        assertEquals("other", account.Password);
        assertEquals("http://127.0.0.1:1/sync", account.SyncServerUrl);
        // After the new password, both Sync.Ids and Sync.LastSyncInf must end up empty; the test
        // waits because this may not happen on the calling thread.
        waitFor(() -> count(Sync.Ids.CONTENT_URI) == 0 && count(Sync.LastSyncInf.CONTENT_URI) == 0);
    }

    /** Starts a job of the main menu: the settings check, the databases (unchecking some rows), the sync screen. */
    static SyncActivity startFromMenu(int a_MenuText, int... a_UncheckedRows) {
        // Flow: the main menu starts the settings check, which is answered with its own result.
        // The databases screen then gets its positive click and its result goes back to the menu,
        // and the next screen started is returned as the sync screen.
        PhoneBackupActivity main = clickMenu(a_MenuText);
        DbSelectionActivity databases = startDatabases(main, a_UncheckedRows);
        databases.findViewById(R.id.button_positive).performClick();
        reply(main, databases);
        return follow(main);
    }

    /** Goes on from a job of the main menu to its databases screen, through the settings check, unchecking some rows. */
    public static DbSelectionActivity startDatabases(PhoneBackupActivity a_Main, int... a_UncheckedRows) {
        // The first screen the menu starts is answered at once with whatever result it set when
        // built; only then does the menu start the databases screen.
        reply(a_Main, follow(a_Main));
        DbSelectionActivity databases = follow(a_Main);
        ListView list = databases.findViewById(R.id.database_selection_list);
        shadowOf(list).populateItems();
        for (int row : a_UncheckedRows) {
            // Each listed position is clicked once, in the given order; a position listed twice is
            // clicked twice.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        return databases;
    }

    public static PhoneBackupActivity clickMenu(int a_MenuText) {
        // The menu is built with PARAM_DONT_SHOW_POPUP set to true.
        PhoneBackupActivity main = Robolectric.buildActivity(PhoneBackupActivity.class,
                new Intent().putExtra(PhoneBackupActivity.PARAM_DONT_SHOW_POPUP, true)).setup().get();
        ListView menu = main.findViewById(android.R.id.list);
        shadowOf(menu).populateItems();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Rows are matched by their tag against the boxed string id, and every matching row is
            // clicked; if none matches, nothing is clicked. A row with no tag makes
            // getTag().equals throw.
            if (menu.getChildAt(i).getTag().equals(a_MenuText)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        return main;
    }

    /** The battery tells its level (percent), unplugged */
    private void battery(int a_Level) {
        // With a scale of 100 the level reads as a percent; no plug extra is added.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, a_Level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity a_From) {
        // Takes the next started intent off the shadow's queue, so successive calls walk the
        // started screens in order.
        Intent intent = shadowOf(a_From).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component and built through setup(). The
            // unchecked cast returns whatever type the caller expects, and a wrong type fails at
            // the caller with ClassCastException.
            return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    public static void reply(Activity a_To, Activity a_Child) {
        // Hands the parent the child's own intent as the request, with the child's result code and
        // result intent. Robolectric matches that intent against the parent's starts for result to
        // find the request code.
        shadowOf(a_To).receiveResult(a_Child.getIntent(), shadowOf(a_Child).getResultCode(), shadowOf(a_Child).getResultIntent());
    }

    static void waitForResult(SyncActivity a_Sync) {
        // Any of three things counts as the end: the screen finishing, the screen starting another
        // screen such as a popup, or the stop button reading button_done.
        waitFor(() -> a_Sync.isFinishing() || shadowOf(a_Sync).peekNextStartedActivity() != null
                || a_Sync.getString(R.string.button_done).equals(text(a_Sync, R.id.stop_sync)));
    }

    /**
     * Waits until no other thread runs the app's code: a session or a download that outlives its
     * test would reach the next test's providers, which the host registers under the same names.
     * What those threads posted to the main looper, such as a session's end, then runs, as a phone's
     * looper would have run it long before.
     */
    public static void waitForAppThreads() {
        // A thread counts as app work if any frame of its stack belongs to a class under the app's
        // package prefix; the calling thread is left out.
        BooleanSupplier none = () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.dalvato.")));
        // what the looper runs, such as a broadcast, may start threads of its own
        do {
            waitFor(none);
            ShadowLooper.idleMainLooper();
            sleep(50);
        } while (!none.getAsBoolean() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    public static void waitFor(BooleanSupplier a_Condition) {
        // A 20 s deadline. The condition is checked first, so a condition already true returns at
        // once without idling the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!a_Condition.getAsBoolean()) {
            // Fails with "timeout" once the deadline has passed.
            assertTrue("timeout", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    private static void sleep(long a_Millis) {
        try {
            Thread.sleep(a_Millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(Activity a_Activity, int a_Id) {
        return ((TextView) a_Activity.findViewById(a_Id)).getText().toString();
    }

    public int count(android.net.Uri a_Uri) {
        // A null projection asks for all columns; only the number of rows is used.
        Cursor cursor = mApp.getContentResolver().query(a_Uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** @return the names of the phone's contacts, sorted */
    private String contactNames() {
        // Only structured-name rows, sorted by display name, so the result reads for example [Ann
        // Lee, Bob Ray, Cid Moe].
        Cursor cursor = mApp.getContentResolver().query(Data.CONTENT_URI, new String[] {StructuredName.DISPLAY_NAME},
                Data.MIMETYPE + "=?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, StructuredName.DISPLAY_NAME);
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names.toString();
    }

    private long addContact(String a_Name, String a_Phone) {
        ContentValues values = new ContentValues();
        // ACCOUNT_TYPE is put as null, so the raw contact belongs to no account.
        values.putNull(RawContacts.ACCOUNT_TYPE);
        // The new raw contact id is parsed from the last path segment of the returned URI.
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
