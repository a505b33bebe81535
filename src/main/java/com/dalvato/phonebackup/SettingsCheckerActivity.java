package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

/**
 * Checks the account before a sync: a missing login or password sends the user to the account
 * settings. Answers RESULT_OK once the account is complete, RESULT_CANCELED otherwise.
 */
public class SettingsCheckerActivity extends Activity {

	private static final String TAG = "SettingsCheckerActivity - ";

	/**
	 * Request code of the account settings
	 */
	private static final int REQUEST_CODE_ACCOUNT = 0;

	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");

		super.onCreate(a_SavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_checker_activity);

		checkAccount();
	}

	/**
	 * Ends with RESULT_OK when the account has a login and a password, or when the server
	 * authenticates by MSISDN; otherwise opens the account settings on the empty field.
	 */
	private void checkAccount() {
		int emptyField = 0;
		if (!SyncManager.syncAuthMsisdn(this)) {
			TVoxSyncAccount account = TVoxSyncAccount.getDefault(this, TVoxSyncAccount.TYPE_VOXSYNC_ACCOUNT);
			if (account == null || TextUtils.isEmpty(account.Username)) {
				emptyField = 1;
			} else if (TextUtils.isEmpty(account.Password)) {
				emptyField = 2;
			}
		}

		if (emptyField == 0) {
			setResult(RESULT_OK);
			finish();
		} else {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"checkAccount empty field " + emptyField);
			((TextView) findViewById(R.id.text)).setText(emptyField == 1 ? R.string.popup_login_missing : R.string.popup_password_missing);
			findViewById(R.id.animation).setVisibility(View.INVISIBLE);
			startActivityForResult(new Intent(this, SettingsAccountActivity.class)
					.putExtra(SettingsAccountActivity.INTENT_EMPTY_FIELD, emptyField), REQUEST_CODE_ACCOUNT);
		}
	}

	/**
	 * Called when the account settings close: a saved account is checked again
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (a_RequestCode == REQUEST_CODE_ACCOUNT) {
			if (a_ResultCode == RESULT_OK) {
				checkAccount();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
}
