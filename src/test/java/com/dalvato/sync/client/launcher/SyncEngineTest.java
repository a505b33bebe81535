package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;
import standin.SyncServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SyncServerStandIn mServer = new SyncServerStandIn();
    private BSyncLauncher mLauncher;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        mServer.addUser("anna", "secret");
        mServer.start(0);
        TVoxSyncAccount account = new TVoxSyncAccount("anna", "secret", "http://127.0.0.1:" + mServer.getPort() + "/sync", null,
                null, null, "contacts", false, true, false);
        account.create(mContext);
        mLauncher = newLauncher(false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private BSyncLauncher newLauncher(boolean a_MD5) {
        DeviceServiceParserConfig config = new DeviceServiceParserConfig();
        config.loadAndParse(mContext.getResources());
        ServiceParserConfig.TServiceParameters params = null;
        for (ServiceParserConfig.TServiceComponentClass component : config.getServiceComponents()) {
            if ("SyncManager".equals(component._name)) {
                params = component._parameters;
            }
        }
        IConnectorFactory factory = new BConnectorFactory(params);
        return new BSyncLauncher(mContext, a_MD5, "backup", "en", 2, factory, null, false, 60000);
    }

    private long addContact(String a_Name, String a_Phone) {
        ContentValues values = new ContentValues();
        values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        long id = Long.parseLong(mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, a_Name);
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, a_Phone);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        return id;
    }

    private int sync(int a_Mode) {
        return mLauncher.startSync(new int[] {2}, new int[] {a_Mode}, new Object[] {BConnectorFactory.newConnectorParameter(2,
                mContext, null, false, null)}, null, false, false, false, true, true, false, "wifi", false, false);
    }

    @Test
    public void secondSessionSendsOnlyTheChanges() {
        addContact("Ann Lee", "+33611111111");
        addContact("Bob Ray", "+33622222222");
        assertEquals(0, sync(202));
        assertEquals(2, mServer.getItems("anna", "contacts").size());
        TDataBaseParameters db = mLauncher.getSyncInfos().getLastSyncInfos().getDatabase(0);
        assertEquals(2, db.ResultsValues[0][0]);
        addContact("Cid Moe", "+33633333333");
        assertEquals(0, sync(202));
        db = mLauncher.getSyncInfos().getLastSyncInfos().getDatabase(0);
        assertEquals(1, db.ResultsValues[1][0]);
        assertEquals(3, mServer.getItems("anna", "contacts").size());
    }
}
