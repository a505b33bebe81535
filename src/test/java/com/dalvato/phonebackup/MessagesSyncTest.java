/*
 * Drives SMS backup and restore, the SMS journal, and the conversation and SMS browsing caches end
 * to end under Robolectric, against a local sync server holding the user anna. Setup borrows
 * SyncJobsTest for the app's service and the server, and registers an SMS content provider. Tests
 * either go through the menus or broadcast ACTION_START_SYNC themselves and wait for
 * ACTION_SYNC_TERMINATED. Journal refreshes are forced by unsetting and then setting the
 * SyncEventsManager observer, and results are compared as rows flattened to strings.
 */
package com.dalvato.phonebackup;

import static com.dalvato.phonebackup.SyncJobsTest.startFromMenu;
import static com.dalvato.phonebackup.SyncJobsTest.text;
import static com.dalvato.phonebackup.SyncJobsTest.waitFor;
import static com.dalvato.phonebackup.SyncJobsTest.waitForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.service.event.BEventSms;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.sync.SyncEventsManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingServiceComponent;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.SmsTools;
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

import standin.SmsProvider;
import standin.SyncServerStandIn;

/**
 * The SMS, the SMS journal's events and the caches of the conversations and SMS the server holds,
 * synced with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesSyncTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SyncJobsTest mJobs = new SyncJobsTest();
    /**
     * The same server object that SyncJobsTest uses, so items put here are what its sessions see.
     */
    private final SyncServerStandIn mServer = mJobs.mServer;

    /** The app's service, the stand-in server with the user anna, and the phone's SMS store */
    @Before
    public void setUp() throws Exception {
        mJobs.setUp();
        // Registers the phone's SMS store for these tests, which the SMS inserts and deletes below
        // write to.
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        mJobs.tearDown();
        // The observer is removed so the next test starts without one, and the main looper is
        // idled to run what the teardown posted.
        SyncEventsManager.unsetObserver(mApp);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void smsBackedUpComeBackOnceEachInTheirBoxesAndReachTheJournal() {
        sms(SmsTools.SMS_INBOX_URI, "+33611111111", 1600000000000L, "Hi\nthere");
        sms(SmsTools.SMS_INBOX_URI, "+33622222222", 1600000100000L, "Lunch?");
        sms(SmsTools.SMS_SENT_URI, "+33611111111", 1600000200000L, "Yes");
        SyncActivity backup = startFromMenu(R.string.main_backup, 0);
        waitForResult(backup);
        assertEquals(backup.getString(R.string.backup_success), text(backup, R.id.sync_type));
        // One server item per SMS, in the ADDRESS/BODY/DATE/BOX/READ text format that putSms also
        // writes.
        assertEquals(3, mServer.getItems("anna", "sms").size());
        assertTrue(mServer.getItems("anna", "sms").containsValue("ADDRESS:+33611111111\nBODY:Yes\nDATE:1600000200000\nBOX:SENT\nREAD:0"));

        // The journal imports them once the session ends; the phone loses its SMS, the journal follows and keeps the dates of its last import
        SharedPreferences journal = mApp.getSharedPreferences(BEventsManager.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // The sent box's last refresh equals the date of its only message, 1600000200000.
        waitFor(() -> mJobs.count(TEvent.CONTENT_URI) == 3 && journal.getLong(BEventSms.SETTINGS_SENT_LAST_REFRESH, 0) == 1600000200000L);
        mApp.getContentResolver().delete(SmsTools.SMS_URI, null, null);
        // Deleting every SMS empties the journal as well.
        waitFor(() -> mJobs.count(TEvent.CONTENT_URI) == 0);
        SyncJobsTest.waitForAppThreads();
        // The inbox refresh date stays at its newest message, 1600000100000, even though the box
        // is now empty.
        assertEquals(1600000100000L, journal.getLong(BEventSms.SETTINGS_INBOX_LAST_REFRESH, 0));

        SyncActivity restore = startFromMenu(R.string.main_restore, 0);
        waitForResult(restore);
        assertEquals(restore.getString(R.string.restore_success), text(restore, R.id.sync_type));
        // Each SMS is back in the box it came from, exactly once.
        assertEquals("[+33611111111 Hi\nthere, +33622222222 Lunch?]", messages(SmsTools.SMS_INBOX_URI));
        assertEquals("[+33611111111 Yes]", messages(SmsTools.SMS_SENT_URI));
        waitFor(() -> mJobs.count(TEvent.CONTENT_URI) == 3);

        waitForResult(startFromMenu(R.string.main_backup));
        // The latest session's first database is the SMS one, id 64, and its server-total cells
        // are all zero on this second backup.
        TDataBaseParameters sms = (TDataBaseParameters) SyncProvider.loadHistory(mApp).Databases.get(0);
        assertEquals(64, sms.DbId);
        assertEquals("[0, 0, 0]", Arrays.toString(sms.ResultsValues[TDataBaseParameters.SERVER_TOTAL]));
    }

    @Test
    public void smsRestoredWhileTheJournalWaitsToRefreshReachItAfterTheSession() {
        // Each SMS exists both on the phone and on the server, with the same address, date and
        // body.
        for (int i = 0; i < 3; i++) {
            sms(SmsTools.SMS_INBOX_URI, "+3361111111" + i, 1600000000000L + i, "Hi " + i);
            putSms("+3361111111" + i, 1600000000000L + i, "INBOX", 1, "Hi " + i);
        }
        // Unsetting and then setting the observer makes the journal import the phone's SMS now.
        SyncEventsManager.unsetObserver(mApp);
        SyncEventsManager.setObserver(mApp);
        waitFor(() -> mJobs.count(TEvent.CONTENT_URI) == 3);
        PhoneBackupActivity main = SyncJobsTest.clickMenu(R.string.main_restore);
        DbSelectionActivity databases = SyncJobsTest.startDatabases(main, 0);
        // The phone loses its SMS just before a restore that brings them back while the journal waits to refresh
        mApp.getContentResolver().delete(SmsTools.SMS_URI, null, null);
        // Slows the server's answers, so the session is still running when the journal sees the
        // deletion.
        mServer.setDelay(1800);
        databases.findViewById(R.id.button_positive).performClick();
        SyncJobsTest.reply(main, databases);
        waitForResult(SyncJobsTest.follow(main));
        assertEquals(3, mJobs.count(SmsTools.SMS_URI));
        // The journal must end up pointing at the restored SMS: its ex_id column lists the same
        // ids, in the same order, as the SMS store's _id column.
        waitFor(() -> rows(TEvent.CONTENT_URI, "ex_id").equals(rows(SmsTools.SMS_URI, "_id")));
    }

    @Test
    public void aMessageSentAfterTheJournalsRefreshReachesItWithItsDate() {
        sms(SmsTools.SMS_INBOX_URI, "+33611111111", 1600000000000L, "Hi");
        ContentValues outbox = new ContentValues();
        outbox.put("address", "+33611111111");
        outbox.put("date", 1600000100000L);
        outbox.put("body", "Yes");
        // The reply starts with type 4, outside the inbox and sent boxes.
        outbox.put("type", 4);
        mApp.getContentResolver().insert(SmsTools.SMS_URI, outbox);
        SharedPreferences journal = mApp.getSharedPreferences(BEventsManager.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SyncEventsManager.unsetObserver(mApp);
        SyncEventsManager.setObserver(mApp);
        // Waits until the journal has imported the inbox SMS, which sets its inbox refresh date to
        // that message's date.
        waitFor(() -> journal.getLong(BEventSms.SETTINGS_INBOX_LAST_REFRESH, 0) == 1600000000000L);
        // The reply leaves the outbox for the sent box, with the date it was written at
        ContentValues sent = new ContentValues();
        sent.put("type", 2);
        // Switching every type-4 row to type 2 makes the reply a sent message that keeps its date.
        mApp.getContentResolver().update(SmsTools.SMS_URI, sent, "type=?", new String[] {"4"});
        SyncEventsManager.unsetObserver(mApp);
        SyncEventsManager.setObserver(mApp);
        // After a new refresh, the journal holds both the received SMS and the reply.
        waitFor(() -> mJobs.count(TEvent.CONTENT_URI) == 2);
    }

    @Test
    public void journalRecordsAreBackedUpThenRestored() {
        sms(SmsTools.SMS_INBOX_URI, "+33611111111", 1600000000000L, "Hi");
        sms(SmsTools.SMS_SENT_URI, "+33622222222", 1600000100000L, "Yes");
        SyncEventsManager.unsetObserver(mApp);
        SyncEventsManager.setObserver(mApp);
        waitFor(() -> mJobs.count(TEvent.CONTENT_URI) == 2);
        // A snapshot of the journal's rows, compared again after the round trip.
        String journal = events();

        // The first sync of database 2048 puts one item per journal record into anna's events
        // store.
        assertTrue(sync(2048, 202, new Intent()).getBooleanExtra(SyncManager.SYNC_OK, false));
        assertEquals(2, mServer.getItems("anna", "events").size());
        mApp.getContentResolver().delete(TEvent.CONTENT_URI, null, null);
        // With the journal emptied, the second sync must bring back identical rows: the same
        // numbers, texts, statuses and SMS ids.
        assertTrue(sync(2048, 205, new Intent()).getBooleanExtra(SyncManager.SYNC_OK, false));
        assertEquals(journal, events());
    }

    @Test
    public void browseSyncsFillTheCachesWithTheServersPages() {
        // Four server SMS in three conversations; Hi and Lunch? are unread.
        putSms("+33611111111", 1600000000000L, "INBOX", 0, "Hi");
        putSms("+33611111111", 1600000100000L, "SENT", 1, "Yes");
        putSms("+33622222222", 1600000200000L, "INBOX", 0, "Lunch?");
        putSms("+33633333333", 1600000050000L, "INBOX", 1, "Old");
        mServer.setFavorite("anna", "+33611111111");

        sync(65536, 205, page(0, 2));
        // Page 0 of size two holds the conversations with the newest messages. First comes
        // +33622222222 (1600000200000), then +33611111111 (1600000100000), whose snippet is its
        // latest body, with count 2, one unread (Hi) and favorite 1. +33633333333 (1600000050000)
        // falls to page 1.
        assertEquals("[+33622222222 Lunch? 1 1 0, +33611111111 Yes 2 1 1]",
                rows(ConversationBrowsingColumns.CONTENT_URI, "server_id", "snippet", "count", "unread", "favorite"));
        sync(65536, 205, page(1, 2));
        // The second page adds the third conversation to the first two instead of replacing them.
        assertEquals(3, mJobs.count(ConversationBrowsingColumns.CONTENT_URI));

        sync(131072, 205, page(0, 10).putExtra(SyncManager.SYNC_SERVICE_FOLDER_NAME, "+33611111111"));
        // Database 131072 with a folder name fills the SMS cache for that conversation only,
        // newest first, with type 2 for the sent message and 1 for the received one.
        assertEquals("[+33611111111 Yes 2, +33611111111 Hi 1]",
                rows(SmsBrowsingColumns.CONTENT_URI, "conversation_id", "body", "type"));

        // A server with no conversation left: its empty page purges the cache
        for (String guid : mServer.getItems("anna", "sms").keySet()) {
            mServer.deleteItem("anna", "sms", guid);
        }
        // With every server item deleted, the first page comes back empty and the cache loses all
        // its rows.
        sync(65536, 205, page(0, 2));
        waitFor(() -> mJobs.count(ConversationBrowsingColumns.CONTENT_URI) == 0);
    }

    @Test
    public void conversationsMarkedDeletedAreDeletedOnTheServerThenPurged() throws Exception {
        putSms("+33611111111", 1600000000000L, "INBOX", 0, "Hi");
        putSms("+33611111111", 1600000100000L, "SENT", 1, "Yes");
        putSms("+33622222222", 1600000200000L, "INBOX", 0, "Lunch?");
        // +33611111111 is marked deleted in the cache; +33622222222 is not.
        conversation("+33611111111", 1);
        conversation("+33622222222", 0);
        int port = mServer.getPort();

        // With the server stopped, the session fails and the cache keeps both rows.
        mServer.stop();
        mApp.sendBroadcast(new Intent(ConversationSmsBrowsingServiceComponent.ACTION_SYNC_DELETED_CONVERSATIONS));
        waitFor(() -> terminated().size() == 1);
        ShadowLooper.idleMainLooper();
        assertFalse(terminated().get(0).getBooleanExtra(SyncManager.SYNC_OK, true));
        assertEquals(2, mJobs.count(ConversationBrowsingColumns.CONTENT_URI));

        // Restarting on the same port lets the app reach the server at the same address.
        mServer.start(port);
        mApp.sendBroadcast(new Intent(ConversationSmsBrowsingServiceComponent.ACTION_SYNC_DELETED_CONVERSATIONS));
        // This time the marked conversation is deleted on the server, along with its two SMS, and
        // then purged from the cache.
        waitFor(() -> mJobs.count(ConversationBrowsingColumns.CONTENT_URI) == 1);
        assertEquals("[+33622222222]", rows(ConversationBrowsingColumns.CONTENT_URI, "server_id"));
        assertEquals(1, mServer.getItems("anna", "sms").size());
        assertTrue(mServer.getItems("anna", "sms").values().iterator().next().contains("Lunch?"));
    }

    private static Intent page(int a_Page, int a_Number) {
        // The page index and page size extras of a browse sync.
        return new Intent().putExtra(SyncManager.SYNC_SERVICE_PAGE, a_Page).putExtra(SyncManager.SYNC_SERVICE_NB_ITEM_PER_PAGE, a_Number);
    }

    /**
     * Starts a sync of a database as the app's components do, and waits for its end.
     * @return the broadcast that ends it
     */
    private Intent sync(int a_DbId, int a_Mode, Intent a_Extras) {
        // One database and one mode per start intent, each as a single-element array.
        Intent start = new Intent(SyncManager.ACTION_START_SYNC).putExtras(a_Extras)
                .putExtra(SyncManager.SYNC_SERVICE_DATABASES, new int[] {a_DbId}).putExtra(SyncManager.SYNC_SERVICE_MODES, new int[] {a_Mode});
        // Counting earlier terminations first lets both the wait and the returned intent skip
        // broadcasts from previous sessions.
        int before = terminated().size();
        mApp.sendBroadcast(start);
        waitFor(() -> terminated().size() > before);
        // Runs the main-thread work the session posted before the caller checks results.
        ShadowLooper.idleMainLooper();
        // The first termination after the start belongs to this session.
        return terminated().get(before);
    }

    private List<Intent> terminated() {
        List<Intent> intents = new ArrayList<>();
        // a copy: the session's thread broadcasts while this one reads
        for (Intent intent : new ArrayList<>(shadowOf(mApp).getBroadcastIntents())) {
            if (SyncManager.ACTION_SYNC_TERMINATED.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private void sms(Uri a_Box, String a_Address, long a_Date, String a_Body) {
        ContentValues values = new ContentValues();
        values.put("address", a_Address);
        values.put("date", a_Date);
        values.put("body", a_Body);
        // Only address, date and body are set; the URI picks the box.
        mApp.getContentResolver().insert(a_Box, values);
    }

    private void putSms(String a_Address, long a_Date, String a_Box, int a_Read, String a_Body) {
        // Uses the same text format as the items the app backs up, as checked in the first test.
        mServer.putItem("anna", "sms", null, "text/x-sms",
                "ADDRESS:" + a_Address + "\nBODY:" + a_Body + "\nDATE:" + a_Date + "\nBOX:" + a_Box + "\nREAD:" + a_Read);
    }

    private void conversation(String a_ServerId, int a_Deleted) {
        ContentValues values = new ContentValues();
        values.put("server_id", a_ServerId);
        // The server id and the address are the same number.
        values.put("address", a_ServerId);
        values.put("is_deleted", a_Deleted);
        mApp.getContentResolver().insert(ConversationBrowsingColumns.CONTENT_URI, values);
    }

    /** @return the messages of a box, oldest first: address and body */
    private String messages(Uri a_Box) {
        return rows(a_Box, "address", "body");
    }

    /** @return the journal: number, text, status and SMS id of each record */
    private String events() {
        return rows(TEvent.CONTENT_URI, "msisdn", "data", "status", "ex_id");
    }

    /** @return the rows of a table in its order, their columns separated by spaces */
    private String rows(Uri a_Uri, String... a_Columns) {
        // With no sort order, rows come in the provider's order.
        Cursor cursor = mApp.getContentResolver().query(a_Uri, a_Columns, null, null, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < a_Columns.length; i++) {
                // Columns are read as strings by position, so numbers appear as digits and a null
                // value appears as the word null.
                row.append(i > 0 ? " " : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        // List.toString gives the bracketed, comma-separated form that the tests compare against.
        return rows.toString();
    }
}
