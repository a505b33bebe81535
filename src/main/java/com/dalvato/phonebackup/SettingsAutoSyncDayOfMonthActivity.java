package com.dalvato.phonebackup;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * The activity to select the day of the month for a monthly synchronization
 */
public class SettingsAutoSyncDayOfMonthActivity extends SettingsStandardActivity implements SeekBar.OnSeekBarChangeListener, DatePicker.OnDateChangedListener {
	
	
	private static final String TAG = "SettingsAutoSyncDayOfMonthActivity - ";
	
	/**
	 * The picker starts on 31 January 2010 so that its day field alone shows "31". That text
	 * identifies the day column among the picker's children, and January allows any day from 1 to
	 * 31.
	 */
	private final int DAY_FIELD = 31;
	private final int MONTH_FIELD = 0;
	private final int YEAR_FIELD = 2010;
	
	/**
	 * The seek bar used when the date picker layout is not used
	 */
	private SeekBar mSeekBar;
	
	/**
	 * Contains the selected day of month
	 */
	private TextView mSeekText;
	
	/**
	 * The date picker, reduced to its day field when possible
	 */
	private DatePicker mDatePicker;
	
	/**
	 * Explains how to change the day of month using the date picker
	 */
	private TextView mPickerText;
	
	/**
	 * Is the date picker layout used ?
	 */
	private boolean mPickerMode;
	
	/**
	 * The saved day of month
	 */
	private int mDayOfMonth;
	
	/**
	 * Called on activity creation
	 */
	@Override
	public void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");
		
		super.onCreate(a_SavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_autosync_dayofmonth_activity);

		// Gather saved preferences
		mDayOfMonth = PreferenceManagerSql.getInt(this,
												  PreferencesManager.PREFS_NAME,
												  "autonewsyncdayofmonth",
												  DateTools.getCurrentDayOfMonth());
		
		// For seek bar
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setMax(30); // max is [0-30] because the date picker works with [1-31] and the seek bar with [0-30]
		// A stored day from 1 to 31 maps to progress 0 to 30. For example, day 15 gives progress
		// 14. Without a stored day, today's day of month is used.
		mSeekBar.setProgress(mDayOfMonth - 1);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekText = (TextView) findViewById(R.id.seek_text);
		
		// Work out whether the picker or the seek bar will be displayed:
		// hide every picker field except the day one
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		mDatePicker.init(YEAR_FIELD,MONTH_FIELD, DAY_FIELD, this);
		mPickerText = (TextView) findViewById(R.id.picker_text);
		// This expects one child group per date field inside the picker's first LinearLayout. Any
		// column whose edit text does not read "31" is hidden.
		LinearLayout mainLayout = (LinearLayout)mDatePicker.getChildAt(0);
		if (mainLayout != null) {
			try {
				for (int i = 0; i < mainLayout.getChildCount(); i++) {
					ViewGroup subLayout = (ViewGroup)mainLayout.getChildAt(i);
					if (subLayout != null) {
						boolean fieldDay = false;
						for (int j = 0; j < subLayout.getChildCount(); j++) {
							if (subLayout.getChildAt(j) instanceof EditText) {
								EditText editField = (EditText)subLayout.getChildAt(j);
								String fieldStr = editField.getText().toString();
								if (fieldStr.equals(Integer.toString(DAY_FIELD))) {
									fieldDay = true;
									mPickerMode = true;
								}
							}
						}
						if (fieldDay == false) {
							subLayout.setVisibility(View.GONE);
						}
					}
				}
			}
			catch (ClassCastException e) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate ClassCastException "+e.getMessage());
			}
		}
		if (mPickerMode) {
			mSeekBar.setVisibility(View.GONE);
			mSeekText.setVisibility(View.GONE);
			// The month and year stay at January 2010, so any stored day from 1 to 31 is a valid
			// date.
			mDatePicker.updateDate(YEAR_FIELD,MONTH_FIELD, mDayOfMonth);
			mDatePicker.requestFocus(View.FOCUS_DOWN);
		}
		else {
			mDatePicker.setVisibility(View.GONE);
			mPickerText.setVisibility(View.GONE);
			updateDay();
		}
			
		setSaveCancelButtons();
	}
	
	/**
	 * Called when the seek bar selected day changed
	 */
	@Override
	public void onProgressChanged(SeekBar a_SeekBar, int a_Progress, boolean a_FromUser) {
		// In picker mode this does nothing, and the day is read from the picker on save.
		updateDay();
	}
	
	/**
	 * unused override
	 */
	@Override
	public void onStartTrackingTouch(SeekBar a_SeekBar) {
	}
	
	/**
	 * unused override
	 */
	@Override
	public void onStopTrackingTouch(SeekBar a_SeekBar) {
	}
	
	/**
	 * unused override
	 */
	@Override
	public void onDateChanged(DatePicker a_DatePicker, int a_Year, int a_MonthOfYear,
			int a_DayOfMonth) {
	}
	
	/**
	 * Called when the ok button is clicked
	 */
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClickSave");
		
		if (mPickerMode) {
			// Clearing focus lets a value typed into the picker's field be applied before
			// getDayOfMonth reads it.
			mDatePicker.clearFocus();
			mDayOfMonth	= mDatePicker.getDayOfMonth();
		}
		else {
			// Progress 0 to 30 maps back to day 1 to 31.
			mDayOfMonth	= mSeekBar.getProgress() + 1;
		}
		setSyncDayAndExit();
	}
	
	/**
	 * Updates the selected day when seek bar progress changed
	 */
	private void updateDay() {
		if (!mPickerMode) {
			mDayOfMonth	= mSeekBar.getProgress() + 1;
			String dayFormat	= getString(R.string.settings_dayofmonth_format);
			mSeekText.setText(String.format(dayFormat, mDayOfMonth));
		}
	}
	
	/**
	 * Save the current settings and exit
	 */
	private void setSyncDayAndExit() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"setSyncDayAndExit");
		
		PreferenceManagerSql.setInt(this,
									PreferencesManager.PREFS_NAME, 
									"autonewsyncdayofmonth", 
									mDayOfMonth);
		// The schedule is rebuilt only when mode 4, the monthly mode, is active. Other modes do
		// not use this day.
		if (SyncScheduleManager.getSyncMode(this) == 4) {
			SyncScheduleManager.resetSchedule(this, false);
		}
		
		setResult(RESULT_OK);
		finish();
	}

}
