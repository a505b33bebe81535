/*
 * Edits the boolean "reminder" preference, default true, through a toggle in the
 * settings_roaming_activity layout. Tapping the row flips the toggle, a touch only moves focus,
 * and Save stores the value, rebuilds the schedule when the sync mode is 1, and returns RESULT_OK,
 * which SettingsModeActivity reads before offering database selection.
 */
package com.dalvato.phonebackup;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * Options: reminder popup
 */
public class SettingsReminderActivity extends SettingsStandardActivity implements View.OnTouchListener {

	private static final String TAG = "SettingsReminderActivity - ";
	
	private View mToggleView;
	private ToggleButton mButton;

    @Override
    public void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) {
        	Log.d("PHONEBACKUP", TAG + "onCreate");
        }
        super.onCreate(icicle);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_roaming_activity);
		
		TextView title = (TextView)findViewById(R.id.mode_title);
		title.setText(R.string.settings_reminder_text);
		TextView header = (TextView)findViewById(R.id.screen_header);
		header.setText(R.string.reminder_header);

		mToggleView = findViewById(R.id.toggle_layout);
		mToggleView.setOnClickListener(this);
		mToggleView.setOnTouchListener(this);
		
		TextView text = (TextView)findViewById(R.id.toggle_text);
		text.setText(R.string.settings_reminder);
		
		mButton = (ToggleButton)findViewById(R.id.toggle_button);

		// initialize with stored value
		mButton.setChecked(PreferenceManagerSql.getBoolean(this, PreferencesManager.PREFS_NAME, "reminder", true));

		setSaveCancelButtons();
    }
    
	@Override
	protected void onResume() {
        if (AppConfig.DEBUG) {
        	Log.d("PHONEBACKUP", TAG + "onResume");
        }
		super.onResume();

		// Each resume puts focus on the divider view rather than on the toggle row.
		final View divider = findViewById(R.id.divider);
		divider.requestFocus();
	}

	@Override
	protected void onClickSave() {
        if (AppConfig.DEBUG) {
        	Log.d("PHONEBACKUP", TAG + "onClickSave");
        }
		boolean popup = mButton.isChecked();
		PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "reminder", popup);

		if (SyncScheduleManager.getSyncMode(this) == 1) {
			SyncScheduleManager.resetSchedule(this, false);
		}
		this.setResult(RESULT_OK);
		finish();
	}
    
    public void onClick (View a_View) {
    	if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}
    	switch (a_View.getId()) {
 	    	case R.id.toggle_layout:
	    	case R.id.toggle_button:
		    	mButton.setChecked(!mButton.isChecked());
		    	break;
    	}
    }

    /**
     * Need this callback to correctly manage focus.
     */
	public boolean onTouch(View a_View, MotionEvent a_Event) {
    	if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onTouch");
		}
    	// Returns false so the touch still reaches normal click handling and onClick flips the
    	// toggle; ACTION_DOWN only requests focus for the row first.
    	switch (a_View.getId()) {
	    	case R.id.toggle_layout:
	    	case R.id.toggle_button:
				if (a_Event.getAction() == MotionEvent.ACTION_DOWN)
		    		mToggleView.requestFocus();
			    break;
    	}
		return false;
	}
}
