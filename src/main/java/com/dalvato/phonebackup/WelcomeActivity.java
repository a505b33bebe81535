/*
 * Shows a welcome screen and drives the first-run sequence from it: the activate button calls
 * doNextStep, which ends with result 10, opens the terms page, or records the terms as accepted
 * and moves on. Each step starts a child activity under its own request code, and onActivityResult
 * uses that code and the result to pick the next step. The chain runs through terms, an optional
 * SIM import popup and import, a settings check, the first sync and then the main screen.
 * mWaitFor3g is set only on the auth-needed path and is read only when the first sync is launched.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

public class WelcomeActivity extends Activity implements OnClickListener {

	/**
	 * Read from the launching intent; 0 when the extra is absent. With MCC_SPECIFIC_BEHAVIOUR on,
	 * values 4 and 0 take the blocked path in both onCreate and doNextStep.
	 */
	private int mSimCountry;

	private static final String TAG = "WelcomeActivity - ";

	public static final String PARAM_SIM_COUNTRY = "simCountry";

	// request code to launch the requested activity
	public static final int REQUEST_CODE_SYNC = 1;
	public static final int REQUEST_CODE_TC = 2;
	public static final int REQUEST_CODE_CHECK_ACCOUNT = 3;
	public static final int REQUEST_CODE_SIM_IMPORT = 4;
	public static final int REQUEST_CODE_ASK_FOR_SIM_IMPORT = 5;
	public static final int REQUEST_CODE_AUTH_NEEDED = 6;
	
	/**
	 * Passed to the first sync as "waitfor3g"
	 */
	private boolean mWaitFor3g;

	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_activity);

		mSimCountry = getIntent().getIntExtra(PARAM_SIM_COUNTRY, 0);

		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onCreate mSimCountry: " + mSimCountry);

		TextView welcomeText = (TextView) findViewById(R.id.welcome_text);
		TextView termsLink = (TextView) findViewById(R.id.welcome_link_terms);
		Button activate = (Button) findViewById(R.id.button_activate);

		// This condition must match the first branch of doNextStep, so the screen text and the
		// button's effect agree.
		if (AppConfig.MCC_SPECIFIC_BEHAVIOUR
				&& (mSimCountry == 4 || mSimCountry == 0)) {
			welcomeText.setText(R.string.welcome_bad_provider_text);

			// The terms link may be missing from the layout, so every use is null-checked.
			if (termsLink != null) {
				termsLink.setVisibility(View.GONE);
			}

			activate.setVisibility(View.GONE);
		} else {
			if (AppConfig.TERMS_VALIDATION) {
				activate.setText(R.string.button_continue);
			}

			if (termsLink != null) {
				termsLink.setText(Html.fromHtml(getResources().getString(
						R.string.terms_link)));
				termsLink.setOnClickListener(this);
			}
		}

		// The listener is set in both branches, even though the first branch hides the button.
		activate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doNextStep();
			}
		});

	}

	/**
	 * Only the terms link is routed here. With validateScreen false the terms page opens without
	 * asking for acceptance. Its result still arrives as REQUEST_CODE_TC, so any non-cancel result
	 * also finishes this activity.
	 */
	public void onClick(View view) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onClick");
		switch (view.getId()) {
		case R.id.welcome_link_terms: {
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP", TAG + "show terms and condition page");
			Intent termsIntent = new Intent(this, TermsConditionsActivity.class);
			termsIntent.putExtra("validateScreen", false);
			startActivityForResult(termsIntent, REQUEST_CODE_TC);

			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		switch (requestCode) {

		// A yes on the SIM import popup runs the import, and its return continues through
		// launchNextActivity. Any other answer skips the import.
		case REQUEST_CODE_ASK_FOR_SIM_IMPORT:
			if (resultCode == RESULT_OK) {
				startActivityForResult(new Intent(this, SimImportActivity.class), REQUEST_CODE_SIM_IMPORT);
			} else {
				launchNextActivity();
			}
			break;
			
		// A canceled settings check is passed up to the caller. Otherwise the schedule is reset
		// before the first sync is started, and the sync carries mWaitFor3g.
		case REQUEST_CODE_CHECK_ACCOUNT:
			if (resultCode == RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			} else {
				// reset autosync mode
				resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);
				Intent intent = PhoneBackupActivity.getFirstSyncIntent(this);
				intent.putExtra("waitfor3g", mWaitFor3g);
				startActivityForResult(intent, REQUEST_CODE_SYNC);
			}
			break;
		case REQUEST_CODE_SYNC:
			// Return from the first sync
			if (resultCode == 10) {
				// forward the result code to the caller
				setResult(resultCode);
				finish();
			} else {
				Intent intent = new Intent(this, PhoneBackupActivity.class).putExtra("dontshowpopup",true);
				startActivity(intent);
				finish();
			}
			break;
		case REQUEST_CODE_SIM_IMPORT:
			launchNextActivity();
			break;
		case REQUEST_CODE_TC:
			// Backing out of the terms page leaves the user on this screen. Every other result is
			// returned to the caller.
			if (resultCode != RESULT_CANCELED) {
				// set the result to return
				setResult(resultCode);
				finish();
			}
			break;
		case REQUEST_CODE_AUTH_NEEDED:
			// On RESULT_OK, mWaitFor3g is set so the later first sync receives waitfor3g true. Any
			// other result ends this screen with result 10.
			if (resultCode == RESULT_OK) {
				mWaitFor3g=true;
				if (AppConfig.LAUNCH_SIM_IMPORT) {
					PopupActivity.launchPopup(this, R.string.popup_import_sim_title, R.string.popup_import_sim_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_ASK_FOR_SIM_IMPORT);
				} else {
					launchNextActivity();
				}
			} else {
				setResult(10);
				finish();
			}
			break;
		}
	}

	private void doNextStep() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "doNextStep");
		if (AppConfig.MCC_SPECIFIC_BEHAVIOUR
				&& (mSimCountry == 4 || mSimCountry == 0)) {
			setResult(10);
			finish();
		} else if (AppConfig.TERMS_VALIDATION || (mSimCountry == 1 && AppConfig.TERMS_VALIDATION_FR_SIMCARD)) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP", TAG + "show terms and condition page");
			Intent termsIntent = new Intent(this, TermsConditionsActivity.class);
			termsIntent.putExtra("validateScreen", true);
			termsIntent.putExtra("simCountry", mSimCountry);
			startActivityForResult(termsIntent, REQUEST_CODE_TC);

		} else {
			// Without a terms page, only SIM countries 2 and 3 go on. For example, country 1 with
			// its flag off, or 4 with MCC_SPECIFIC_BEHAVIOUR off, ends with RESULT_CANCELED.
			switch (mSimCountry) {
			default:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case 2:
			case 3:
				// terms are accepted without showing the terms page
				if (AppConfig.DEBUG)
					Log.d("PHONEBACKUP", TAG + "preference replacing SQL doNextStep**************");
				// Records the terms as accepted and turns on slow sync after export in the
				// preferences, without the user seeing the terms.
				PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME,
						"termsValidation", true);
				PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME,PreferencesManager.SLOW_SYNC_AFTER_EXPORT_MODE_SYNC, true);
				
				if (AppConfig.DEBUG)
					Log.d("PHONEBACKUP", TAG + "terms and condition accept set");
				
				if (AppConfig.LAUNCH_SIM_IMPORT) {
					PopupActivity.launchPopup(this, R.string.popup_import_sim_title, R.string.popup_import_sim_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_ASK_FOR_SIM_IMPORT);
				} else {
					launchNextActivity();
				}

				break;
			}
		}
	}

	private void launchNextActivity() {
		// With LAUNCH_FIRST_SYNC on, the settings check runs first, and its result continues at
		// REQUEST_CODE_CHECK_ACCOUNT. Otherwise the schedule is reset here and the main screen
		// opens directly.
		if (AppConfig.LAUNCH_FIRST_SYNC) {
			startActivityForResult(new Intent(this,
					SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
		} else {
			resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);
			Intent i = new Intent(this, PhoneBackupActivity.class);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Clears firstLaunch and turns on the reminder flag, then resets the sync schedule and sync
	 * settings. firstTime is passed through to resetSchedule.
	 */
	public static void resetAutoSyncMode(Context context,boolean firstTime) {
		PreferenceManagerSql.setBoolean(context, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		PreferenceManagerSql.setBoolean(context, PreferencesManager.PREFS_NAME, "reminder", true);
		SyncScheduleManager.resetSchedule(context,firstTime);
		SyncScheduleManager.resetSettings(context);
	}
}
