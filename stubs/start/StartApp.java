package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.service.BackupService;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebackup.SplashScreen;
import com.orange.phonebackup.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.ContactsProvider;
import standin.SyncServerStandIn;

/**
 * Starts the app in Robolectric, its host, and follows a first-time user: the stand-in sync server
 * on the port servicefactory.xml names (with the user demo/demo), a phone with one contact, the
 * background service, the splash screen (which asks the stand-in's cloud-app check, /occ, before it
 * goes on), the welcome, the terms (accepted), the SIM import question (no), the settings check with
 * the account screen (login and password typed), the first backup and the main menu. Each screen's
 * class and visible texts are printed. Run: {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        SyncServerStandIn server = new SyncServerStandIn();
        server.addUser("demo", "demo");
        server.start(18383);
        System.out.println("Sync server stand-in on http://127.0.0.1:18383/sync, cloud-app check on /occ");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        ContactAccessFactory.create(RuntimeEnvironment.getApplication()).insertContact("Ann Lee", "+33611111111");
        // like the platform, starting an activity that no screen handles throws
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildService(BackupService.class).create();
        try {
            Activity splash = show(Robolectric.buildActivity(SplashScreen.class).setup().get());
            Activity welcome = show(next(splash));
            welcome.findViewById(R.id.button_activate).performClick();
            Activity terms = show(next(welcome));
            terms.findViewById(R.id.button_accept).performClick();
            Activity simImport = show(next(terms));
            simImport.findViewById(R.id.button_negative).performClick();
            reply(terms, simImport);
            Activity checker = show(next(terms));
            Activity account = show(next(checker));
            ((EditText) account.findViewById(R.id.account_login)).setText("demo");
            ((EditText) account.findViewById(R.id.account_password)).setText("demo");
            account.findViewById(R.id.button_positive).performClick();
            reply(checker, account);
            reply(terms, checker);
            Activity sync = next(terms);
            TextView button = sync.findViewById(R.id.stop_sync);
            for (int i = 0; i < 1000 && !sync.getString(R.string.button_done).contentEquals(button.getText()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            show(sync);
            System.out.println("   (the server holds " + server.getItems("demo", "contacts").size() + " contact(s) of demo)");
            button.performClick();
            reply(terms, sync);
            show(next(terms));
        } finally {
            server.stop();
        }
    }

    /** @return the screen the given one started, once it is started (the splash waits a few seconds) */
    private static Activity next(Activity a_From) throws Exception {
        for (int i = 0; i < 500 && shadowOf(a_From).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Intent intent = shadowOf(a_From).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static void reply(Activity a_To, Activity a_Child) {
        shadowOf(a_To).receiveResult(a_Child.getIntent(), shadowOf(a_Child).getResultCode(), shadowOf(a_Child).getResultIntent());
    }

    private static Activity show(Activity a_Screen) {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + a_Screen.getClass().getSimpleName());
        print(a_Screen.getWindow().getDecorView());
        return a_Screen;
    }

    private static void print(View a_View) {
        if (a_View instanceof ListView) {
            shadowOf((ListView) a_View).populateItems();
        }
        if (a_View instanceof TextView && a_View.isShown() && ((TextView) a_View).getText().length() > 0) {
            System.out.println("   " + ((TextView) a_View).getText());
        }
        if (a_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
                print(((ViewGroup) a_View).getChildAt(i));
            }
        }
    }
}
