package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * The main settings dialog
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "SettingsActivity - ";
	
	/**
	 * The request code for the login popup
	 */
	public static final int REQUEST_CODE_ACCOUNT	= 1;
	
	/**
	 * The request code for the backup mode popup
	 */
	public static final int REQUEST_CODE_MODE		= 2;
	
	/**
	 * The request code for the roaming mode popup
	 */
	public static final int REQUEST_CODE_ROAMING	= 3;
	/**
	 * The request code for the source screen
	 */
	public  static final int REQUEST_CODE_source	= 4;
	
	/**
	 * "Account" menu item
	 */
	private View mAccount;
	
	/**
	 * The sub text of the account item ; holds the account login
	 */
	private TextView mAccountSubText;
	
	/**
	 * The account login
	 */
	private String mAccountLogin = "";
	
	/**
	 * "Mode" menu item
	 */
	private View mMode;
	
	/**
	 * The mode item sub text, holds the backup mode name
	 */
	private TextView mModeSubText;
	
	/**
	 * The backup mode name
	 */
	private String mBackupModeStr;
	
	/**
	 * "Roaming" menu item
	 */
	private View mRoaming;
	
	/**
	 * The sub text of the roaming item
	 */
	private TextView mRoamingSubText;
	
	/**
	 * Records whether the roaming mode is activated
	 */
	private boolean	 mRoamingActivated;
	
	 /**
     * "source" menu item
     */
    private View msource;
    
    /**
     * The source item's sub text
     */
    private TextView msourceSubText;
	
	/**
	 * Called when the activity is created
	 */
	@Override
	public void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");
		
		super.onCreate(a_SavedInstanceState);
		
		//reading the menu order , visibility from the resource
		int[] menuOrderAndVisibility = null;
		 // Entries 0 to 3 control account, mode, roaming and source in that order, and a 0 hides
		 // the item. The array needs at least four entries or the lookups below fail.
		 menuOrderAndVisibility =  getResources().getIntArray(R.array.settingMainMenuOrder);
		 
		 
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_activity);
		
		
		// For accounts
		mAccount = findViewById(R.id.account);
		
		if(menuOrderAndVisibility!=null 
				&& menuOrderAndVisibility[0] == 0){
			 
			 mAccount.setVisibility(View.GONE);
			 View divider = findViewById(R.id.account_divider);
			 // INVISIBLE keeps the divider's space in the layout, unlike GONE.
			 divider.setVisibility(View.INVISIBLE);
			 
		}else{
			mAccount.setOnClickListener(this);
			// Sub texts of hidden items stay null, and updateSubTexts skips them.
			mAccountSubText = (TextView) findViewById(R.id.text1_sub);
			getLogin();
			
		}
		
		// For Mode
		mMode = findViewById(R.id.mode);
		if(menuOrderAndVisibility!=null 
				&& menuOrderAndVisibility[1] == 0){
			mMode.setVisibility(View.GONE);
		}
		else{
			mMode.setOnClickListener(this);
			mModeSubText = (TextView) findViewById(R.id.text2_sub);
			getMode();
		}
		
		// The mode label changes even when the mode item is hidden.
		if (!SyncManager.syncBackupProduct(this)) {
			TextView mode = (TextView) findViewById(R.id.text2);
			mode.setText(R.string.settings_mode_sync);
		}
	
		//For Roaming
		mRoaming = findViewById(R.id.roaming);
		if(menuOrderAndVisibility!=null 
				&& menuOrderAndVisibility[2] == 0){
			 
			mRoaming.setVisibility(View.GONE);
			 
		}else{
			mRoaming.setOnClickListener(this);
			mRoamingSubText = (TextView) findViewById(R.id.text3_sub);
			getRoaming();
		}
		
		//For source
		msource = findViewById(R.id.source);
		if(menuOrderAndVisibility!=null 
				&& menuOrderAndVisibility[3] == 0){
			
			msource.setVisibility(View.GONE);
			 
		}else{
			msource.setOnClickListener(this);
			msourceSubText = (TextView) findViewById(R.id.text4_sub);
			getsource();
		}
		updateSubTexts();
	}
	
	/**
	 * Retrieve the login from the data manager and save it in a local field
	 */
	private void getLogin() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getLogin");
		
		TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(this, 0);
		if (syncAccount != null) {
			mAccountLogin	= syncAccount.Username;
		}
	}
	
	/**
	 * Retrieve the backup mode from the data manager and save it in a local field
	 *
	 */
	private void getMode() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getMode");
		
		// Values 1 to 5 map to manual, daily, weekly, monthly and "at changes". Any other value
		// leaves the previous string, which is null at first.
		int backupMode = SyncScheduleManager.getSyncMode(this);
		switch (backupMode) {
			
			case 1:
				mBackupModeStr = getString(R.string.settings_mode_manual);
				break;
			case 2:
				mBackupModeStr = getString(R.string.settings_mode_daily);
				break;
			case 3:
				mBackupModeStr = getString(R.string.settings_mode_weekly);
				break;
			case 4:
				mBackupModeStr = getString(R.string.settings_mode_monthly);
				break;
			case 5:
				mBackupModeStr = SettingsModeActivity.getAtChangesString(this);
				break;
		}
	}
	
	/**
	 * Retrieve the roaming mode state from the data manager and save it in a local field
	 *
	 */
	private void getRoaming() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getRoaming");
		
		// Roaming reads as off when the preference was never stored.
		mRoamingActivated = PreferenceManagerSql.getBoolean(this,
															PreferencesManager.PREFS_NAME,
															"roaming",
															false);
	}
	
	/**
	 * Source item state; nothing is loaded yet, only logs
	 *
	 */
	private void getsource() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"getsource");
		
	}
	
	/**
	 * Update the sub texts for each menu item
	 */
	private void updateSubTexts() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"updateSubTexts");
		
		if (mAccountSubText != null) {
			mAccountSubText.setText(mAccountLogin);
		}
		
		if (mModeSubText != null) {
			mModeSubText.setText(mBackupModeStr);
		}
		
		if (mRoamingSubText != null) {
			if (mRoamingActivated) {
				mRoamingSubText.setText(getString(R.string.settings_roaming_activated));
			}
			else {
				mRoamingSubText.setText(getString(R.string.settings_roaming_deactivated));
			}
		}
		
		if (msourceSubText != null) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"unkwon text");
		}
	}
	
	/**
	 * Called when an activity comes back</br>
	 * Reset the relevant fields so they reload from the data manager
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult");
		
		// Fields reload whatever result code the child returns. Returning from the mode screen
		// also reloads the login.
		switch (a_RequestCode) {
		
			case REQUEST_CODE_ACCOUNT:
				getLogin();
				updateSubTexts();
				break;
					
			case REQUEST_CODE_MODE:
				getMode();
				getLogin();
				updateSubTexts();
				break;
				
			case REQUEST_CODE_ROAMING:
				getRoaming();
				updateSubTexts();
				break;
			case REQUEST_CODE_source:
			    // There is no break here, so the default logging also runs for the source request.
			    getsource();
			    updateSubTexts();
			default:
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onActivityResult : source requestCode "+a_RequestCode);
				break;
		}
	}
	
	/**
	 * Called when an item is clicked
	 */
	@Override
	public void onClick(View a_View) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onClick");
		
		switch (a_View.getId()) {
			
			case R.id.account:
				startActivityForResult(new Intent(this, SettingsAccountActivity.class),
									   REQUEST_CODE_ACCOUNT);
				break;
				
			case R.id.mode:
				startActivityForResult(new Intent(this, SettingsModeActivity.class),
									   REQUEST_CODE_MODE);
				break;
				
			case R.id.roaming:
				startActivityForResult(new Intent(this, SettingsRoamingActivity.class),
									   REQUEST_CODE_ROAMING);
				break;
			case R.id.source:
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"source clicked---------");
					// The source item opens the account status wizard with this action rather than
					// a settings screen.
					startActivityForResult(new Intent(this, SyncAccountStatusWizard.class).setAction("com.dalvato.service.sync.account.CheckAccountManager.VIEW_SYNC_DB"),
								   REQUEST_CODE_source);
					break;
		}
	}
}
