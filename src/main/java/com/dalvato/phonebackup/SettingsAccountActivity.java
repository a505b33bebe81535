/*
 * Shows the default sync account in edit fields and writes the user's edits back to it. The login
 * and password fields are always shown, and AppConfig flags decide which of four server URL fields
 * are also shown. onCreate reveals the flagged fields, fills them through fillViews and may focus
 * a field named by the start intent. onClickSave checks the login first and then the password. A
 * missing value opens a popup whose answer comes back in onActivityResult. Every exit runs through
 * saveAndExit, which stores the fields with fillSettings before finishing.
 */
package com.dalvato.phonebackup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

/**
 * The account settings dialog
 */
public class SettingsAccountActivity extends SettingsStandardActivity {
	
	
	/**
	 * The tag
	 */
	private static final String TAG = "SettingsAccountActivity - ";
	
	/**
	 * Key used for the integer in the start intent
	 */
	public static final  String INTENT_EMPTY_FIELD	= "emptyField";
	
	/**
	 * Key in the start intent; same value as INTENT_EMPTY_FIELD
	 */
	public static final  String INTENT_SAVE_ANYWAY	= "emptyField";
	
	/**
	 * Request code used when a popup displays asking for a login
	 */
	private static final int	REQUEST_LOGIN_MISSING		= 0;
	
	/**
	 * Request code used when a popup displays asking for a password
	 */
	private static final int	REQUEST_PASSWORD_MISSING	= 1;
	
	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");
		
		super.onCreate(a_SavedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// window already has content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.settings_account_activity);
		
		// Each flag shows a label and its edit field. fillViews, fillSettings and the
		// instance-state methods test the same flags, so a URL field is read or written only when
		// it is shown.
		if (AppConfig.EDIT_SYNC_URL) {
			View url_text = findViewById(R.id.account_url_text);
			url_text.setVisibility(View.VISIBLE);
			View url = findViewById(R.id.account_url);
			url.setVisibility(View.VISIBLE);
		}
		if (AppConfig.EDIT_SYNC_URL_WIFI) {
			View url_text = findViewById(R.id.account_url_wifi_text);
			url_text.setVisibility(View.VISIBLE);
			View url = findViewById(R.id.account_url_wifi);
			url.setVisibility(View.VISIBLE);
		}
		if (AppConfig.EDIT_SYNC_OCC_URL) {
			View url_text = findViewById(R.id.account_occ_url_text);
			url_text.setVisibility(View.VISIBLE);
			View url = findViewById(R.id.account_occ_url);
			url.setVisibility(View.VISIBLE);
		}
		if (AppConfig.EDIT_SYNC_OCC_URL_WIFI) {
			View url_text = findViewById(R.id.account_occ_url_wifi_text);
			url_text.setVisibility(View.VISIBLE);
			View url = findViewById(R.id.account_occ_url_wifi);
			url.setVisibility(View.VISIBLE);
		}

		// Fields get stored values here. On recreation, onRestoreInstanceState runs after
		// onCreate, so the user's typed text replaces these values.
		fillViews();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// A value of 1 focuses the login and 2 focuses the password. A missing extra reads as
			// 0, and any other value leaves focus where the layout puts it.
			int emptyField = extras.getInt(INTENT_EMPTY_FIELD, 0);
			switch (emptyField) {

				case 1:
				{
					View login	= findViewById(R.id.account_login);
					login.requestFocus();
				}
				break;
				case 2:
				{
					View password = findViewById(R.id.account_password);
					password.requestFocus();
				}
				break;
			}
		}
		setSaveCancelButtons();
	}
	
	/**
	 * Sets the text of the EditText with a given ID
	 * @param a_ViewId the view id
	 * @param a_Value the value to set
	 */
	protected void setText(int a_ViewId, String a_Value) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"setText");
		
		// A null value leaves the field's current text untouched, and so does an unknown view id.
		// Callers clear a field by passing an empty string.
		if (a_Value != null) {
			EditText edit = (EditText) findViewById(a_ViewId);
			if (edit != null) {
				edit.setText((CharSequence) a_Value);
			}
		}
	}
	
	/**
	 * Gets the text of the EditText with a given ID
	 * @param a_ViewId the view id
	 * @return the EditText value
	 */
	protected String getEditText(int a_ViewId) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getEditText");
		
		// Null only comes back when the id has no view. An empty field yields an empty string,
		// which is why onClickSave tests both.
		EditText viewId = (EditText) findViewById(a_ViewId);
		if (viewId != null) {
			return viewId.getText().toString();
		}
		return null;
	}
	
	/**
	 * Fill the settings where relevant
	 */
	protected void fillSettings() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"fillSettings");
		
		// Old values are copied before the fields overwrite the account, so they can be compared
		// after saving. With no stored account, a new one is built and creation drives the
		// create-or-save branch below.
		TVoxSyncAccount syncAccount		= TVoxSyncAccount.getDefault(this, 0);
		boolean			creation		= false;
		boolean			clearSyncInfos	= false;
		String 			oldLogin		= null;
		String 			oldPassword		= null;
		String 			oldServerUrl	= null;
		
		if (syncAccount != null) {
			oldLogin		= syncAccount.Username;
			oldPassword		= syncAccount.Password;
			oldServerUrl	= syncAccount.SyncServerUrl;
		}
		else {
			syncAccount = new TVoxSyncAccount();
			creation	= true;
		}
		
		syncAccount.Username	= getEditText(R.id.account_login);
		syncAccount.Password	= getEditText(R.id.account_password);
		
		if (AppConfig.EDIT_SYNC_URL) {
			syncAccount.SyncServerUrl	= getEditText(R.id.account_url);
			// The Wi-Fi URL copies the main URL here. The EDIT_SYNC_URL_WIFI block below replaces
			// it when that flag is also set.
			syncAccount.SyncServerUrlWifi	= getEditText(R.id.account_url);
		}
		else if(creation){
			// Only a new account gets the SyncManager URL when the URL is not editable, so an
			// existing account keeps its stored URL.
			syncAccount.SyncServerUrl = SyncManager.getServerUrl(this);
		}
		if (AppConfig.EDIT_SYNC_URL_WIFI) {
			syncAccount.SyncServerUrlWifi	= getEditText(R.id.account_url_wifi);
		}
		
		if (AppConfig.EDIT_SYNC_OCC_URL) {
			syncAccount.SyncOccUrl	= getEditText(R.id.account_occ_url);
		}
		
		if (AppConfig.EDIT_SYNC_OCC_URL_WIFI) {
			syncAccount.SyncOccWifiUrl	= getEditText(R.id.account_occ_url_wifi);
		}
		
		syncAccount.Default = true;
		
		// A new account gets a database name and is created. An existing one is saved in place and
		// may then have its sync info reset.
		if (creation) {
			syncAccount.Database = BConnectorFactoryBase.getVoxDefaultDataBaseName(2);
			syncAccount.create(this);
		}
		else {
			syncAccount.save(this);
			// A change of login, password or editable URL, or a previously empty one, resets sync
			// info. For example, old login "abc" with new login "abc", but old password "p1" with
			// new password "p2", passes the first check and sets the flag on the second. Later
			// checks are skipped once the flag is set. The URL test needs EDIT_SYNC_URL because
			// only then can SyncServerUrl have changed.
			if (oldLogin == null || oldLogin.length() == 0 || oldLogin.equals(syncAccount.Username) == false) {
				clearSyncInfos = true;
			}
			if (clearSyncInfos == false && (oldPassword == null || oldPassword.length() == 0 || oldPassword.equals(syncAccount.Password) == false)) {
				clearSyncInfos = true;
			}
			if (clearSyncInfos == false && AppConfig.EDIT_SYNC_URL && (oldServerUrl == null || oldServerUrl.length() == 0 || oldServerUrl.equals(syncAccount.SyncServerUrl) == false)) {
				clearSyncInfos = true;
			}
			if (clearSyncInfos == true) {
				SyncManager.resetSyncInfos(this, false);
			}
		}
	}
	
	/**
	 * Fill the views where relevant
	 */
	protected void fillViews() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"fillView");
		
		// With an account, fields show its values. Without one, login and password are cleared and
		// URLs come from SyncManager defaults.
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(this, 0);
		if (syncAccount != null) {
			setText(R.id.account_login,		syncAccount.Username);
			setText(R.id.account_password,	syncAccount.Password);
			if (AppConfig.EDIT_SYNC_URL) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"AppConfig.EDIT_SYNC_URL");
				setText(R.id.account_url,		syncAccount.SyncServerUrl);
			}
			if (AppConfig.EDIT_SYNC_URL_WIFI) {
				setText(R.id.account_url_wifi,	syncAccount.SyncServerUrlWifi);
			}
			
			if (AppConfig.EDIT_SYNC_OCC_URL) {
				// A null OCC URL falls back to the AppConfig default. The two sync URLs above have
				// no fallback, so a null one leaves its field as it was.
				if(syncAccount.SyncOccUrl!=null)
					setText(R.id.account_occ_url,	syncAccount.SyncOccUrl);
				else
					setText(R.id.account_occ_url,	AppConfig.SYNC_OCC_URL);
			}
			
			if (AppConfig.EDIT_SYNC_OCC_URL_WIFI) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"AppConfig.EDIT_SYNC_OCC_URL_WIFI----");
				if(syncAccount.SyncOccWifiUrl!=null)
				setText(R.id.account_occ_url_wifi,	syncAccount.SyncOccWifiUrl);
				else
					setText(R.id.account_occ_url_wifi,	AppConfig.SYNC_OCC_WIFI_URL);
					
			}
		}
		else {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"else of syncAccount!=null============");
			setText(R.id.account_login,		"");
			setText(R.id.account_password,	"");
			if (AppConfig.EDIT_SYNC_URL) {
				setText(R.id.account_url,		SyncManager.getServerUrl(this));
			}
			if (AppConfig.EDIT_SYNC_URL_WIFI) {
				setText(R.id.account_url_wifi,	SyncManager.getServerUrlWifi(this));
			}
			if (AppConfig.EDIT_SYNC_OCC_URL) {
				System.out.println("in else of syncAccount!=null====AppConfig.EDIT_SYNC_OCC_URL========");
				setText(R.id.account_occ_url,		SyncManager.getOccUrl(this));
			}
			if (AppConfig.EDIT_SYNC_OCC_URL_WIFI) {
				setText(R.id.account_occ_url_wifi,	SyncManager.getOccWifiUrl(this));
			}

			
		}
	}
	
	/**
	 * Called when the OK button is clicked
	 */
	@Override
	protected void onClickSave() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClickSave");
		
		String login	= getEditText(R.id.account_login);
		String password	= getEditText(R.id.account_password);
		
		// Only one popup opens per click. The password is checked only once the login is present,
		// and both present saves at once with RESULT_OK.
		if (login == null || login.length()==0) {
			PopupActivity.launchPopup(this,
									  R.string.popup_error_title,
									  R.string.popup_no_login,
									  R.string.button_ok,
									  R.string.button_cancel,
									  REQUEST_LOGIN_MISSING);
		}
		else if (password == null || password.length()==0) {
			PopupActivity.launchPopup(this,
									  R.string.popup_error_title,
									  R.string.popup_no_password,
									  R.string.button_ok,
									  R.string.button_cancel,
									  REQUEST_PASSWORD_MISSING);
		}
		else {
			saveAndExit(RESULT_OK);
		}
	}
	
	/**
	 * Called when the popup is closed
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult");
		
		// RESULT_OK from a popup still saves, even with the field empty, but reports
		// RESULT_CANCELED to the caller. Any other result returns focus to the empty field. An
		// unknown request code saves with RESULT_OK.
		if (a_RequestCode == REQUEST_LOGIN_MISSING) {
			if (a_ResultCode == RESULT_OK) {
				saveAndExit(RESULT_CANCELED);
			}
			else {
				View login	= findViewById(R.id.account_login);
				login.requestFocus();
			}
		}
		else if (a_RequestCode == REQUEST_PASSWORD_MISSING) {
			if (a_ResultCode == RESULT_OK) {
				saveAndExit(RESULT_CANCELED);
			}
			else {
				View password = findViewById(R.id.account_password);
				password.requestFocus();
			}
		}
		else {
			saveAndExit(RESULT_OK);
		}
	}
	
	/**
	 * Fill the settings, set the result and finish the activity
	 * @param a_ResultCode the activity result
	 */
	private void saveAndExit(int a_ResultCode) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"saveAndExit");
		
		// fillSettings always runs, so the account is written whatever result code is passed.
		// setResult has to come before finish for the caller to receive it.
		fillSettings();
		setResult(a_ResultCode);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle a_SavedInstanceState) {
		// These bundle keys must match the ones read in onRestoreInstanceState. URL keys are
		// stored only under the same flags that show their fields.
		a_SavedInstanceState.putString("login",		getEditText(R.id.account_login));
		a_SavedInstanceState.putString("password",	getEditText(R.id.account_password));
		if (AppConfig.EDIT_SYNC_URL) {
			a_SavedInstanceState.putString("server_url",	getEditText(R.id.account_url));
		}
		if (AppConfig.EDIT_SYNC_URL_WIFI) {
			a_SavedInstanceState.putString("server_url_wifi",	getEditText(R.id.account_url_wifi));
		}
		if (AppConfig.EDIT_SYNC_OCC_URL) {
			a_SavedInstanceState.putString("occ_url",	getEditText(R.id.account_occ_url));
		}
		if (AppConfig.EDIT_SYNC_OCC_URL_WIFI) {
			a_SavedInstanceState.putString("occ_url_wifi",	getEditText(R.id.account_occ_url_wifi));
		}
		
		super.onSaveInstanceState(a_SavedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle a_SavedInstanceState) {
		// super restores view state first, and the explicit values then take over. A missing key
		// gives null, which setText ignores.
		super.onRestoreInstanceState(a_SavedInstanceState);
		setText(R.id.account_login,		a_SavedInstanceState.getString("login"));
		setText(R.id.account_password,	a_SavedInstanceState.getString("password"));
		if (AppConfig.EDIT_SYNC_URL) {
			setText(R.id.account_url,		a_SavedInstanceState.getString("server_url"));
		}
		if (AppConfig.EDIT_SYNC_URL_WIFI) {
			setText(R.id.account_url_wifi,		a_SavedInstanceState.getString("server_url_wifi"));
		}
		if (AppConfig.EDIT_SYNC_OCC_URL) {
			setText(R.id.account_occ_url,		a_SavedInstanceState.getString("occ_url"));
		}
		if (AppConfig.EDIT_SYNC_OCC_URL_WIFI) {
			setText(R.id.account_occ_url_wifi,		a_SavedInstanceState.getString("occ_url_wifi"));
		}
	}

}
