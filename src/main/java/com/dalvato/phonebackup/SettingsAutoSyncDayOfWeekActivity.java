package com.dalvato.phonebackup;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RadioGroup;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;

/**
 * The activity to select the day of the week for a weekly synchronization
 */
public class SettingsAutoSyncDayOfWeekActivity extends SettingsStandardActivity {

	private static final String TAG = "SettingsAutoSyncDayOfWeekActivity - ";

	/**
	 * The day buttons, at the index of their day in Calendar numbering (SUNDAY = 1 to SATURDAY = 7)
	 */
	private static final int[] DAY_BUTTONS = {0,
			R.id.buttondaysunday,
			R.id.buttondaymonday,
			R.id.buttondaytuesday,
			R.id.buttondaywednesday,
			R.id.buttondaythursday,
			R.id.buttondayfriday,
			R.id.buttondaysaturday};

	/**
	 * The group of day buttons
	 */
	private RadioGroup mRadioGroup;

	/**
	 * Called on activity creation
	 */
	@Override
	public void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");

		super.onCreate(a_SavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_autosync_dayofweek_activity);

		// Gather saved preferences, today by default
		int dayOfWeek = PreferenceManagerSql.getInt(this,
													PreferencesManager.PREFS_NAME,
													"autonewsyncdayofweek",
													DateTools.getCurrentDayOfWeek());

		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		if (dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY) {
			mRadioGroup.check(DAY_BUTTONS[dayOfWeek]);
		}

		setSaveCancelButtons();
	}

	/**
	 * Called when the ok button is clicked
	 */
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClickSave");

		int checked = mRadioGroup.getCheckedRadioButtonId();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			if (DAY_BUTTONS[day] == checked) {
				setSyncDayAndExit(day);
				return;
			}
		}
		// No day chosen: nothing to store
		onClickCancel();
	}

	/**
	 * Save the day and exit
	 * @param a_DayOfWeek the day, in Calendar numbering
	 */
	private void setSyncDayAndExit(int a_DayOfWeek) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"setSyncDayAndExit " + a_DayOfWeek);

		PreferenceManagerSql.setInt(this,
									PreferencesManager.PREFS_NAME,
									"autonewsyncdayofweek",
									a_DayOfWeek);
		// The schedule is rebuilt only when mode 3, the weekly mode, is active. Other modes do
		// not use this day.
		if (SyncScheduleManager.getSyncMode(this) == 3) {
			SyncScheduleManager.resetSchedule(this, false);
		}

		setResult(RESULT_OK);
		finish();
	}
}
