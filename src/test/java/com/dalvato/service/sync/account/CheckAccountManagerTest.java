/*
 * Tests how device accounts become saved sync accounts. Creating BackupService saves the accounts
 * AccountManager holds, flags the excluded type and notifies SyncAccount.CONTENT_URI. Each
 * ACTION_CHECK_SYNC_DBS broadcast then reconciles the saved list with AccountManager and posts a
 * notification. A second test opens the status screen and expects the excluded source to be listed
 * as not backed up.
 */
package com.dalvato.service.sync.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.ContentObserver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.SyncAccountStatusWizard;
import com.dalvato.phonebackup.SyncJobsTest;
import com.orange.phonebackup.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CheckAccountManagerTest {

    /** The type res/xml/excluded_account.xml excludes, whatever the name */
    private static final String EXCLUDED_TYPE = "com.dalvato.phonebackup.excluded";
    /**
     * The ordinary type: its accounts must appear in the not-excluded selection.
     */
    private static final String MAIL_TYPE = "org.example.contacts";

    @After
    public void tearDown() {
        // Lets threads the service started finish, so their work cannot spill into the next test.
        SyncJobsTest.waitForAppThreads();
    }

    @Test
    public void theServiceSavesTheDeviceAccountsAndDeletesTheRemovedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both types have a contacts sync adapter that uploads, so neither is read-only
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, MAIL_TYPE, true, true),
                new SyncAdapterType(ContactsContract.AUTHORITY, EXCLUDED_TYPE, true, true)});
        AccountManager accountManager = AccountManager.get(app);
        Account mail = new Account("ann@example.invalid", MAIL_TYPE);
        shadowOf(accountManager).addAccount(mail);
        shadowOf(accountManager).addAccount(new Account("bob", EXCLUDED_TYPE));
        // A one-element array, so the anonymous observer can count calls even though it may only
        // capture effectively final locals.
        final int[] changes = {0};
        // With a null Handler, onChange is called directly on the notifying thread instead of
        // being posted.
        app.getContentResolver().registerContentObserver(SyncAccount.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean a_SelfChange) {
                changes[0]++;
            }
        });

        // Creating the service is what saves the accounts; the assertions read the result right
        // after create().
        Robolectric.buildService(BackupService.class).create();

        List<ContactAccount> saved = SyncAccountTool.getSavedAccount(app);
        assertEquals(2, saved.size());
        assertTrue(changes[0] > 0);
        for (ContactAccount account : saved) {
            // The excluded flag is true exactly for bob's type, even though that type also has an
            // uploading sync adapter.
            assertEquals(EXCLUDED_TYPE.equals(account.type), account.excluded);
        }
        // Names appear quoted inside the SQL fragment, so the checks include the quotes; the
        // selection is also the failure message.
        String selection = SyncAccountTool.getNotExcludedAccountQueryString(app, saved, false);
        assertTrue(selection, selection.contains("'ann@example.invalid'"));
        assertFalse(selection, selection.contains("'bob'"));

        // The next check finds the account gone: its row is deleted and the user told
        accountManager.removeAccountExplicitly(mail);
        // Idling the main looper delivers the broadcast, but the saved rows may change later. The
        // loop polls every 50 ms for at most 100 rounds, about 5 seconds, and stops once the count
        // leaves 2.
        app.sendBroadcast(new Intent(CheckAccountManager.ACTION_CHECK_SYNC_DBS));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && saved.size() == 2; i++) {
            Thread.sleep(50);
            saved = SyncAccountTool.getSavedAccount(app);
        }
        assertEquals(1, saved.size());
        assertEquals("bob", saved.get(0).name);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is up, for the removed account.
        assertEquals(1, shadowOf(notifications).size());

        // A new source without a label from the platform is named by its type
        shadowOf(accountManager).addAccount(new Account("cid@example.invalid", MAIL_TYPE));
        // Same delivery and polling, this time waiting for the count to leave 1 once cid is added.
        app.sendBroadcast(new Intent(CheckAccountManager.ACTION_CHECK_SYNC_DBS));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && saved.size() == 1; i++) {
            Thread.sleep(50);
            saved = SyncAccountTool.getSavedAccount(app);
        }
        // The first notification listed must carry MAIL_TYPE in its text, since the platform gives
        // the type no label.
        String text = shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(MAIL_TYPE));
    }

    @Test
    public void theStatusScreenListsTheSourcesThatAreNotBackedUp() {
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, EXCLUDED_TYPE, true, true)});
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bob", EXCLUDED_TYPE));
        Robolectric.buildService(BackupService.class).create();

        SyncAccountStatusWizard status = Robolectric.buildActivity(SyncAccountStatusWizard.class,
                new Intent(CheckAccountManager.ACTION_VIEW_SYNC_DB)).setup().get();
        TextView notSynced = status.findViewById(R.id.status_not_synced_dbs);
        // The list fills in later, so the test waits for the view to become visible before reading
        // it.
        SyncJobsTest.waitFor(() -> notSynced.getVisibility() == View.VISIBLE);
        // A not-synced source is written after a dash and named by its type here.
        assertTrue(notSynced.getText().toString(), notSynced.getText().toString().startsWith("-" + EXCLUDED_TYPE));
        assertEquals(View.VISIBLE, status.findViewById(R.id.status_not_synced_dbs_title).getVisibility());
        // With no synced source, only the not-synced title shows.
        assertEquals(View.GONE, status.findViewById(R.id.status_synced_dbs_title).getVisibility());
    }
}
