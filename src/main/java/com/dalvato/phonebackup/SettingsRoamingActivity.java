/*
 * Shows one roaming on/off toggle, starting from the stored "roaming" preference, and saves it
 * back only when the inherited Save action calls onClickSave; Cancel keeps the inherited behaviour
 * and leaves the stored value unchanged. Clicks on the surrounding row flip the toggle, while
 * touches only move focus to that row.
 */
package com.dalvato.phonebackup;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

public class SettingsRoamingActivity extends SettingsStandardActivity implements View.OnTouchListener {
    private static final String TAG = "SettingsRoamingActivity - ";

    //UI
    private View mToggleView;
    private ToggleButton mButton;
    //End UI

    @Override
    public void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onCreate");}
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_roaming_activity);

        //UI
        mToggleView = findViewById(R.id.toggle_layout);
        // The click listener is this activity's onClick override; the row and the button both
        // route into it, so either one toggles the state.
        mToggleView.setOnClickListener(this);
        mToggleView.setOnTouchListener(this);
        mButton = (ToggleButton) findViewById(R.id.toggle_button);
        // Reads the same key that onClickSave writes; the default of false makes the toggle start
        // unchecked when nothing has been saved yet.
        boolean roamingPreference = PreferenceManagerSql.getBoolean(this, PreferencesManager.PREFS_NAME, "roaming", false);
        mButton.setChecked(roamingPreference);
        //End UI
        setSaveCancelButtons();
    }

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onResume");}
        super.onResume();
        //Get focus on a control that is not the generaToggle
        View divider = this.findViewById(R.id.divider);
        // Focus is moved to the divider on every resume, so the toggle row does not start out
        // focused or highlighted.
        divider.requestFocus();
    }

    @Override
    protected void onClickSave() {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onClickSave");}
        boolean roaming = mButton.isChecked();
        // Persists the current toggle state before finishing with RESULT_OK; this replaces the
        // base save, which only finishes the activity.
        PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "roaming", roaming);
        this.setResult(RESULT_OK);
        this.finish();
    }

    public void onClick(View aView) {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onClick");}
        switch (aView.getId()) {
            case R.id.toggle_layout:
            case R.id.toggle_button :
                // Either id inverts the checked state, and each dispatched click flips it exactly
                // once.
                mButton.setChecked(!mButton.isChecked());
                break;
            default:
                break;
        }
    }
    public boolean onTouch(View aView, MotionEvent aEvent) {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onTouch");}
        switch (aView.getId()) {
            case R.id.toggle_layout:
            case R.id.toggle_button :
                //capture touch event - disabled else double press
                if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN is acted on, and it just moves focus to the row; the toggle
                    // itself is flipped in onClick.
                    mToggleView.requestFocus();
                }
                break;
            default: break;
        }
        // Returning false leaves the event unconsumed, so the normal click still fires and reaches
        // onClick.
        return false;
    }

}
