/*
 * Runs BSyncLauncher end to end against an in-process sync server and an in-memory contacts
 * provider. setUp registers the provider, starts the server for user anna and creates the sync
 * account that points at the server's port. Each test builds a launcher from the SyncManager
 * component's parameters and runs sessions on database 2 in a chosen mode. Results are read from
 * the launcher's last sync infos, from the server's items and message count, and from the contacts
 * tables.
 */
package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.phonebackup.SyncJobsTest;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.utils.BBasicTransportParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import standin.ContactsProvider;
import standin.SyncServerStandIn;

/**
 * The engine's rules, on the sync component's own declaration of the databases.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SyncServerStandIn mServer = new SyncServerStandIn();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        mServer.addUser("anna", "secret");
        mServer.start(0);
        // The account's server database is "contacts", the name the assertions pass to getItems.
        // The URL is built from getPort() after start(), so it names the port the server actually
        // took.
        new TVoxSyncAccount("anna", "secret", "http://127.0.0.1:" + mServer.getPort() + "/sync", null, null, null, "contacts",
                false, true, false).create(mContext);
    }

    @After
    public void tearDown() {
        // Waits for the app's threads first, then stops the server.
        SyncJobsTest.waitForAppThreads();
        mServer.stop();
    }

    @Test
    public void aLaterSessionSendsOnlyTheChanges() {
        BSyncLauncher launcher = newLauncher(false);
        long ann = addContact("Ann Lee");
        long bob = addContact("Bob Ray");
        // In the first session in mode 202, the two new contacts reach the server and no other
        // counter moves.
        assertEquals(0, sync(launcher, 202));
        assertArrayEquals(new int[] {2, 0, 0}, result(launcher).ResultsValues[TDataBaseParameters.SERVER]);
        // Between sessions Ann is renamed, Bob is deleted and Cid is added, so the second session
        // reports one of each instead of resending everything.
        rename(ann, "Ann Smith");
        mContext.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] {Long.toString(bob)});
        addContact("Cid Moe");
        assertEquals(0, sync(launcher, 202));
        assertArrayEquals(new int[] {1, 1, 1}, result(launcher).ResultsValues[TDataBaseParameters.SERVER]);
        // The server keeps Ann and Cid; Bob's deletion went through.
        assertEquals(2, mServer.getItems("anna", "contacts").size());
        int messages = mServer.getMessageCount();
        // This call differs from sync() only in the second boolean after the null. With that flag
        // set it returns 0 and no message reaches the server, as the unchanged count shows.
        assertEquals(0, launcher.startSync(new int[] {2}, new int[] {202}, params(), null, false, true, false, true, true, false,
                "wifi", false, false));
        assertEquals(messages, mServer.getMessageCount());
    }

    @Test
    public void twoWaySyncIsSlowUntilBothSidesHaveTheSameAnchors() {
        BSyncLauncher launcher = newLauncher(false);
        addContact("Ann Lee");
        // Mode 200 is asked for every time, and nSyncTask shows what ran. The first session runs
        // as 201, the next as 200, and the session after removeMapping(new int[] {2}) runs as 201
        // again.
        assertEquals(0, sync(launcher, 200));
        assertEquals(201, result(launcher).nSyncTask);
        assertEquals(0, sync(launcher, 200));
        assertEquals(200, result(launcher).nSyncTask);
        launcher.removeMapping(new int[] {2});
        assertEquals(0, sync(launcher, 200));
        assertEquals(201, result(launcher).nSyncTask);
        // The repeated 201 session leaves one item on the server, not a duplicate, and the infos
        // list only the one database.
        assertEquals(1, mServer.getItems("anna", "contacts").size());
        assertEquals(1, launcher.getSyncInfos().getLastSyncInfos().getNbDatabases());
    }

    @Test
    public void md5AuthenticationAnswersTheServersChallenge() {
        BSyncLauncher launcher = newLauncher(true);
        addContact("Ann Lee");
        // Message counts add up across sessions: 4 for the first session with MD5, then 3 more.
        assertEquals(0, sync(launcher, 202));
        assertEquals(4, mServer.getMessageCount());
        assertEquals(0, sync(launcher, 202));
        assertEquals(7, mServer.getMessageCount());
        // Once a wrong password is saved in the account, the next session returns 8209 instead of
        // 0.
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, 0);
        account.Password = "wrong";
        account.save(mContext);
        assertEquals(8209, sync(launcher, 202));
    }

    @Test
    public void packagesLargerThanTheMessageSizeTravelOverSeveralMessages() {
        BSyncLauncher launcher = newLauncher(false);
        BBasicTransportParams transport = new BBasicTransportParams();
        transport.setHeaders(new HashMap());
        // The size limit is small enough that downloading six contacts needs more than three
        // messages.
        transport.setMaxSizeWifi(1500);
        launcher.getSyncInfos().setHttpParams(transport);
        for (int i = 0; i < 6; i++) {
            addContact("Contact " + i);
        }
        // Mode 203 puts all six on the server. Mode 205 then reports six deletions and six
        // additions on the client, leaving six local contacts again.
        assertEquals(0, sync(launcher, 203));
        assertEquals(6, mServer.getItems("anna", "contacts").size());
        int messages = mServer.getMessageCount();
        assertEquals(0, sync(launcher, 205));
        assertEquals(6, result(launcher).ResultsValues[TDataBaseParameters.CLIENT][TDataBaseParameters.ADDED]);
        assertEquals(6, result(launcher).ResultsValues[TDataBaseParameters.CLIENT][TDataBaseParameters.DELETED]);
        assertTrue(mServer.getMessageCount() - messages > 3);
        assertEquals(6, mContext.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void databasesWithoutConnectorAreReportedNotFoundAndIdZeroIsSkipped() {
        BSyncLauncher launcher = newLauncher(false);
        addContact("Ann Lee");
        // Ids 0, 8 and 2 are all synced in mode 202, with connector parameters only for 2. Only
        // two databases are recorded because 0 is dropped. Id 8 comes first and fails with 404,
        // which is also the session's last error. Id 2 still uploads Ann, and the call returns 0.
        assertEquals(0, launcher.startSync(new int[] {0, 8, 2}, new int[] {202, 202, 202}, new Object[] {null, null, params()[0]},
                null, false, false, false, true, true, false, "wifi", false, false));
        BLastSyncInfos infos = launcher.getSyncInfos().getLastSyncInfos();
        assertEquals(2, infos.getNbDatabases());
        assertEquals(404, infos.getDatabase(0).LastError);
        assertEquals(404, infos.getLastSyncError());
        assertEquals(1, mServer.getItems("anna", "contacts").size());
    }

    @Test
    public void aRestoreBringsBackTheAddressNicknameWebsiteAndBirthday() {
        BSyncLauncher launcher = newLauncher(false);
        long ann = addContact("Ann Lee");
        // Ann gets a postal address, a nickname, a website and a birthday, all as strings; mode
        // 203 then sends her and 205 brings her back.
        insert(ann, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St", StructuredPostal.CITY, "Lyon",
                StructuredPostal.POSTCODE, "69001", StructuredPostal.COUNTRY, "France", StructuredPostal.TYPE, "2");
        insert(ann, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Annie");
        insert(ann, Website.CONTENT_ITEM_TYPE, Website.URL, "http://ann.example");
        insert(ann, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1980-02-03", Event.TYPE, "3");
        assertEquals(0, sync(launcher, 203));
        assertEquals(0, sync(launcher, 205));
        // row() skips Ann's original id, so these rows belong to the raw contact the restore
        // created. The types "2" and "3" come back as they were inserted.
        assertEquals("1 Main St|Lyon|69001|France|2|", row(ann, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET,
                StructuredPostal.CITY, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY, StructuredPostal.TYPE));
        assertEquals("Annie|", row(ann, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME));
        assertEquals("http://ann.example|", row(ann, Website.CONTENT_ITEM_TYPE, Website.URL));
        assertEquals("1980-02-03|3|", row(ann, Event.CONTENT_ITEM_TYPE, Event.START_DATE, Event.TYPE));
    }

    /**
     * Takes the parameters of the component named "SyncManager" in the app's service
     * configuration. If several components match, the last one wins; if none match, the factory
     * gets null. a_MD5 chooses MD5 authentication.
     */
    private BSyncLauncher newLauncher(boolean a_MD5) {
        DeviceServiceParserConfig config = new DeviceServiceParserConfig();
        config.loadAndParse(mContext.getResources());
        ServiceParserConfig.TServiceParameters params = null;
        for (ServiceParserConfig.TServiceComponentClass component : config.getServiceComponents()) {
            if ("SyncManager".equals(component._name)) {
                params = component._parameters;
            }
        }
        return new BSyncLauncher(mContext, a_MD5, "backup", "en", 2, new BConnectorFactory(params), null, false, 60000);
    }

    /**
     * A fresh connector parameter for database 2 on each call, in the one-element array that
     * startSync pairs with the ids.
     */
    private Object[] params() {
        return new Object[] {BConnectorFactory.newConnectorParameter(2, mContext, null, false, null)};
    }

    /**
     * One session on database 2 in the given mode over "wifi"; it returns the launcher's result, 0
     * on success in these tests.
     */
    private int sync(BSyncLauncher a_Launcher, int a_Mode) {
        return a_Launcher.startSync(new int[] {2}, new int[] {a_Mode}, params(), null, false, false, false, true, true, false,
                "wifi", false, false);
    }

    /**
     * The first database of the last session; when only database 2 is synced, that is its entry.
     */
    private static TDataBaseParameters result(BSyncLauncher a_Launcher) {
        return a_Launcher.getSyncInfos().getLastSyncInfos().getDatabase(0);
    }

    /**
     * Inserts a raw contact with no account, then its structured name, and returns the id from the
     * inserted Uri's last segment (…/raw_contacts/1 gives 1).
     */
    private long addContact(String a_Name) {
        ContentValues values = new ContentValues();
        // SQLiteDatabase.insert with no columns and no null-column hack fails, so at least one
        // column must be given.
        values.putNull(RawContacts.ACCOUNT_TYPE);
        long id = Long.parseLong(mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
        insert(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, a_Name);
        return id;
    }

    /**
     * Arguments alternate column and value; an odd count makes the last read overrun the array.
     */
    private void insert(long a_RawContactId, String a_Kind, String... a_ColumnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, a_RawContactId);
        values.put(Data.MIMETYPE, a_Kind);
        for (int i = 0; i < a_ColumnsAndValues.length; i += 2) {
            values.put(a_ColumnsAndValues[i], a_ColumnsAndValues[i + 1]);
        }
        mContext.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /** @return the columns of the rows of a kind that other raw contacts than one hold, each followed by '|' */
    private String row(long a_OtherThan, String a_Kind, String... a_Columns) {
        Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, a_Columns, Data.RAW_CONTACT_ID + "<>? AND "
                + Data.MIMETYPE + "=?", new String[] {Long.toString(a_OtherThan), a_Kind}, null);
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < a_Columns.length; i++) {
                // A null column appends "null|", and rows of several raw contacts run together
                // with no further separator.
                text.append(cursor.getString(i)).append('|');
            }
        }
        cursor.close();
        return text.toString();
    }

    private void rename(long a_Id, String a_Name) {
        ContentValues values = new ContentValues();
        values.put(StructuredName.DISPLAY_NAME, a_Name);
        mContext.getContentResolver().update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=?", new String[] {Long.toString(a_Id)});
    }
}
