/*
 * Robolectric tests of the SIM contact import screen. setUp registers two in-process providers,
 * one for SIM records and one for phone contacts. The first test fills the SIM provider and builds
 * the screen. It then runs the background service by hand from the intent the screen started, and
 * polls the main looper until the step text shows the done count. Last, it checks the contacts
 * written and the screen's close. The second test stops an import through the confirmation popup
 * and checks the cancel result and the close broadcast.
 */
package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sim.SimContactImport;
import com.dalvato.service.sim.SimManager;
import com.orange.phonebackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import standin.ContactsProvider;
import standin.SimCardProvider;

@RunWith(RobolectricTestRunner.class)
public class SimImportTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both providers must be registered before any screen or service resolves their
        // authorities, or resolver calls would find no provider.
        Robolectric.setupContentProvider(SimCardProvider.class, SimCardProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    }

    @Test
    public void simContactsAreImportedAndTheScreenShowsTheCount() throws Exception {
        String[] names = {"Ann", "Bob", "Cid"};
        for (int i = 0; i < names.length; i++) {
            ContentValues record = new ContentValues();
            record.put("tag", names[i]);
            // Numbers run from 0600000000 to 0600000002, so the contact with the highest _id
            // should hold 0600000002.
            record.put("number", "060000000" + i);
            mApp.getContentResolver().insert(SimContactImport.SIM_URI, record);
        }
        SimImportActivity screen = Robolectric.buildActivity(SimImportActivity.class).setup().get();
        // Robolectric only records the service start the screen asks for, so the service is built
        // here and given that intent by hand.
        Intent start = shadowOf(mApp).getNextStartedService();
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, start).create().startCommand(0, 1);

        TextView step = screen.findViewById(R.id.import_step);
        // The expected text is sim_import_done formatted with 3, one for each inserted record.
        String done = String.format(screen.getString(R.string.sim_import_done), 3);
        // The import posts its progress from off the main thread. The loop polls up to 250 times
        // with a 20 ms sleep, about 5 s in all, and idles the main looper each round so posted
        // updates reach the TextView.
        for (int i = 0; i < 250 && !done.contentEquals(step.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, step.getText().toString());

        // Selects phone-number rows only, ordered by _id, so moveToLast lands on the last record
        // imported.
        Cursor contacts = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"}, "mimetype=?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "_id");
        assertEquals(3, contacts.getCount());
        contacts.moveToLast();
        assertEquals("0600000002", contacts.getString(0));
        contacts.close();

        // Once the import is done, the same button closes the screen with RESULT_OK, where the
        // stop test gets a popup instead.
        screen.findViewById(R.id.button_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // Destroys the service so it does not run on after the test.
        service.destroy();
    }

    @Test
    public void stopDuringTheImportAsksForConfirmationThenClosesIt() {
        // The service the screen starts is never built in this test, so the import has not ended
        // when next is clicked.
        SimImportActivity screen = Robolectric.buildActivity(SimImportActivity.class).setup().get();
        screen.findViewById(R.id.button_next).performClick();
        ShadowActivity.IntentForResult popup = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(screen.getString(R.string.popup_stop_sim_import), popup.intent.getStringExtra(PopupActivity.INTENT_TEXT_STR));
        assertTrue(!screen.isFinishing());

        // Confirming the popup makes the screen finish with RESULT_CANCELED. ACTION_IMPORT_CLOSE
        // is then the first broadcast recorded in this test.
        shadowOf(screen).receiveResult(popup.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals(SimManager.ACTION_IMPORT_CLOSE, shadowOf(mApp).getBroadcastIntents().get(0).getAction());
    }
}
