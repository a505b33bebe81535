/*
 * Robolectric tests that drive one screen each and check what it starts, shows, stores or returns.
 * Every test builds its activity with Robolectric.buildActivity(...).setup() and clicks views
 * found by id. It then reads the outcome from shadows (started intents, result code, the web
 * view's loaded data) or from the preference stores. Only the splash test starts a
 * SyncServerStandIn, and it points the OCC URL preference at it before the splash is built.
 */
package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;
import com.orange.phonebackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.SyncServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void splashStartsTheServiceAndSendsAFirstLaunchToWelcome() throws Exception {
        SyncServerStandIn server = new SyncServerStandIn();
        server.start(0);
        PreferencesManager.setString(RuntimeEnvironment.getApplication(), PreferencesManager.PREFS_NAME,
                PreferencesManager.PREFS_SYNC_OCC_URL, "http://127.0.0.1:" + server.getPort() + "/occ");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The started service intent is resolved through the package manager instead of reading
        // its component, so the check holds whether the intent names the class or only matches it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackupService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0).serviceInfo.name);
        // Polls for at most 300 rounds of 20 ms, about 6 seconds, until the splash starts an
        // activity. Each round idles the main looper so posted callbacks run, and the sleep gives
        // other threads time to answer.
        for (int i = 0; i < 300 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // getNextStartedActivity consumes the intent that peek only looked at. If the loop timed
        // out it returns null, and the test fails here with a NullPointerException.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }

    @Test
    public void popupShowsItsTextAndAnswersWithTheButtonCodes() {
        // The text travels as a literal string, while the title and buttons travel as resource
        // ids. Only the negative button gets an explicit result code, 7, which is the value the
        // test expects back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class)
                .putExtra(PopupActivity.INTENT_TITLE, R.string.popup_error_title)
                .putExtra(PopupActivity.INTENT_TEXT_STR, "Network down")
                .putExtra(PopupActivity.INTENT_BUTTON_POSITIVE, R.string.button_yes)
                .putExtra(PopupActivity.INTENT_BUTTON_NEGATIVE, R.string.button_no)
                .putExtra(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, 7);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        assertEquals("Network down", ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());
        popup.findViewById(R.id.button_negative).performClick();
        // One click on the negative button must both set result code 7 and finish the popup.
        assertEquals(7, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void dontRemindOnTheDiscoverPromptIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        // With DISCOVER_SERVICE set, the splash starts the discover prompt during setup. That
        // started intent is reused to build the DiscoverActivity.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra(SplashScreen.DISCOVER_SERVICE, true))
                .setup().get();
        Intent prompt = shadowOf(splash).getNextStartedActivity();
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, prompt).setup().get();
        discover.findViewById(R.id.button_dont_remind).performClick();
        // Robolectric does not route results between activities, so the prompt's result code is
        // handed back to the splash by hand.
        shadowOf(splash).receiveResult(prompt, shadowOf(discover).getResultCode(), null);
        // The default is true, so this passes only if "neverlaunched" was explicitly written as
        // false.
        assertFalse(PreferenceManagerSql.getBoolean(context, PreferencesManager.PREFS_NAME, "neverlaunched", true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void occInfoOffersTheInstallPageWhenTheCloudAppIsMissing() {
        OccInfoActivity occ = Robolectric.buildActivity(OccInfoActivity.class).setup().get();
        // No cloud app is installed in the test environment, so the continue button must stay
        // hidden and only the install button is offered.
        assertEquals(View.GONE, occ.findViewById(R.id.occ_info_continue_button).getVisibility());
        occ.findViewById(R.id.occ_info_install_button).performClick();
        Intent started = shadowOf(occ).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Only the store page path "details?id=" is checked, not which package it names.
        assertTrue(started.getData().toString().contains("details?id="));
        assertTrue(occ.isFinishing());
    }

    @Test
    public void roamingSettingIsSavedOnlyBySave() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<SettingsRoamingActivity> controller = Robolectric.buildActivity(SettingsRoamingActivity.class).setup();
        SettingsRoamingActivity roaming = controller.get();
        // The first instance toggles and then cancels, so "roaming" must still read its default,
        // false. The second instance starts from that stored value, toggles and saves, which turns
        // the setting true and returns RESULT_OK.
        roaming.findViewById(R.id.toggle_layout).performClick();
        roaming.findViewById(R.id.button_negative).performClick();
        assertFalse(PreferenceManagerSql.getBoolean(context, PreferencesManager.PREFS_NAME, "roaming", false));

        roaming = Robolectric.buildActivity(SettingsRoamingActivity.class).setup().get();
        roaming.findViewById(R.id.toggle_layout).performClick();
        roaming.findViewById(R.id.button_positive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(roaming).getResultCode());
        assertTrue(PreferenceManagerSql.getBoolean(context, PreferencesManager.PREFS_NAME, "roaming", false));
    }

    @Test
    public void legalNoticeIsLoadedIntoTheWebView() {
        AboutNoticeActivity notice = Robolectric.buildActivity(AboutNoticeActivity.class).setup().get();
        // Idling runs the work posted during setup, so the web view has received its HTML before
        // the shadow's last loadDataWithBaseURL call is read.
        ShadowLooper.idleMainLooper();
        WebView webView = notice.findViewById(R.id.legal_notice_webview);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<html"));
    }
}
