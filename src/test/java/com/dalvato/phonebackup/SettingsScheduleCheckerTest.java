/*
 * Robolectric tests of the schedule and settings-check screens. Each test builds an activity,
 * clicks its buttons, and then reads back one or more of these: the stored preferences, the
 * activity result, the broadcasts the application sent, or the next activity started for a result.
 * The helper rescheduled only looks at the broadcasts the shadow application has recorded, so it
 * sees every schedule broadcast sent earlier in the same test.
 */
package com.dalvato.phonebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;
import com.orange.phonebackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsScheduleCheckerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Returns true if any broadcast recorded so far carries
     * SyncScheduleManager.ACTION_SET_SCHEDULE. Recorded broadcasts only pile up during a test, so
     * once this is true it stays true.
     */
    private boolean rescheduled() {
        for (Intent broadcast : shadowOf(mApp).getBroadcastIntents()) {
            if (SyncScheduleManager.ACTION_SET_SCHEDULE.equals(broadcast.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void weeklyDayIsStoredInCalendarNumberingAndReschedulesOnlyInWeeklyMode() {
        // backupmode is stored before the screen saves, so the save reads 4 here.
        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 4);
        SettingsAutoSyncDayOfWeekActivity week = Robolectric.buildActivity(SettingsAutoSyncDayOfWeekActivity.class).setup().get();
        week.findViewById(R.id.buttondayfriday).performClick();
        week.findViewById(R.id.button_positive).performClick();
        // The stored value is the Calendar constant for Friday, not the button's position in the
        // row of days.
        assertEquals(Calendar.FRIDAY, PreferenceManagerSql.getInt(mApp, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(week).getResultCode());
        // With backupmode 4 the save stores the day and sets RESULT_OK but sends no schedule
        // broadcast.
        assertFalse(rescheduled());

        // A second round in the same test. The first round recorded no schedule broadcast, so a
        // true result below can only come from this save with backupmode 3.
        PreferenceManagerSql.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 3);
        week = Robolectric.buildActivity(SettingsAutoSyncDayOfWeekActivity.class).setup().get();
        week.findViewById(R.id.buttondaysunday).performClick();
        week.findViewById(R.id.button_positive).performClick();
        assertEquals(Calendar.SUNDAY, PreferenceManagerSql.getInt(mApp, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0));
        assertTrue(rescheduled());
    }

    @Test
    public void weeklyModeNamesTodayWhenNoDayIsStored() {
        SettingsModeActivity mode = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
        // Today's weekday in English, for example "Friday". Nothing in this test stores
        // autonewsyncdayofweek, and the check needs the screen's text to use English day names.
        String today = new java.text.SimpleDateFormat("EEEE", java.util.Locale.ENGLISH).format(new java.util.Date());
        assertTrue(((android.widget.TextView) mode.findViewById(R.id.textmodeweekly)).getText().toString().contains(today));
    }

    @Test
    public void theDailyModeAsksWhichDataTheScheduleBacksUp() {
        // An AppConfig is built from the app's resources before the screen, and the object itself
        // is not kept.
        new AppConfig(mApp.getResources());
        SettingsModeActivity mode = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
        mode.findViewById(R.id.buttonmodedaily).performClick();
        // The databases screen is built from the very intent the daily button started for a
        // result, so it gets that intent's extras.
        DbSelectionActivity databases = Robolectric.buildActivity(DbSelectionActivity.class,
                shadowOf(mode).getNextStartedActivityForResult().intent).setup().get();
        ListView list = databases.findViewById(R.id.database_selection_list);
        // populateItems lays out the rows so getChildAt returns a view; without it the list has no
        // child to click.
        shadowOf(list).populateItems();
        // Clicks the second row (position 1) before saving.
        list.performItemClick(list.getChildAt(1), 1, 1);
        databases.findViewById(R.id.button_positive).performClick();
        // After the click and save, the first entry of the auto-sync selection must equal {2, 64}.
        assertArrayEquals(new int[] {2, 64}, SyncScheduleManager.getDbIdsAndSyncModesForAutoSync(mApp)[0]);
    }

    @Test
    public void checkerSendsAnEmptyLoginToTheAccountSettingsAndPassesAFilledAccount() {
        // No account is saved before this point, so the checker starts the account screen for a
        // result as soon as it is set up.
        SettingsCheckerActivity checker = Robolectric.buildActivity(SettingsCheckerActivity.class).setup().get();
        ShadowActivity.IntentForResult account = shadowOf(checker).getNextStartedActivityForResult();
        assertEquals(SettingsAccountActivity.class.getName(), account.intent.getComponent().getClassName());
        // Reading with default 0 means a missing extra also fails the check for 1.
        assertEquals(1, account.intent.getIntExtra(SettingsAccountActivity.INTENT_EMPTY_FIELD, 0));
        assertFalse(checker.isFinishing());

        // A filled account is saved before the result comes back, so the checker's result handling
        // finds it.
        new TVoxSyncAccount("user", "secret", null, null, null, null, null, false, true, false).create(mApp);
        // Replies RESULT_OK as if the account screen had closed; the checker then sets RESULT_OK
        // itself and finishes.
        shadowOf(checker).receiveResult(account.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
        assertTrue(checker.isFinishing());
    }
}
