package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.BackupService;
import com.dalvato.app.service.custom.BackupSmsOrangeObserver;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.ContactsProvider;
import standin.SyncServerStandIn;

/**
 * The flows the server drives: the cloud-app check, the Wi-Fi authentication, the new version,
 * the discover prompt, the server alerted sync and the platform's sync adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SyncServerStandIn mServer = new SyncServerStandIn();
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        mServer.addUser("anna", "secret");
        mServer.setSubscriber("anna");
        mServer.start(0);
        // Makes startActivity throw for intents that resolve to no declared activity, so every
        // screen a flow starts must exist in the manifest.
        shadowOf(mApp).checkActivities(true);
        mUrl = "http://127.0.0.1:" + mServer.getPort();
    }

    @After
    public void tearDown() {
        // Waits for the app's threads first, so nothing from this test still talks to the server
        // when it stops.
        SyncJobsTest.waitForAppThreads();
        mServer.stop();
    }

    @Test
    public void cloudAppCheckAtLaunch() throws Exception {
        startService(false);
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        // A vCard 3.0 with CRLF line ends. Having stored data is not enough for the popup: the
        // launch still goes to Welcome.
        mServer.putItem("anna", "contacts", null, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n");
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        // Only once the server records the "occ" client for anna does the splash answer with the
        // popup carrying occ_absent_text.
        mServer.setClient("anna", "occ");
        assertEquals(mApp.getString(R.string.occ_absent_text), launch().getStringExtra(PopupActivity.INTENT_TEXT_STR));
    }

    @Test
    public void scheduledCloudAppCheckLeadsToOccInfo() throws Exception {
        startService(false);
        mServer.putItem("anna", "contacts", null, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n");
        mServer.setClient("anna", "occ");
        // Backup mode 2 plus resetSchedule arms an alarm. Idling two minutes of looper time lets
        // delayed scheduling run. Robolectric only records alarms, so the test sends the alarm's
        // PendingIntent itself.
        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        SyncScheduleManager.resetSchedule(mApp, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification, and its content intent must open
        // OccInfoActivity.
        Notification occ = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(OccInfoActivity.class.getName(), shadowOf(occ.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scheduledCloudAppCheckThatCannotBeReadKeepsTheSchedule() throws Exception {
        startService(false);
        // The check's address answers with the server's error page instead of the check
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        account.SyncOccUrl = mUrl + "/none";
        account.save(mApp);
        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        SyncScheduleManager.resetSchedule(mApp, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        // The default 1 differs from the value set, so reading 2 proves the unreadable check left
        // the backup mode as it was.
        assertEquals(2, PreferenceManagerSql.getInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 1));
    }

    @Test
    public void wifiLaunchNeedsTheCookieOfTheMobileNetwork() throws Exception {
        startService(false);
        // Order matters. On Wi-Fi before any mobile launch, the splash asks for authentication.
        // One launch over the mobile network gets the cookie, and after that a Wi-Fi launch goes
        // to Welcome.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(AuthNeededActivity.class.getName(), launch().getComponent().getClassName());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void criticalNewVersionEndsTheBackupAndRefusesTheNextOnes() throws Exception {
        startService(true);
        mServer.setNewVersion("critical");
        // The first-sync intent starts a backup. The server's critical version answer must make
        // the sync screen open the popup with update_critical_text.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, PhoneBackupActivity.getFirstSyncIntent(mApp)).setup().get();
        SyncJobsTest.waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null);
        assertEquals(mApp.getString(R.string.update_critical_text), shadowOf(sync).getNextStartedActivity().getStringExtra(PopupActivity.INTENT_TEXT_STR));
        // PARAM_DONT_SHOW_POPUP keeps the main screen from opening a popup of its own at start, so
        // the next started activity comes from the menu click.
        PhoneBackupActivity main = Robolectric.buildActivity(PhoneBackupActivity.class,
                new Intent().putExtra(PhoneBackupActivity.PARAM_DONT_SHOW_POPUP, true)).setup().get();
        ListView menu = main.findViewById(android.R.id.list);
        // populateItems creates the list's child views, so getChildAt(0) is not null. Clicking the
        // first entry must be answered with the same critical popup.
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertEquals(mApp.getString(R.string.update_critical_text), shadowOf(main).getNextStartedActivity().getStringExtra(PopupActivity.INTENT_TEXT_STR));
    }

    @Test
    public void optionalNewVersionLetsTheBackupEndAndOffersTheUpdate() throws Exception {
        startService(true);
        mServer.setNewVersion("optional");
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, PhoneBackupActivity.getFirstSyncIntent(mApp)).setup().get();
        // The backup has ended when stop_sync shows button_done. It must report backup_success,
        // and only pressing that button brings up the update_available popup.
        SyncJobsTest.waitFor(() -> sync.getString(R.string.button_done).equals(SyncJobsTest.text(sync, R.id.stop_sync)));
        assertEquals(sync.getString(R.string.backup_success), SyncJobsTest.text(sync, R.id.sync_type));
        sync.findViewById(R.id.stop_sync).performClick();
        assertEquals(mApp.getString(R.string.update_available_text), shadowOf(sync).getNextStartedActivity().getStringExtra(PopupActivity.INTENT_TEXT_STR));
    }

    @Test
    public void smsBeforeTheFirstLaunchLeadsToTheDiscoverPrompt() throws Exception {
        // The SMS arrives before any launch and leads the app to start BackupService. Robolectric
        // does not run started services, so the test builds one from the recorded intent, with
        // flags 0 and start id 1.
        mApp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        ShadowLooper.idleMainLooper();
        Robolectric.buildService(BackupService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        // Only alarms whose intent carries the stimulation action are fired; any others stay
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (BackupSmsOrangeObserver.ACTION_STIMULATION_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id R.string.notification_discover. Its content
        // intent is what a tap would start.
        Intent open = shadowOf(shadowOf(notifications).getNotification(R.string.notification_discover).contentIntent).getSavedIntent();
        // Each round resets "neverlaunched" to true, so both answers, don't-remind and discover,
        // are tested from a first-launch state. Each answer must clear the flag.
        for (int answer : new int[] {DiscoverActivity.RESULT_DONT_REMIND, DiscoverActivity.RESULT_DISCOVER}) {
            PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "neverlaunched", true);
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, open).setup().get();
            ShadowLooper.idleMainLooper();
            Intent discover = shadowOf(splash).getNextStartedActivity();
            assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
            shadowOf(splash).receiveResult(discover, answer, null);
            assertFalse(PreferenceManagerSql.getBoolean(mApp, PreferencesManager.PREFS_NAME, "neverlaunched", true));
        }
    }

    @Test
    public void serverAlertedNotificationStartsAContactsSync() throws Exception {
        startService(true);
        // Flipping the lowest bit of the first byte corrupts the pushed message, and no start-sync
        // broadcast may follow. Flipping it back restores the exact bytes, which must start a
        // session.
        byte[] notification = mServer.notification("anna", 7, "./contacts");
        notification[0] ^= 1;
        push(notification);
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> SyncManager.ACTION_START_SYNC.equals(i.getAction())));
        notification[0] ^= 1;
        push(notification);
        // The session is over once the history has a date and no sync is running. Error 0 and at
        // least one message at the server show that a real exchange took place.
        SyncJobsTest.waitFor(() -> SyncProvider.loadHistory(mApp).Date != 0 && !TVoxSyncAccount.isSyncing(mApp));
        assertEquals(0, SyncProvider.loadHistory(mApp).Error);
        assertTrue(mServer.getMessageCount() > 0);
    }

    @Test
    public void noSyncStartsOnceTheDaysSyncsReachTheirMaximum() throws Exception {
        startService(true);
        // the day has had the 50 syncs that servicefactory.xml's MaxNbDaylySync allows
        String today = DateTools.dateToUTCWithoutHS(new Date());
        // The day's counter is stored under the date string itself as key. LastSyncLaunchedDate
        // names the day that counter belongs to.
        PreferencesManager.setString(mApp, PreferencesManager.PREFS_NAME, "LastSyncLaunchedDate", today);
        PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, today, 50);
        push(mServer.notification("anna", 7, "./contacts"));
        // The push must be refused with ACTION_SYNC_CANNOT_START carrying error code 8219, and the
        // server must have received no message.
        SyncJobsTest.waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> SyncManager.ACTION_SYNC_CANNOT_START.equals(i.getAction())
                && i.getIntExtra(SyncManager.SYNC_RET_ERROR, 0) == 8219));
        assertEquals(0, mServer.getMessageCount());
    }

    @Test
    public void syncRequestedThroughTheAdapterRunsAContactsSession() throws Exception {
        // The platform knows the account type and its adapter from the application's declarations
        shadowOf(AccountManager.get(mApp)).addAuthenticator(AppConfig.SYNC_ACCOUNT_TYPE);
        // Registering the adapter type for the contacts authority lets the shadow content resolver
        // record sync requests for this account.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType(ContactsContract.AUTHORITY, AppConfig.SYNC_ACCOUNT_TYPE, true, true)});
        ServiceController<BackupService> service = startService(true);
        Account account = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);
        SyncManager.startSync(mApp, new Intent(SyncManager.ACTION_START_SYNC).putExtra(SyncManager.SYNC_CMD, SyncManager.SYNC_CMD_MULTI_DBS)
                .putExtra(SyncManager.SYNC_SERVICE_DATABASES, new int[] {2}).putExtra(SyncManager.SYNC_MODES, new int[] {202}));
        // The app's own start request must turn into exactly one platform sync request for the
        // contacts authority.
        SyncJobsTest.waitFor(() -> ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests == 1);
        // The platform runs the adapter that the service hands on
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The calling uid is set to the system's, so the binder call looks like it comes from the
        // platform. Binding with the SyncAdapter action returns the adapter, and the extras
        // recorded with the request are passed back to it.
        ISyncAdapter.Stub.asInterface(service.get().onBind(new Intent("android.content.SyncAdapter")))
                .startSync(null, ContactsContract.AUTHORITY, account, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras);
        SyncJobsTest.waitFor(() -> SyncProvider.loadHistory(mApp).Date != 0 && !TVoxSyncAccount.isSyncing(mApp));
        assertEquals(0, SyncProvider.loadHistory(mApp).Error);
        assertTrue(mServer.getMessageCount() > 0);
    }

    /**
     * Creates the service, as the splash's start does, with the user's account on the stand-in.
     * @param a_Launched the app went through its first launch
     */
    private ServiceController<BackupService> startService(boolean a_Launched) {
        // Terms are accepted, and firstLaunch is the inverse of a_Launched. The service is only
        // created, not started.
        PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "termsValidation", true);
        PreferenceManagerSql.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", !a_Launched);
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create();
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
        account.Username = "anna";
        account.Password = "secret";
        account.SyncServerUrl = mUrl + "/sync";
        account.SyncServerUrlWifi = mUrl + "/wifi/sync";
        account.SyncOccUrl = mUrl + "/occ";
        account.SyncOccWifiUrl = mUrl + "/wifi/occ";
        account.save(mApp);
        return service;
    }

    /** Launches the app. @return what the splash starts */
    private Intent launch() {
        // Each call builds a fresh splash and waits until it starts something.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        SyncJobsTest.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private void network(int a_Type) {
        // Sets a connected, available network of the given type with subtype 0 as the active one,
        // which is what the app reads for its network choice.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, a_Type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Sends the push as the platform's telephony does, which holds the permission to broadcast it */
    private void push(byte[] a_Notification) {
        // The permission is granted before sending, matching the telephony sender, which holds it.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.BROADCAST_WAP_PUSH);
        mApp.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.syncml.ds.notification").putExtra("data", a_Notification));
    }
}
