package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * Activity used to :
 * . explain synchronization
 * . go to preview step or next step (sync activity)
 */
public class ReminderActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ReminderActivity - ";
	
	/** Name of extra for the synchronization action to process */
	public static final String INTENT_SYNC_ACTION = "synaction";
	/** Action type for a backup */
	public static final int SYNC_ACTION_BACKUP = 1;
	/** Action type for a restore */
	public static final int SYNC_ACTION_RESTORE = 2;
	/** Action type for generic sync */
	public static final int SYNC_ACTION_SYNC = 3;
	/** ID for the notification reminder text */
	public static final int NOTIFICATION_ID = R.string.notification_reminder_text;
	
	/** Identifier of the operation to be processed */
	private int mSyncAction = SYNC_ACTION_SYNC;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}

		super.onCreate(icicle);
		// Must stay before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.reminder_activity);
		mButtonBackup = (Button)findViewById(R.id.button_accept);
		mButtonBackup.setOnClickListener(this);
		mButtonCancel = (Button)findViewById(R.id.button_decline);
		mButtonCancel.setOnClickListener(this);
		
		// A missing extra falls back to a generic sync.
		mSyncAction = getIntent().getIntExtra(INTENT_SYNC_ACTION, SYNC_ACTION_SYNC);
		
		TextView header = (TextView) findViewById(R.id.screen_header);
		TextView mBackupTextView = (TextView) findViewById(R.id.backup_reminder_text);
			
		switch(mSyncAction) {
			case SYNC_ACTION_BACKUP : 
				header.setText(R.string.backup_reminder_header);
				mBackupTextView.setText(R.string.backup_reminder_text);
				break;
		
			case SYNC_ACTION_SYNC : 
				// general sync, display the sync parameter
				header.setText(R.string.sync_reminder_header);
				mBackupTextView.setText(R.string.sync_reminder_text);
				break;
		}
			
		 // Cancel notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The string resource id doubles as the notification id and must match the id used when
		// posting it.
		nm.cancel(NOTIFICATION_ID);
	}

    private Button mButtonBackup;
    private Button mButtonCancel;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onActivityResult");
		}

		// Passes the child's result code on to this activity's caller and closes; the child's data
		// intent is dropped.
		setResult(a_ResultCode);
		finish();			
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}

		switch (v.getId()) {
        	case R.id.button_accept:
        		doNextStep();
        		break;
        	case R.id.button_decline:
        		doPreviewStep();
        		break;
        	default:
        		break;
		}			
	}
	
	/**
	 * Do next step : 
	 * . set terms as validated
	 * . start sync activity
	 */
	private void doNextStep() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "doNextStep");
		}

		// OK pressed, means that the user has validated the initial text
		// then the Terms of Service are validated
		PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "termsValidation", true);
		
		Intent i = new Intent(this, SyncActivity.class);
		
		// Backup products start SyncActivity as a backup; otherwise no action extra is sent.
		if (SyncManager.syncBackupProduct(this)) {
			
			// start sync activity as a backup
			i.putExtra(INTENT_SYNC_ACTION, SYNC_ACTION_BACKUP);
		}
		// Row 0 is sent as the database ids and row 1 as their sync modes.
		int[][] dbIdsAndSyncModes = SyncScheduleManager.getDbIdsAndSyncModesForAutoSync(this);
		
		i.putExtra("databasesids", dbIdsAndSyncModes[0]);
		i.putExtra("syncmodes", dbIdsAndSyncModes[1]);
		
		startActivity(i);
		// Finishing after the start means back from SyncActivity does not return to this screen.
		finish();
	}
	
	/**
	 * Do preview step :
	 * . set terms as not validated
	 * . finish activity
	 */
	private void doPreviewStep() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "doPreviewStep");
		}

		// Declining clears the terms flag and returns RESULT_CANCELED, the same code as the back
		// key.
		PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "termsValidation", false);
		setResult(RESULT_CANCELED);
		finish();
	}
}
