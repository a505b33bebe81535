/*
 * Registers test contact and SMS providers and checks two observers. The contact observer counts
 * edits and, in backup mode 5 but not 2, sets the popupAfterNChanges flag, which the main screen
 * turns into a popup. The events manager turns inbox and sent SMS into events linked to the
 * contact whose number matches. tearDown unsets both observers and idles the main looper, so no
 * observer outlives a test.
 */
package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebackup.PhoneBackupActivity;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.event.TEvent;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.SmsTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;
import standin.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class ChangeObserversTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ContactAccess mContacts;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        mContacts = ContactAccessFactory.create(mApp);
    }

    @After
    public void tearDown() {
        SyncContactObserver.unsetObserver(mApp);
        SyncEventsManager.unsetObserver(mApp);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean popupRaised() {
        // Runs queued main looper work first, so pending observer callbacks are handled before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        return PreferenceManagerSql.getBoolean(mApp, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);
    }

    @Test
    public void nContactEditsRaiseThePopupOnlyInAfterNChangesMode() {
        new AppConfig(mApp.getResources());
        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 2);
        SyncContactObserver.setObserver(mApp, true);
        // In backup mode 2, AFTER_N_CHANGES inserts leave the flag unset.
        for (int i = 0; i < AppConfig.AFTER_N_CHANGES; i++) {
            mContacts.insertContact("Ann " + i, "0600000001");
        }
        assertFalse(popupRaised());

        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 5);
        // The observer is set again after the mode change.
        SyncContactObserver.setObserver(mApp, true);
        // Starting at 1 gives AFTER_N_CHANGES - 1 inserts, one short of the threshold; the single
        // insert after the check reaches it.
        for (int i = 1; i < AppConfig.AFTER_N_CHANGES; i++) {
            mContacts.insertContact("Bob " + i, "0600000002");
        }
        assertFalse(popupRaised());
        mContacts.insertContact("Cid", "0600000003");
        assertTrue(popupRaised());

        // The main screen then offers a backup
        PhoneBackupActivity main = Robolectric.buildActivity(PhoneBackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen's first started activity is the popup, whose text quotes the change
        // count.
        String text = shadowOf(main).getNextStartedActivity().getStringExtra(PopupActivity.INTENT_TEXT_STR);
        assertTrue(text, text.contains(" " + AppConfig.AFTER_N_CHANGES + " changes"));
    }

    @Test
    public void inboxAndSentSmsBecomeEventsOfTheirContacts() throws Exception {
        // Numbers are stored in formatted or national form, while the SMS addresses differ in
        // spacing, so matching must see past formatting.
        long ann = mContacts.insertContact("Ann", "+33 6 00 00 00 01");
        long bob = mContacts.insertContact("Bob", "0700000002");
        sms(SmsTools.SMS_INBOX_URI, "+33600000001", 1000, "Hello");
        sms(SmsTools.SMS_SENT_URI, "0700000002", 2000, "Bye");

        SyncEventsManager.setObserver(mApp);
        Cursor events = null;
        // Polls up to 250 times 20 ms apart, about five seconds, closing each cursor before the
        // next query. Ordering by begin puts the inbox message (date 1000) first, with status 1,
        // before the sent one (date 2000), with status 2.
        for (int i = 0; i < 250 && (events == null || events.getCount() < 2); i++) {
            if (events != null) {
                events.close();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            events = mApp.getContentResolver().query(TEvent.CONTENT_URI, new String[] {"msisdn", "contact_id", "status", "data", "ex_id"}, null, null, "begin");
        }
        assertEquals(2, events.getCount());
        events.moveToFirst();
        assertEquals("+33600000001", events.getString(0));
        assertEquals(ann, events.getLong(1));
        assertEquals(1, events.getInt(2));
        assertEquals("Hello", events.getString(3));
        events.moveToNext();
        assertEquals(bob, events.getLong(1));
        assertEquals(2, events.getInt(2));
        assertEquals("Bye", events.getString(3));
        events.close();
    }

    private void sms(android.net.Uri a_Box, String a_Address, long a_Date, String a_Body) {
        // Inserts into the given box only the address, date and body columns.
        ContentValues values = new ContentValues();
        values.put("address", a_Address);
        values.put("date", a_Date);
        values.put("body", a_Body);
        mApp.getContentResolver().insert(a_Box, values);
    }
}
