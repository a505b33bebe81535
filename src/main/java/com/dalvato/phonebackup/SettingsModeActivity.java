/*
 * Lets the user pick one of five backup modes, coded 1 manual, 2 daily, 3 weekly, 4 monthly and 5
 * at changes, and opens detail screens (reminder, weekday, day of month, database choice) for the
 * chosen one. onCreate loads the stored mode or the saved instance state, wires every button and
 * icon to this class, then reorders the rows from a resource array. Checking a button unchecks the
 * others by hand and launches its detail screen. Results come back through onActivityResult, which
 * often chains into selectDbs. Saving stores the mode only after SettingsCheckerActivity returns
 * OK, except for manual mode, which is stored at once.
 */
package com.dalvato.phonebackup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * Settings: backup mode selection
 * 
 */
public class SettingsModeActivity extends SettingsStandardActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

	/**
	 * API level 17 (Android 4.2); onCreate compares Build.VERSION.SDK_INT against it.
	 */
	public static final int JELLY_BEAN_MR1 = 17;
	
	private static final String TAG = "SettingsModeActivity - ";

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell which detail
	 * screen returned.
	 */
	protected static final int REQUEST_CODE_REMINDER = 1;
	protected static final int REQUEST_CODE_CHECK_ACCOUNT = 2;
	protected static final int REQUEST_CODE_DAY_OF_WEEK = 3;
	protected static final int REQUEST_CODE_DAY_OF_MONTH = 4;
	protected static final int REQUEST_CODE_SELECT_DBS = 5;

	/**
	 * The reminder, daily, weekly and monthly icons are enabled only while their own mode is
	 * checked; onCheckedChanged and unsetOthers keep them in step with the buttons.
	 */
	protected ImageView mReminder;
	private ImageView mDaily;
	private ImageView mWeekly;
	private ImageView mMonthly;

	private RadioButton mButtonManual;
	private RadioButton mButtonDaily;
	private RadioButton mButtonWeekly;
	private RadioButton mButtonMonthly;
	private RadioButton mButtonAtChanges;

	private TextView mTextWeekly;
	private TextView mTextMonthly;

	/**
	 * True only between a fresh onCreate and the first onCheckedChanged call, so that checking the
	 * stored mode at startup just updates the icons and opens no detail screen.
	 */
	private boolean mSkeepFirst;

	/**
	 * Set when a detail screen is launched and cleared in onActivityResult, so repeated taps on an
	 * icon open only one screen.
	 */
	protected boolean msubActivityStarted = false;

	/**
	 * Mode code as returned by getCheckedMode and stored under "backupmode"; a value outside 1..5
	 * makes onCreate fall back to the at-changes button.
	 */
	private int mBackupMode;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String BACKUP_MODE = "backupMode";
	private static final String DAILY_IS_CHECKED = "dailyIsChecked";
	private static final String WEEKLY_IS_CHECKED = "weeklyIsChecked";
	private static final String MONTHLY_IS_CHECKED = "monthlyIsChecked";
	private static final String MANUAL_IS_CHECKED = "ManualIsChecked";
	private static final String AT_CHANGES_IS_CHECKED = "AtChangesIsChecked";
	
	
	@Override
    public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}
		// order of the menu items
		int[] configuration = getResources().getIntArray(R.array.scheduledSyncMenuOrder);
        super.onCreate(icicle);
        
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_mode_activity);
        
		// store current backup mode
		mBackupMode = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, "backupmode", 1);

		// sync product: use sync wording
		if (!SyncManager.syncBackupProduct(this)) {
			// change header name
			TextView header = (TextView)findViewById(R.id.screen_header);
			header.setText(R.string.settings_mode_sync_header);
			TextView modeTitle = (TextView)findViewById(R.id.mode_title);
			modeTitle.setText(R.string.settings_mode_sync);
			TextView modeText = (TextView)findViewById(R.id.mode_text);
			modeText.setText(R.string.settings_choose_sync_mode);
		}

        mReminder = (ImageView) this.findViewById(R.id.reminder);
        mReminder.setOnClickListener(this);
        mReminder.setOnTouchListener(this);

		mDaily = (ImageView) this.findViewById(R.id.daily);
		mDaily.setOnClickListener(this);
		mDaily.setOnTouchListener(this);

		mWeekly = (ImageView) this.findViewById(R.id.weekly);
		mWeekly.setOnClickListener(this);
		mWeekly.setOnTouchListener(this);

		mMonthly = (ImageView) this.findViewById(R.id.monthly);
		mMonthly.setOnClickListener(this);
		mMonthly.setOnTouchListener(this);

        mButtonManual = (RadioButton)findViewById(R.id.buttonmodemanual);
        mButtonDaily = (RadioButton)findViewById(R.id.buttonmodedaily);
        mButtonWeekly = (RadioButton)findViewById(R.id.buttonmodeweekly);
        mButtonMonthly = (RadioButton)findViewById(R.id.buttonmodemonthly);
        mButtonAtChanges = (RadioButton)findViewById(R.id.buttonmodeatchanges);

        boolean stateRestored = false;
		mSkeepFirst = true;
        // Restored state overrides both the stored mode and the check marks. The listeners are
        // attached only after this block, so these setChecked calls fire no callbacks, and
        // mSkeepFirst is cleared because no startup check follows.
        if (icicle != null) {
        	mBackupMode = icicle.getInt(BACKUP_MODE, mBackupMode);
        	mButtonAtChanges.setChecked(icicle.getBoolean(AT_CHANGES_IS_CHECKED));
        	mButtonManual.setChecked(icicle.getBoolean(MANUAL_IS_CHECKED));

        	mButtonDaily.setChecked(icicle.getBoolean(DAILY_IS_CHECKED));

        	mButtonWeekly.setChecked(icicle.getBoolean(WEEKLY_IS_CHECKED));
        	mButtonMonthly.setChecked(icicle.getBoolean(MONTHLY_IS_CHECKED));

    		mReminder.setEnabled(icicle.getBoolean(MANUAL_IS_CHECKED));
    		mDaily.setEnabled(icicle.getBoolean(DAILY_IS_CHECKED));
    		mWeekly.setEnabled(icicle.getBoolean(WEEKLY_IS_CHECKED));
    		mMonthly.setEnabled(icicle.getBoolean(MONTHLY_IS_CHECKED));

            stateRestored = true;
            mSkeepFirst = false;
        }
		// hide the daily DB selection icon when there is nothing to select
        int[] databasesIds = getResources().getIntArray(R.array.databasesForAutoSync);
		// The daily icon only leads to database selection, and selectDbs applies the same flag and
		// two-id requirement.
		if(!AppConfig.SELECT_DBS_FOR_AUTO_SYNC || databasesIds == null || databasesIds.length < 2) {
        	mDaily.setVisibility(View.GONE);        	
		}
        mButtonManual.setOnCheckedChangeListener(this);
        mButtonDaily.setOnCheckedChangeListener(this);
        mButtonWeekly.setOnCheckedChangeListener(this);
        mButtonMonthly.setOnCheckedChangeListener(this);
		mButtonAtChanges.setOnCheckedChangeListener(this);
        
        mTextWeekly = (TextView)findViewById(R.id.textmodeweekly);
        mTextMonthly = (TextView)findViewById(R.id.textmodemonthly);
    	RadioButton atChanges = (RadioButton)findViewById(R.id.buttonmodeatchanges);
    	
        updateSubTexts();
    	String atChangesString = getAtChangesString(this);
    	// Null means AppConfig.AFTER_N_CHANGES is below 1, so the at-changes option is not offered
    	// at all.
    	if (atChangesString == null) {
    		atChanges.setVisibility(View.GONE);
    	} else {
    		atChanges.setText(atChangesString);    		
    	}
    	// Without restored state only the reminder icon is set here; the other icons get their
    	// state from the first onCheckedChanged call.
    	if (!stateRestored)
    		mReminder.setEnabled(mBackupMode == 1);

    	// defaults to the "at changes" button for unknown modes
    	RadioButton checkedButton = atChanges;
		// Focus goes to the mode's icon where it has one, otherwise to its radio button.
		switch (mBackupMode) {
			case 1:
				mReminder.requestFocus();
				checkedButton = (RadioButton)findViewById(R.id.buttonmodemanual);
				break;
			case 2:
				checkedButton = (RadioButton)findViewById(R.id.buttonmodedaily);
				checkedButton.requestFocus();
				break;
			case 3:
				mWeekly.requestFocus();
				checkedButton = (RadioButton)findViewById(R.id.buttonmodeweekly);
				break;
			case 4:
				mMonthly.requestFocus();
				checkedButton = (RadioButton)findViewById(R.id.buttonmodemonthly);
				break;
			case 5:
				checkedButton = (RadioButton)findViewById(R.id.buttonmodeatchanges);
				checkedButton.requestFocus();
				break;
		}
		// Listeners are already attached and mSkeepFirst is true, so if this changes the button,
		// onCheckedChanged only sets the icon states.
		if (!stateRestored) {
			checkedButton.setChecked(true);
		}
		
		// from Android 4.2 the radio button padding is set in code
		if (Build.VERSION.SDK_INT >= JELLY_BEAN_MR1) {
			int marginLeft = (int)getResources().getDimension(R.dimen.settings_mode_radio_button_padding_left);
			mButtonManual.setPadding(marginLeft, 0, 0, 0);
			mButtonDaily.setPadding(marginLeft, 0, 0, 0);
			mButtonWeekly.setPadding(marginLeft, 0, 0, 0);
			mButtonMonthly.setPadding(marginLeft, 0, 0, 0);
			mButtonAtChanges.setPadding(marginLeft, 0, 0, 0);
		}
		reorganizeItems(configuration);

		setSaveCancelButtons();
	}
    
    /**
     * Rebuilds mode_list from a_configuration, whose entries index into itemIds (0 manual to 4 at
     * changes), with a separator between rows; rows not listed are left out. Example: {0, 4, 1}
     * gives manual, separator, at changes, separator, daily, and weekly and monthly disappear.
     * Each index may appear at most once, since a View can have only one parent, and an index
     * outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    private void reorganizeItems(final int[] a_configuration) {
    	int[] itemIds = {
    			R.id.item_mode_manual,
    			R.id.item_mode_daily,
    			R.id.item_mode_weekly,
    			R.id.item_mode_monthly,
    			R.id.item_mode_at_changes
    	};
    	View[] itemViews = new View[itemIds.length];
    	LinearLayout list = (LinearLayout)findViewById(R.id.mode_list);
    	for (int i = 0; i < itemIds.length; ++i) {
    		// Rows are looked up before removeAllViews detaches them from the layout.
    		itemViews[i] = findViewById(itemIds[i]);
    	}
    	list.removeAllViews();
    	for (int i = 0; i < a_configuration.length; ++i) {
    			if (i != 0) {
    				list.addView(View.inflate(this, R.layout.menu_item_separator, null));
    			}
    		list.addView(itemViews[a_configuration[i]]);
    	}
    }

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// First callback after a fresh start: sync the icons to this button and return without
		// launching anything.
		if (mSkeepFirst) {
			mSkeepFirst = false;

			int id = buttonView.getId();
			mReminder.setEnabled(id == R.id.buttonmodemanual);
			mDaily.setEnabled(id == R.id.buttonmodedaily);
			mWeekly.setEnabled(id == R.id.buttonmodeweekly);
			mMonthly.setEnabled(id == R.id.buttonmodemonthly);
			return;
		}

		// The setChecked(false) calls in unsetOthers re-enter here with isChecked false and stop
		// at this check.
		if (!isChecked) {
			// unchecking is not handled
			return;
		}
		
		unsetOthers (buttonView.getId());

		// Manual opens the reminder screen unless disabled, daily goes straight to database
		// selection, weekly and monthly open their day pickers, and at changes needs no detail
		// screen. These launches do not set msubActivityStarted.
		switch (buttonView.getId()) {
			case R.id.buttonmodemanual:
				if (!AppConfig.DISABLE_REMAINDER)
					startActivityForResult(new Intent(this, SettingsReminderActivity.class), REQUEST_CODE_REMINDER);
				break;
			case R.id.buttonmodedaily:
				mDaily.requestFocus();
				selectDbs();
				break;
			case R.id.buttonmodeweekly:
				startActivityForResult(new Intent(this, SettingsAutoSyncDayOfWeekActivity.class), REQUEST_CODE_DAY_OF_WEEK);
				break;
			case R.id.buttonmodemonthly:
				startActivityForResult(new Intent(this, SettingsAutoSyncDayOfMonthActivity.class), REQUEST_CODE_DAY_OF_MONTH);
				break;
		}
		return;
	}

    /**
     * The buttons are not grouped, so exclusivity is kept here: every button other than a_ButtonId
     * is unchecked and only the matching icon stays enabled.
     */
    private void unsetOthers (int a_ButtonId) {
		mReminder.setEnabled(a_ButtonId == R.id.buttonmodemanual);
		mDaily.setEnabled(a_ButtonId == R.id.buttonmodedaily);
		mWeekly.setEnabled(a_ButtonId == R.id.buttonmodeweekly);
		mMonthly.setEnabled(a_ButtonId == R.id.buttonmodemonthly);
    	if (mButtonManual.getId() != a_ButtonId) {
    		mButtonManual.setChecked(false);
    	}
    	if (mButtonDaily.getId() != a_ButtonId) {
    		mButtonDaily.setChecked(false);
    	}
    	if (mButtonWeekly.getId() != a_ButtonId) {
    		mButtonWeekly.setChecked(false);
    	}
    	if (mButtonMonthly.getId() != a_ButtonId) {
    		mButtonMonthly.setChecked(false);
    	}
    	if (mButtonAtChanges.getId() != a_ButtonId) {
    		mButtonAtChanges.setChecked(false);
    	}
    }

	/**
	 * On ACTION_DOWN over the reminder, weekly or monthly icon, calls onClick and returns true,
	 * which consumes the event so no second click follows. The daily icon and all other actions
	 * take the normal click path.
	 */
	public boolean onTouch(View a_View, MotionEvent a_Event) {
		if (a_Event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (a_View.getId()) {
			case R.id.reminder:
			case R.id.weekly:
			case R.id.monthly:
				onClick(a_View);
				return true;				
			}
		}
		return false;
	}

    /**
     * Each icon opens its detail screen only while msubActivityStarted is false. The daily case
     * leaves setting the flag to selectDbs, which sets it only when it actually launches.
     */
    public void onClick (View a_View) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}
		switch (a_View.getId()) {
			case R.id.reminder:
				if (!msubActivityStarted && !AppConfig.DISABLE_REMAINDER) {
					startActivityForResult(new Intent(this, SettingsReminderActivity.class), REQUEST_CODE_REMINDER);
					msubActivityStarted = true;
				}
				break;
			case R.id.daily:
				if (!msubActivityStarted) {
					selectDbs();
				}
				break;
			case R.id.weekly:
				if (!msubActivityStarted) {
					startActivityForResult(new Intent(this, SettingsAutoSyncDayOfWeekActivity.class), REQUEST_CODE_DAY_OF_WEEK);
					msubActivityStarted = true;
				}
				break;
			case R.id.monthly:
				if (!msubActivityStarted) {
					startActivityForResult(new Intent(this, SettingsAutoSyncDayOfMonthActivity.class), REQUEST_CODE_DAY_OF_MONTH);
					msubActivityStarted = true;
				}
				break;
		}
    }

	/**
	 * Each detail screen clears msubActivityStarted and refocuses its icon. A confirmed reminder
	 * (when the "reminder" preference is on), weekday or day of month chains into selectDbs. The
	 * check screen decides saving: RESULT_OK stores the mode via setModeAndExit, and any other
	 * result finishes with RESULT_OK without storing it.
	 */
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		}
		if (a_RequestCode == REQUEST_CODE_REMINDER) {
			mReminder.requestFocus();
			msubActivityStarted = false;
			if (a_ResultCode == RESULT_OK) {
				if (PreferenceManagerSql.getBoolean(this, PreferencesManager.PREFS_NAME, "reminder", true))
					selectDbs();
			}
		} else if (a_RequestCode == REQUEST_CODE_DAY_OF_WEEK) {
			mWeekly.requestFocus();
			updateWeeklySubText();
			msubActivityStarted = false;
			if (a_ResultCode == RESULT_OK) {
				selectDbs();
			}
		} else if (a_RequestCode == REQUEST_CODE_DAY_OF_MONTH) {
			mMonthly.requestFocus();
			updateMonthlySubText();
			msubActivityStarted = false;
			if (a_ResultCode == RESULT_OK) {
				selectDbs();
			}
		} else if (a_RequestCode == REQUEST_CODE_CHECK_ACCOUNT) {		
			if (a_ResultCode == RESULT_OK) {
				setModeAndExit();
			} else {
				this.setResult(RESULT_OK);
				finish();
			}
		} else if (a_RequestCode == REQUEST_CODE_SELECT_DBS) {
			msubActivityStarted = false;
		}

	}
	
	private void updateSubTexts() {
		updateWeeklySubText();
		updateMonthlySubText();
	}
	
	/**
	 * The stored value is read as a Calendar day-of-week (SUNDAY=1..SATURDAY=7). The default is
	 * the current day of the week.
	 */
	private void updateWeeklySubText() {
		// initialize day with current day of week
		int day = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", DateTools.getCurrentDayOfWeek());
		String dayName = null;
		String format = getString(R.string.settings_weekly_format);
		// For example a stored 2 (Calendar.MONDAY) fills the format with the Monday string; a
		// value outside 1..7 leaves the label empty.
		switch (day) {
			case Calendar.SUNDAY:
				dayName = getString(R.string.settings_sunday);
				break;
			case Calendar.MONDAY:
				dayName = getString(R.string.settings_monday);
				break;
			case Calendar.TUESDAY:
				dayName = getString(R.string.settings_tuesday);
				break;
			case Calendar.WEDNESDAY:
				dayName = getString(R.string.settings_wednesday);
				break;
			case Calendar.THURSDAY:
				dayName = getString(R.string.settings_thursday);
				break;
			case Calendar.FRIDAY:
				dayName = getString(R.string.settings_friday);
				break;
			case Calendar.SATURDAY:
				dayName = getString(R.string.settings_saturday);
				break;
		}
		if (dayName != null) {
			mTextWeekly.setText(String.format(format, dayName));
		} else {
			mTextWeekly.setText("");
		}
	}
	
	/**
	 * Picks the ordinal suffix by value: 1, 21 and 31 take st, 2 and 22 nd, 3 and 23 rd, every
	 * other day th, so 11 gets th. The format receives the number as text and the suffix, e.g. 22
	 * gives "22" and the nd string.
	 */
	private void updateMonthlySubText() {
		// initialize day with current day of month
		int nday = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", DateTools.getCurrentDayOfMonth());
		String day = Integer.toString(nday);
		String dayend = null;		
		String format = getString(R.string.settings_monthly_format);
		if (nday == 1 || nday == 21 || nday == 31)
			dayend = getString(R.string.settings_mode_monthly_st);
		else if (nday == 2 || nday == 22)
			dayend = getString(R.string.settings_mode_monthly_nd);
		else if (nday == 3 || nday == 23)
			dayend = getString(R.string.settings_mode_monthly_rd);
		else
			dayend = getString(R.string.settings_mode_monthly_th);
		mTextMonthly.setText(String.format(format, day, dayend));
	}

	/**
	 * Reads the mode from the buttons rather than from mBackupMode. Any mode but manual, including
	 * -1 when nothing is checked, is stored only after SettingsCheckerActivity returns, in
	 * onActivityResult.
	 */
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClickSave");
		}
		mBackupMode = getCheckedMode();
		if (mBackupMode != 1) {
			// start test for reliability of the selected mode
	    	startActivityForResult(new Intent(this, SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
	    } else {
	    	// save data and exit
	    	setModeAndExit();
	    }
	}

	/**
	 * Opens DbSelectionActivity with the three resource arrays and syncType 2 only when the
	 * feature flag is on and there are at least two database ids; otherwise it does nothing and
	 * leaves msubActivityStarted unchanged. Its result only clears that flag.
	 */
	public void selectDbs() {
		int[] databasesIds = getResources().getIntArray(R.array.databasesForAutoSync);
		int[] syncModes = getResources().getIntArray(R.array.databasesAutoSyncSyncModes);
		int[] databasesSelected = getResources().getIntArray(R.array.databasesSelectedForAutoSync);
		if (AppConfig.SELECT_DBS_FOR_AUTO_SYNC && databasesIds != null && databasesIds.length > 1) {
			Intent intent = new Intent(this, DbSelectionActivity.class);
			intent.putExtra("databasesIds", databasesIds);
			intent.putExtra("syncModes", syncModes);
			intent.putExtra("databasesSelected", databasesSelected);
			intent.putExtra("syncType", 2);
			startActivityForResult(intent, REQUEST_CODE_SELECT_DBS);
			msubActivityStarted = true;
		}
	}
	
	/**
	 * The first checked button wins in the order manual, daily, weekly, monthly, at changes; -1
	 * when none is checked.
	 */
	protected int getCheckedMode() {
    	return mButtonManual.isChecked() ? 1 :
    		(mButtonDaily.isChecked() ? 2 :
    			(mButtonWeekly.isChecked() ? 3 :
    				(mButtonMonthly.isChecked() ? 4 :
    					(mButtonAtChanges.isChecked() ? 5 : -1))));
    }

	/**
	 * Persists mBackupMode, clears "popupAfterNChanges", rebuilds the sync schedule, and registers
	 * the contact observer only for mode 5, removing it otherwise, then returns RESULT_OK.
	 */
	private void setModeAndExit() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "setModeAndExit");
		}
		PreferenceManagerSql.setInt(this, PreferencesManager.PREFS_NAME, "backupmode", mBackupMode);
		PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);

		SyncScheduleManager.resetSchedule(this, false);
		if (mBackupMode == 5) {
			SyncContactObserver.setObserver(this, true);
		} else {
			SyncContactObserver.unsetObserver(this);
		}
		this.setResult(RESULT_OK);
		finish();
	}

	/**
	 * Label for the at-changes option built from AppConfig.AFTER_N_CHANGES: with 10 it is prefix +
	 * "10" + suffix, with 1 the single-change string, and null for 0 or less, which onCreate takes
	 * as the sign to hide the option.
	 */
	public static String getAtChangesString(Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "getAtChangesString");
		}
		String at_changes = null;
		if (AppConfig.AFTER_N_CHANGES > 1) {
			at_changes = a_Context.getString(R.string.settings_mode_at_every_n_changes_prefix) + AppConfig.AFTER_N_CHANGES 
					+ a_Context.getString(R.string.settings_mode_at_every_n_changes_suffix);
		} else if (AppConfig.AFTER_N_CHANGES == 1) {
			at_changes = a_Context.getString(R.string.settings_mode_at_any_change);
		}
		return at_changes;
	}

	/**
	 * Saves every check mark plus mBackupMode; onCreate also derives the icon enabled states from
	 * these flags.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(DAILY_IS_CHECKED, mButtonDaily.isChecked());
		outState.putBoolean(AT_CHANGES_IS_CHECKED, mButtonAtChanges.isChecked()); 
		outState.putBoolean(MANUAL_IS_CHECKED, mButtonManual.isChecked());
		
		outState.putBoolean(MONTHLY_IS_CHECKED, mButtonMonthly.isChecked());
		outState.putBoolean(WEEKLY_IS_CHECKED, mButtonWeekly.isChecked());

		outState.putInt(BACKUP_MODE, mBackupMode);
		super.onSaveInstanceState(outState);
	}
}
