/*
 * Shows a backup, restore or sync run on screen: it starts the run by broadcasting a start command
 * and then draws progress and the outcome from the broadcasts that come back. onCreate reads the
 * launch intent and registers a SyncObserver. The observer hands progress Bundles to mHandler on
 * the main thread. onCreate also posts mDisplayPopupOrSync, which either starts at once, asks
 * about roaming, or waits for a network before calling startSync. mHandler merges each Bundle into
 * the progress fields, and updateResultsInUi either redraws the progress or, once the run has
 * finished, shows the result or an error popup. Popups and helper screens are launched for a
 * result with the REQUEST_CODE_* values and answered in onActivityResult. mPopupId holds the code
 * of the one open popup, so a second popup is not stacked on it and the open one can be closed
 * when a run restarts or ends.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.tools.SyncObserver;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;

/**
 * The Class SyncActivity.
 */
public class SyncActivity extends Activity implements View.OnClickListener {

	/**
	 * Logging
	 */
	private static final String TAG = "SyncActivity - ";

	/** Precision of the progress bar for each item. */
	private static final int PRECISION = 100;

	/** Main View buttons * */
	private Button mButton;
	/** The m status view. */
	private ImageView mStatusView;
	/** The progress view. */
	private ProgressBar mProgressView;
	/** The m contact count. */
	private TextView mViewItemsCount;
	/** The m text view. */
	private TextView mTextView;
	/** The m status. */
	private TextView mStatus;
	/** The m sync number. */
	private TextView mName;
	/** Progress Bar. */
	private ProgressBar mProgressBar;

	/** The current sync step. */
	private String mSyncStep;
	/**
	 * The m text.
	 */
	private String mText;
	/**
	 * The m item name.
	 */
	private String mItemName;
	/** The m items count. */
	private int mItemsCount;
	/** The m current item. */
	private int mCurrentItem;
	/** The m current size. */
	private long mCurrentSize;
	/** The m total size. */
	private long mTotalSize;

	/**
	 * Display name of the database now being processed, set from the "DatabaseId" key in mHandler
	 * and passed into the item step text by String.format; ids the handler does not map reset it
	 * to "".
	 */
	private String mDbName = "";

	/** Sync Intent Parameters. */
	/** the list of database Ids to select. */
	public static final String INTENT_SYNC_DB_IDS = "databasesids";
	/** the list of modes for each selected database. */
	public static final String INTENT_SYNC_MODES = "syncmodes";
	/** Resume sync. */
	public final static String INTENT_SYNC_RESUME = "resumesync";
	/** list of photo media selected. */
	public static final String INTENT_PHOTO_IDS = "photoids";
	/** list of video media selected. */
	public static final String INTENT_VIDEO_IDS = "videoids";
	/** exclude all photo media. */
	public static final String INTENT_EXCLUDE_PHOTOS = "excludephotos";
	/** exclude all Video media. */
	public static final String INTENT_EXCLUDE_VIDEOS = "excludevideos";
	/** waitfor3g. */
	public static final String INTENT_WAIT_FOR_3G = "waitfor3g";

	/**
	 * the sync parameters are valid values for INTENT_SYNC_ACTION parameter. It is
	 * used to know if this activity have to launch a Backup, a Restore or a Sync (by
	 * default) action
	 */
	public static final String INTENT_SYNC_ACTION = "synaction";
	/** To launch a Backup action. */
	public static final int SYNC_ACTION_BACKUP = 1;
	/** To launch a Restore action. */
	public static final int SYNC_ACTION_RESTORE = 2;
	/** The Constant SYNC_ACTION_SYNC. */
	public static final int SYNC_ACTION_SYNC = 3;
	/** The Constant SYNC_ACTION_NONE. */
	public static final int SYNC_ACTION_NONE = 0;
	/** Showing the result of a sync. */
	public static final String INTENT_SHOW_SYNC_RESULT = "showsyncresult";

	/** Intent sent. */
	/**
	 * Started when the synchro is finished.
	 */
	public static final String ACTION_SYNC_COMPLETED = "com.dalvato.phonebackup.SYNC_COMPLETED";
	/**
	 * Started when the synchro is not allowed.
	 */
	public static final String ACTION_SYNC_NOT_ALLOWED = "com.dalvato.phonebackup.SYNC_NOT_ALLOWED";

	/**
	 * An unused request code.
	 */
	private static final int REQUEST_CODE_NONE = -1;
	/**
	 * Request code for network dialog.
	 */
	private static final int REQUEST_CODE_NETWORK_ALERT = 0;
	/**
	 * Request code for sync error dialog.
	 */
	private static final int REQUEST_CODE_SYNC_ALERT = 1;
	/**
	 * Request code for bad account dialog.
	 */
   	private static final int REQUEST_CODE_BAD_ACCOUNT = 2;
	/**
	 *  Request code for confirm abort sync dialog
	 */
	private static final int REQUEST_CODE_CONFIRM_ABORT = 3;
	/**
	 *	Request code for confirm roaming activity.
	 */
	private static final int REQUEST_CODE_CONFIRM_ROAMING = 4;
	/**
	 *	Request code for bad account alert.
	 */
	private static final int REQUEST_CODE_ALERT_BAD_ACCOUNT = 5;
	/**
	 *	Specialm popup if application version is deprecated.
	 */
	private static final int REQUEST_CODE_VERSION_CRITICAL = 6;
	/**
	 *	Specialm popup if application version is old.
	 */
	private static final int REQUEST_CODE_VERSION_AVAILABLE = 7;
	/**
	 *	Specialm popup if an access token or an auth code is missing.
	 */
	private static final int REQUEST_CODE_AUTH_NEEDED = 8;
	/**
	 * 	Specialm popup to show DB Server full error message.
	 */
	private static final int REQUEST_CODE_SERVER_FULL = 9;
	/**
	 * 	Specialm popup to show DB client full error message.
	 */
	private static final int REQUEST_CODE_CLIENT_FULL = 10;

	/** Popup Id. */
	private int mPopupId	= REQUEST_CODE_NONE;

	/**
	 * Next start on a resume sync.
	 */
	private boolean mResumeSync;
	/**
	 * Flag to save synchronization state. True if the process is ended. (no matter
	 * the returned code).
	 */
	private boolean mSyncFinished;
	/**
	 * Flag to save synchronization state. True just after successful authentication.
	 */
	private boolean mSyncHasBegun;

	/**
	 * The sync error.
	 */
	private int mSyncError;
	/**
	 * Flag to save synchronization state. True if sync was stopped by MS or user.
	 */
	private boolean mSyncStopped;
	/**
	 * Flag to save bad account state.
	 */
	private boolean mBadAccountStarted;

	/**
	 * IntentFilter used for broadcast receiver.
	 */
	private IntentFilter mIntentFilter;

	/**
	 * Sync Observer.
	 */
	private SyncObserver mSyncObserver;
	/**
	 * True when the inflated layout has a db_sync_status view; it selects the per-database result
	 * in displayFullSyncResult and keeps the screen open after the storage-full popups are
	 * dismissed.
	 */
	private boolean mFullSyncResult;

	/**
	 * Required database ids from the launch intent; onCreate finishes with RESULT_CANCELED when
	 * they or mSyncModes are null, and every start path passes them to startSync.
	 */
	private int[] mDbIds;
	/**
	 * Intent to manage the on click event.
	 */
	private Intent mShowDbIntent;
	/** The current sync action as defined with SYNC_ACTION_* constants. */
	private int mSyncAction = SYNC_ACTION_SYNC;
	/**
	 * Notification Manager used to show the first sync notification.
	 */
	private NotificationManager mNotifManager;
	/**
	 * Selected photo ids as strings; a restore sends them as-is as "photoguids", the other actions
	 * parse them to long with getLongArray.
	 */
	private String[]	mPhotoIds;
	/**
	 * Selected video ids as strings, handled like mPhotoIds but under the video keys.
	 */
	private String[]	mVideoIds;
	/**
	 * Sent with the photo strings only for a restore; it also takes part in mSyncingMultimedia.
	 */
	private boolean		mExcludePhotos;
	private boolean		mExcludeVideos;
	/**
	 * Required with mDbIds; passed unchanged as the "syncmodes" extra of the start broadcast.
	 */
	private int[]		mSyncModes;
	/**
	 * When set, and neither the Wi-Fi shortcut nor the roaming popup applies, the start goes
	 * through waitFor3gAndStartSync instead of starting at once.
	 */
	private boolean 	mWaitFor3g;
	/**
	 * Set to true only when the user accepts the roaming popup; the later restarts pass it to
	 * startSync, so the consent carries over to them.
	 */
	private boolean 	mAcceptRoaming;
	/**
	 * Same object as this, assigned in onCreate; the preference, notification and network helpers
	 * take it, so it is null before onCreate runs.
	 */
	private Context		mContext;
	
	/**
	 * True when photo or video ids were given and not excluded; after a successful auth-needed
	 * screen, this makes the activity finish with result 1801 instead of restarting the run here.
	 */
	private boolean mSyncingMultimedia	= false;
	/**
	 * Last positive angle reported by the orientation listener; it stays ORIENTATION_UNKNOWN until
	 * the first reading, and that first reading triggers blockOrientation once.
	 */
	private int		mDeviceOrientation	= OrientationEventListener.ORIENTATION_UNKNOWN;
	private OrientationEventListener mOrientationEventListener = null;

	/**
	* Launches the synchronization if the application has all requirements, display the popup if it is not the case.
	*
	*/
	private final Runnable mDisplayPopupOrSync = new Runnable() {
		
		// Runs from the handler queue after onCreate has returned. The branches are tried in
		// order: a Wi-Fi-only setting while on Wi-Fi starts at once and skips the roaming check;
		// roaming without a stored consent asks the user, and the answer comes back as
		// REQUEST_CODE_CONFIRM_ROAMING; otherwise the run waits for a network if asked to, or
		// starts directly.
		public void run() {
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP", "SyncActivity - mDisplayPopupOrSync.run()");

			if (SyncManager.syncOverWifi(mContext) && PhoneStateManager.isWifiNetWork(mContext))
				startSync(mDbIds, mSyncModes, mResumeSync, false);

			else if(!PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", false) && PhoneStateManager.isRoamingNetwork(mContext))
				PopupActivity.launchPopupNoTitle(SyncActivity.this, R.string.popup_roaming, R.string.button_yes, R.string.button_no, REQUEST_CODE_CONFIRM_ROAMING);				
			
			else if(mWaitFor3g)
				waitFor3gAndStartSync();
				
			else	
				startSync(mDbIds, mSyncModes, mResumeSync, false);				
		}
	};

	/**
	 * Debug aid only: logs the raw flag word and which of three launch flags are set; a null
	 * intent logs nothing.
	 */
	private void logFlags( Intent a_Intent ) {
		if (a_Intent != null) {

			int flags = a_Intent.getFlags();
			if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - FLAGS = "+flags );
			// A flag counts as present only when all of its bits are set in the flag word.
			if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - found FLAG_ACTIVITY_NEW_TASK" );
			if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == Intent.FLAG_ACTIVITY_SINGLE_TOP) if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - found FLAG_ACTIVITY_SINGLE_TOP" );
			if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP) if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - found FLAG_ACTIVITY_CLEAR_TOP" );
		}
	}

	/**
	 * Sets up the screen, then takes one of three paths chosen by the intent action. A
	 * notification-click shows the screen for a run already in progress and waits for broadcasts.
	 * A storage-full result shows that result at once. Every other launch reads the run parameters
	 * and posts the start.
	 */
	@Override
	public void onCreate(final Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate");

		super.onCreate(icicle);

		// init intent to manage the on click event.
		mShowDbIntent = AppConfig.getSyncAccountIntent(this);

		/** Get the {@link NotificationManager} to show notification. */
		mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		logFlags( getIntent() );
		
		mContext = this;
		
		/* Track the device orientation to lock the screen orientation. */
		 mOrientationEventListener = new OrientationEventListener (SyncActivity.this, SensorManager.SENSOR_DELAY_UI) {

			@Override
			public void onOrientationChanged(int orientation)
			{
				// bNotify is taken before the field is updated, so blockOrientation runs only on
				// the first usable reading after the state was unknown; later angle changes only
				// update mDeviceOrientation.
				boolean bNotify = (mDeviceOrientation == ORIENTATION_UNKNOWN);
				// Only angles above 0 are stored, so ORIENTATION_UNKNOWN (-1) and an exact 0
				// reading leave the field unchanged.
				if (orientation > 0)
				{
					mDeviceOrientation = orientation;
					if (bNotify)
					{
						blockOrientation();
					}
				}
			}
		};

		// modeShowSync is true only for the notification-click action, and then no start is
		// posted. showSyncResult is true only for the sync-result action carrying one of the two
		// storage-full codes.
		final boolean modeShowSync;
		boolean showSyncResult;
		final String action=getIntent().getAction();
		
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: action = " + action);
		if (action!=null) {
			if(action.equalsIgnoreCase("com.dalvato.phonebackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT")) {
				showSyncResult=true;
				modeShowSync=false;

				// For the result action only codes 8212 and 8224 keep showSyncResult true and hide
				// the notification. Any other code, for example 0, falls into the normal path, and
				// that path then requires the database extras or the activity finishes cancelled.
				mSyncError = getIntent().getIntExtra("syncretcode", 0);
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: retcode = " + mSyncError);
				// client full or server full
				if (   (mSyncError == 8212)
					|| (mSyncError == 8224) ) {
					SyncManager.hideNotification(mContext, true);
				} else
					showSyncResult=false;

			} else if(action.equalsIgnoreCase("com.dalvato.phonebackup.intent.action.NOTIFICATION_CLICKED")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: ACTION_NOTIFICATION_CLICKED");
				modeShowSync=true;
				showSyncResult=false;
			} else {
				modeShowSync=false;
				showSyncResult=false;
			}
			
		} else {
			modeShowSync=false;
			showSyncResult=false;
		}

		/**
		 * Set the view for the sync activity
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before setContentView, or the window feature can
		// no longer be changed.
		setContentView(R.layout.sync_activity);
		
		if (!showSyncResult) {

			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: mSyncAction initialization begin");
			// A missing action extra means a plain sync.
			mSyncAction = getIntent().getIntExtra(INTENT_SYNC_ACTION, SYNC_ACTION_SYNC);
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: mSyncAction initialization end");

			mResumeSync 	= getIntent().getBooleanExtra(INTENT_SYNC_RESUME, false);
			mDbIds			= getIntent().getIntArrayExtra(INTENT_SYNC_DB_IDS);
			mSyncModes		= getIntent().getIntArrayExtra(INTENT_SYNC_MODES);
			mPhotoIds		= getIntent().getStringArrayExtra(INTENT_PHOTO_IDS);
			mVideoIds		= getIntent().getStringArrayExtra(INTENT_VIDEO_IDS);
			mExcludePhotos	= getIntent().getBooleanExtra(INTENT_EXCLUDE_PHOTOS, false);
			mExcludeVideos	= getIntent().getBooleanExtra(INTENT_EXCLUDE_VIDEOS, false);
			mWaitFor3g = getIntent().getBooleanExtra(INTENT_WAIT_FOR_3G, false);

			// Example: photo ids given with excludePhotos true and no video ids gives false; video
			// ids given and not excluded gives true.
			mSyncingMultimedia =	(mPhotoIds != null && !mExcludePhotos)
								||	(mVideoIds != null && !mExcludeVideos);
			/** Check the mandatory parameters. **/
			if ((mDbIds == null) || (mSyncModes == null)) {
				if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - onCreate wrong parameters in intent");
				// Without database ids or modes there is nothing to start. Returning here skips
				// the receiver registration, so mSyncObserver stays null and onDestroy skips the
				// unregister.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}

		/** Description field after progress bar. **/
		mName = (TextView) findViewById(R.id.contact_name);
		/** Description field after status bar. **/
		mStatus = (TextView) findViewById(R.id.sync_status);
		/** Header text view. **/
		final TextView header = (TextView) findViewById(R.id.screen_header);
		/** Description field after result bar. **/
		mTextView = (TextView) findViewById(R.id.sync_type);

		// Header and progress label follow the action; an unknown action logs and keeps the
		// layout's default texts.
		if (!showSyncResult) {
			/** Sets the description filed. **/
			switch (mSyncAction) {
			case SYNC_ACTION_BACKUP:
					mTextView.setText(R.string.backup_progress);
					header.setText(R.string.backup_header);
					break;
			case SYNC_ACTION_RESTORE:
					mTextView.setText(R.string.restore_progress);
					header.setText(R.string.restore_header);
					break;
			case SYNC_ACTION_SYNC:
					mTextView.setText(R.string.sync_progress);
					header.setText(R.string.sync_header);
					break;
			default:
				if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - onCreate: unknown syncAction: " + mSyncAction);
				break;
			}
		}

		/** Progress view. **/
		mProgressView = (ProgressBar) findViewById(R.id.animation);
		/** Status view. **/
		mStatusView = (ImageView) findViewById(R.id.status);
		/** Number of items to sync. **/
		mViewItemsCount = (TextView) findViewById(R.id.contact_count);
		// Hidden until an "ItemsCount" message with a non-zero count arrives.
		mViewItemsCount.setVisibility(View.INVISIBLE);
		/** Progress bar view. **/
		mProgressBar = (ProgressBar) findViewById(R.id.contact_progress_bar);
		// mItemsCount is still 0 here, so the maximum starts at 0; mHandler sets the real maximum
		// as count times PRECISION.
		mProgressBar.setMax(mItemsCount);
		mButton = (Button) findViewById(R.id.stop_sync);
		mButton.setOnClickListener(this);
		
		// The layout variant decides which result view is used later, so this is checked once,
		// right after setContentView.
		mFullSyncResult= (findViewById(R.id.db_sync_status) != null);
		
		/** Intent filter for broadcast receiver. **/
		mIntentFilter = new IntentFilter("com.dalvato.sync.client.phonebackup.syncterminated");
		// Three sync-engine actions plus the Wi-Fi auth request reach the observer.
		mIntentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstate");
		mIntentFilter.addAction("com.dalvato.sync.client.phonebackup.synccannotstart");
		// The observer created next gets mHandler, an instance field that is initialised before
		// onCreate runs, so broadcast data reaches the views on the main thread. It is registered
		// as not exported and unregistered in onDestroy.
		mIntentFilter.addAction(SyncManager.ACTION_WIFI_AUTH_REQUESTED);

		/**
		 * Init observer with this activity as intent receiver. Use a Handler in order
		 * to call the graphic intents on the main thread
		 */
		mSyncObserver = new SyncObserver(this, mHandler, null, 1);
		/** Registering broadcast receiver. Not exported, so other apps cannot send it these actions. **/
		registerReceiver(mSyncObserver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

		if(!showSyncResult)
		{
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - !showSyncResult");
			if (!modeShowSync)
			{
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: Not Mode Show Sync");
				// Posted rather than called, so the start decision and any popup run after
				// onCreate has finished.
				mHandler.post(mDisplayPopupOrSync);
			} else 
			{
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onCreate: Mode Show Sync");		
			}				
		}
		else
		{
			// display sync result
			mSyncFinished = true;
			// The result path marks the run finished first, so Back and the button act on a
			// finished run, then hides every progress view before drawing the result.
			mProgressView.setVisibility(View.INVISIBLE);
			mStatus.setVisibility(View.INVISIBLE);
			mName.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mViewItemsCount.setVisibility(View.INVISIBLE);
			displaySyncResult();
		}
	}

	/**
	 * 
	 * Block orientation all the time, except rotatation to a portrait lock.
	 * 
	 */
	private void blockOrientation() {
		// Locks the requested orientation to the current configuration. Portrait locks portrait.
		// Landscape picks portrait when the device angle is 45–135 and landscape otherwise, but
		// requests nothing while the angle is still unknown (negative). Any other configuration
		// locks to NOSENSOR. Example: landscape configuration with the device reporting 90 degrees
		// requests portrait. Each branch calls setRequestedOrientation only when the requested
		// value differs.
		final int iOrientation = getRequestedOrientation();
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - blockOrientation: getRequestedOrientation() "+getRequestedOrientation());
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// portrait
				if (iOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - blockOrientation: SCREEN_ORIENTATION_PORTRAIT");
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// landscape
				if (iOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - blockOrientation: SCREEN_ORIENTATION_LANDSCAPE");
					if (mDeviceOrientation >= 0) {
						if (    (mDeviceOrientation >= 45)
							&&  (mDeviceOrientation <= 135) ) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					}
				}
				break;
			default :
				// all orientation
				if (iOrientation != ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - blockOrientation: SCREEN_ORIENTATION_NOSENSOR");
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}
				break;					
		}
	}

	/**
	 * 
	 * Force blocking orientation
	 * 
	 */
	@Override
	protected void onResume() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onResume");
		// The listener is enabled only where the sensor can report angles; blockOrientation still
		// runs right away, so the lock applies even without a sensor.
		if (mOrientationEventListener.canDetectOrientation())
			mOrientationEventListener.enable(); 
		blockOrientation();
		super.onResume();
	}

	/**
	 * 
	 * Close orientation listener
	 * 
	 */
	 @Override
	protected void onPause() {
		 if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onPause");
		// Disabled with the same check used in onResume, so the listener is only toggled where it
		// was enabled.
		if (mOrientationEventListener.canDetectOrientation() )
			mOrientationEventListener.disable(); 
		super.onPause();
	 }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The notification is hidden on every destroy, including Back, before the receiver is
		// removed.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onDestroy");
		// close notification, if not already done (i.e. button back pressed)
		SyncManager.hideNotification(mContext, true);

		// Null when onCreate finished early, and reset after unregistering so a second call does
		// nothing.
		if (mSyncObserver != null) {
			unregisterReceiver(mSyncObserver);
			mSyncObserver = null;
		}
		
		super.onDestroy();
	}
	
	/*
	 * Intercept back button (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Back is taken over only while a run is active and not already stopped. In that case the
		// run is stopped without the confirm popup used by the button, the interruption is
		// recorded with value 1, and the key is consumed.
		boolean processed;
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - dispatchKeyEvent");
		// Only key-down events are looked at; key-up and other events go straight to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// When the condition fails, control falls into default, so processed becomes false
				// and Back keeps its normal behaviour, which closes a finished screen.
				if (!mSyncFinished && !mSyncStopped) {
					SyncManager.stopSync(this, false);
					mSyncStopped = true;
					// interrupted by the user
					PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "syncinterruptedby", 1);
					processed = true;				
					break;
				}
			default:
				processed = false;
				break;
			}
		} else {
			processed = false;
		}
		return processed || super.dispatchKeyEvent(event);
	}

	/**
	 * Asks for a confirmation before stopping the sync, when Cancel button is clicked.
	 */
	protected void onClickCancel() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onClickCancel");

		// nResid stays 0 when mSyncAction matches no case; the popup answer is handled as
		// REQUEST_CODE_CONFIRM_ABORT in onActivityResult.
		int nResid = 0;
		/** Sets the popup text. **/

		switch (mSyncAction) {
		case SYNC_ACTION_BACKUP:
				nResid = R.string.stop_backup;
				break;
		case SYNC_ACTION_RESTORE:
				nResid = R.string.stop_restore;
				break;
		case SYNC_ACTION_SYNC:
				nResid = R.string.stop_sync;
				break;
		default:
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - onClickCancel: unknown syncAction: " + mSyncAction);
			break;
		}
		// Recording the popup lets updateResultsInUi and mHandler close it with finishActivity if
		// the run ends or restarts while it is open.
		mPopupId = REQUEST_CODE_CONFIRM_ABORT;
		PopupActivity.launchPopupNoTitle(this, nResid, R.string.button_yes, R.string.button_no, mPopupId);
	}

	/**
	 * Launch the sync with correct parameters.
	 */
	private void startSync(final int[] DbIds, final int[] a_SyncModes, final boolean a_Resume, final boolean a_ConfirmRoaming) {

		// Builds the start command from the given ids, modes and flags plus the media fields, and
		// broadcasts it; progress then comes back through SyncObserver. It touches no view, and it
		// can run on the waiting thread of waitFor3gAndStartSync.
		if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - "+"startSync---------------1---" );
	
		/* 
		 * Reset the first sync flag once so that the first source
		 * notification is shown again.
		 */
		boolean isShowFirstUseContactSource = PreferenceManagerSql.getBoolean(mContext,
							PreferencesManager.PREFS_NAME, "FirstUseContactSourceNotification",
							false );
		
		// When AppConfig forces it and the marker preference is still false, the marker is set,
		// "firstsync" is cleared and the static flag is turned off. Example: both preferences
		// false gives marker true, firstsync false, so the notification below is shown once; on
		// the next call nothing is reset.
		if( AppConfig.FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION && !isShowFirstUseContactSource ) {
			if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - "+"Re Setting first sync flag as false to show notification on application upgrade" );
			PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
						"FirstUseContactSourceNotification", true );
			PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
						"firstsync", false );
			AppConfig.FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION = false;
		}

		/*  Show the first source notification while the first sync flag is not set. */
		boolean isFirstSync = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
							"firstsync", false );
		
		if (AppConfig.DEBUG) Log.e( "PHONEBACKUP", "SyncActivity - "+"first sync====="+isFirstSync );
		
		// A stored roaming consent and the per-call confirmation are combined, so either one sends
		// roaming true.
		boolean roaming = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
			"roaming", false);

		// The first-source notification is shown at most once per cleared "firstsync" flag,
		// because the flag is set right after it.
		if( isFirstSync == false ) {

			if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - "+"first sync====="+isFirstSync );
			
			String sNotification_first_source = mContext.getString( R.string.notification_first_source_sync );
			showNotif( sNotification_first_source );

			/* Now you can set first sync flag as set */
			PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
							"firstsync", true );
			if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - "+"Setting first sync flag as done" );
		}

		if( !roaming )
			roaming = a_ConfirmRoaming;
		
		// Media bits are OR-ed in: photos add 4 and videos add 2, so both selected gives 6 and
		// none gives 0.
		int mediaType = 0;
		final Intent i = new Intent("com.dalvato.sync.client.phonebackup.startsync");
		i.putExtra("synccmd", 1);
		i.putExtra("databases", DbIds);
		i.putExtra("syncmodes", a_SyncModes);
		i.putExtra("resume", a_Resume);
		i.putExtra("roaming", roaming);
		i.putExtra("synctype", 0);
		i.putExtra("retrysync", false);
		i.putExtra("stopifnochange", false);
		
		// A restore sends the raw id strings and the exclude flags; backup and sync send parsed
		// long ids and no exclude flags.
		if (mPhotoIds != null) {
			// photo media
			mediaType |= 4;
			if (mSyncAction == SYNC_ACTION_RESTORE) {
				i.putExtra("photoguids", mPhotoIds);
				i.putExtra("excludephotoguids", mExcludePhotos);
			}
			else
				i.putExtra("photoids", getLongArray(mPhotoIds));
		}

		if (mVideoIds != null) {
			// video media
			mediaType |= 2;
			if (mSyncAction == SYNC_ACTION_RESTORE) {
				i.putExtra("videoguids", mVideoIds);
				i.putExtra("excludevideoguids", mExcludeVideos);
			}
			else
				i.putExtra("videoids", getLongArray(mVideoIds));
		}

		i.putExtra("mediatype", mediaType);

		// Fire-and-forget: no reply comes from this call, and any failure only shows up later as a
		// SyncError message.
		mContext.sendBroadcast(i);
	}

    /**
     * Posts the first-source notification only when AppConfig.SHOW_NOTIFICATION is set. It uses
     * the message's string resource id as the notification id, so a repeated call replaces the
     * earlier notification instead of adding one.
     */
    private void showNotif(String msg) {

			if (AppConfig.DEBUG) Log.d( "PHONEBACKUP_SRV", "SyncActivity - "+"showNotif" );

         boolean mShowNotification = AppConfig.SHOW_NOTIFICATION;
			if (AppConfig.DEBUG) Log.d( "PHONEBACKUP_SRV", "SyncActivity - "+"showNotif value from service factory : "+ mShowNotification );

			if(mShowNotification) {

					if (AppConfig.DEBUG) Log.d( "PHONEBACKUP_SRV", "SyncActivity - "+"showing notification in showNotif method" );

					// FLAG_AUTO_CANCEL removes the notification once the user taps it.
					Notification notif = new Notification(R.drawable.icon_status_bar_warning, msg, 0);
					notif.flags |= Notification.FLAG_AUTO_CANCEL;

					// The shared account intent gets its view-database action only when AppConfig
					// returned one.
					if( mShowDbIntent != null ) {
						mShowDbIntent.setAction("com.dalvato.service.sync.account.CheckAccountManager.VIEW_SYNC_DB");
					}

					notif.setLatestEventInfo(mContext, mContext.getText(R.string.notification_first_source_sync_title), msg,
					     PendingIntent.getActivity(mContext,0, mShowDbIntent, 0));
					mNotifManager.notify(R.string.notification_first_source_sync, notif);
				}
	}

    /**
     * Parses each id string to a long, keeping the order. Example: {"12","7"} gives {12L,7L}. A
     * non-numeric entry throws NumberFormatException out of startSync.
     */
    private long[] getLongArray(String[] a_Ids) {
    	long[] result = new long[a_Ids.length];
    	for (int i = 0; i < a_Ids.length; i++) {
    		result[i] = Long.parseLong(a_Ids[i]);
    	}
		return result;
	}

	/**
	 * Checks the network on a new thread once per second, at most 30 times, then calls startSync
	 * whether or not a connection appeared. Example: no network at all gives 30 checks with a
	 * one-second sleep after each, about 30 seconds, before the start. An interrupt only logs, and
	 * the loop goes on.
	 */
	private void waitFor3gAndStartSync() {

		if (AppConfig.DEBUG) Log.d( "PHONEBACKUP", "SyncActivity - "+"waitFor3gAndStartSync-------------------2" );
		final Thread thread = new Thread() {

			@Override
			public void run() {
				int count = 0;
				boolean connected;
				do {
					connected = PhoneStateManager.isNetworkConnected(SyncActivity.this);
					if (connected) {
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - connected!");
					} else {
						try {
							sleep(1000L);
						} catch (final InterruptedException e) {
							if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - onActivityResult", e);
						}
					}
					// count grows after every check, connected or not, so the 30-check limit also
					// bounds the loop when a sleep is cut short.
					++count;
				// we wait at most 30 seconds
				} while (!connected && (count < 30));
				startSync(mDbIds, mSyncModes, mResumeSync, mAcceptRoaming);
			}
		};
		thread.start();
	}

	/**
	 * Handles the answer from each popup or helper screen, chosen by the request code it was
	 * launched with; result 10 is passed on to the caller together with finish in several
	 * branches.
	 */
	@Override
	protected void onActivityResult(final int a_RequestCode, final int a_ResultCode, final Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onActivityResult");
		switch (a_RequestCode) {

		/*
		 * Network issue
		 */
        case REQUEST_CODE_NETWORK_ALERT:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - ------REQUEST_CODE_NETWORK_ALERT------");
			// Acts only while a popup is recorded. Result 10, or the complete network popup being
			// turned off, finishes with result 10. Otherwise RESULT_OK exits OK and any other
			// answer leaves the screen open.
			if (mPopupId != REQUEST_CODE_NONE) {
				mPopupId = REQUEST_CODE_NONE;
				if ( (a_ResultCode != 10) && AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE ) {
					if (a_ResultCode == RESULT_OK) {
						exitResultOK();
					}
				} else {
					setResult(10);
					finish();
				}
			}
            break;

        /*
		 * Sync issue
		 */
        case REQUEST_CODE_SYNC_ALERT:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - -------REQUEST_CODE_SYNC_ALERT-----");
			// Result 10 finishes with 10 and RESULT_OK exits OK; any other answer keeps mPopupId
			// set, so updateResultsInUi will not open another popup.
			if (mPopupId != REQUEST_CODE_NONE) {
		    	if (a_ResultCode == 10) {
		    		setResult(10);
		    		finish();
		    	}
				else if (a_ResultCode == RESULT_OK) {
					exitResultOK();
					mPopupId = REQUEST_CODE_NONE;
				}
	        }
			
            break;
        case REQUEST_CODE_BAD_ACCOUNT:
        	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - --------REQUEST_CODE_BAD_ACCOUNT----");
			// The account settings screen returned OK: progress views come back, the finished and
			// error state is cleared, and the same run is started again with the roaming consent
			// kept. Any other answer exits OK.
			if (a_ResultCode == RESULT_OK) {
        		
				mProgressView.setVisibility(View.VISIBLE);
				mStatus.setVisibility(View.VISIBLE);
				mName.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mBadAccountStarted = false;
				mSyncFinished = false;
				mSyncError = 0;
				startSync(mDbIds, mSyncModes, mResumeSync, mAcceptRoaming);

        	} else {
				exitResultOK();
        	}
			break;
        	
        case REQUEST_CODE_CONFIRM_ABORT:
        	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - -------REQUEST_CODE_CONFIRM_ABORT-----");
        	// The popup is cleared first, so a later error popup can still open.
        	if (mPopupId == REQUEST_CODE_CONFIRM_ABORT)
        		mPopupId = REQUEST_CODE_NONE;
        	if (a_ResultCode == RESULT_OK) {
				// If the engine is no longer running an unfinished job, the screen finishes with
				// 10. The stop request, view changes and preference write below still run, because
				// finish does not return early.
				if (!mSyncFinished && !TVoxSyncAccount.isSyncing(mContext)) {
					setResult(10);
					finish();
				}
				SyncManager.stopSync(this, false);
				mButton.setEnabled(false);
				mName.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mViewItemsCount.setVisibility(View.INVISIBLE);
				mSyncStopped = true;
	    		// The interruption value 1 goes through SharedPreferences in multi-process mode,
	    		// not through PreferencesManager as dispatchKeyEvent does, and commit writes it
	    		// before returning.
	    		SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, MODE_MULTI_PROCESS);
	    		SharedPreferences.Editor editor = settings.edit();
				// interrupted by the user
				editor.putInt("syncinterruptedby", 1);
				editor.commit();
        	}
			
            break;
        case REQUEST_CODE_CONFIRM_ROAMING:
        	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - ------REQUEST_CODE_CONFIRM_ROAMING------");

        	// Accepting roaming restarts with the confirmation flag, so roaming is sent as true
        	// even if no consent is stored; refusing exits OK.
        	if (a_ResultCode == RESULT_OK) {
        		mAcceptRoaming = true;
        		startSync(mDbIds, mSyncModes, mResumeSync, mAcceptRoaming);
        	}
        	else
        		exitResultOK();
        	break;
        case REQUEST_CODE_ALERT_BAD_ACCOUNT:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - -------REQUEST_CODE_ALERT_BAD_ACCOUNT-----");
			// With MSISDN authentication there are no credentials to enter, so the screen just
			// finishes; otherwise the account settings screen opens and its answer comes back as
			// REQUEST_CODE_BAD_ACCOUNT.
			if (SyncManager.syncAuthMsisdn(this)) {
				// no login/password needed if using MSISDN authentication
				finish();
				
			} else {
				mPopupId = REQUEST_CODE_NONE;
				// go to Settings Account activity
				final Intent i = new Intent(this, SettingsAccountActivity.class);
				startActivityForResult(i, REQUEST_CODE_BAD_ACCOUNT);
			}
            break;
        case REQUEST_CODE_VERSION_CRITICAL:
        	 if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - -------REQUEST_CODE_VERSION_CRITICAL-----");
        	// Result 10 and finish are set, then control falls into the next case. RESULT_OK there
        	// also starts the download and sets 10 again; any other answer calls exitResultOK,
        	// whose setResult replaces 10 with RESULT_OK.
        	setResult(10);
    		finish();
    		// falls through
        case REQUEST_CODE_VERSION_AVAILABLE:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - -----------REQUEST_CODE_VERSION_AVAILABLE-");
			// Accepting starts the download of the new version through PhoneBackupActivity and
			// closes with 10; declining exits OK.
			if (a_ResultCode == RESULT_OK) {
				PhoneBackupActivity.startDownloadNewVersion( SyncActivity.this );
    			setResult(10);        	
        		finish();
            	
        	} else {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - REQUEST_CODE_VERSION_AVAILABLE-------------else part run");
				exitResultOK();
        	}
            break;
        case REQUEST_CODE_AUTH_NEEDED:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - ---------REQUEST_CODE_AUTH_NEEDED---");
			// On OK a media run ends here with result 1801. Any other run resets its state and
			// restarts through waitFor3gAndStartSync, which waits for a network whatever
			// mWaitFor3g says. Any other answer finishes with 10.
			if (a_ResultCode == RESULT_OK) {
        		if (mSyncingMultimedia) {
						setResult( 1801 );
        			finish();
        		} else {
	    			mProgressView.setVisibility(View.VISIBLE);
					mStatus.setVisibility(View.VISIBLE);
					mName.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					mSyncFinished = false;
					mSyncError = 0;
        			waitFor3gAndStartSync();        			
        		}
        	} else {
    			setResult(10);        	
        		finish();        		
        	}
        	break;

        // Falls through to the client-full case: both storage-full popups close the screen with OK
        // only when there is no full result layout. With that layout the per-database result stays
        // visible.
        case REQUEST_CODE_SERVER_FULL:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - --------REQUEST_CODE_SERVER_FULL----");
        case REQUEST_CODE_CLIENT_FULL:
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP","SyncActivity - -------REQUEST_CODE_CLIENT_FULL----");
			if(!mFullSyncResult)
				exitResultOK();
            break;
        default:
			// Any code not listed, including the unused REQUEST_CODE_NONE, closes the screen with
			// RESULT_OK.
			exitResultOK();
            break;
        }
	}

	/**
	 * Allow to update main screen.
	 */
	private final Handler mHandler = new Handler() {

		// Each message Bundle can carry several keys. They are applied in a fixed order: database,
		// step, count, current item, name, sizes and error. updateResultsInUi then redraws once
		// per message.
		@Override
		public void handleMessage(final Message a_Msg) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage----------inside handler--");

			// Maps the engine's database id to a display name resource; ids not listed clear the
			// name.
			if (a_Msg.getData().containsKey("DatabaseId")) {
				int nDbId = a_Msg.getData().getInt("DatabaseId");
				switch (nDbId) {
					case 2 : // contact
						mDbName = getString(R.string.sync_contact_db);
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage----CONTACT--"+mDbName);
						break;
					case 64 : // sms
						mDbName = getString(R.string.sync_sms_db);
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage---SMS---"+mDbName);
						break;
					case 4 : // file
						mDbName = getString(R.string.sync_file_db);
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage--FILE----"+mDbName);
						break;
					case 4096 : // photo
						mDbName = getString(R.string.sync_photo_db);
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage--PHOTO---"+mDbName);
						break;
					case 8192 : // video
						mDbName = getString(R.string.sync_video_db);
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage--VIDEO-"+mDbName);
						break;
					case 2048 : // event
						mDbName = getString(R.string.sync_event_db);
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage---EVENT---"+mDbName);
						break;
					default :
						mDbName = "";
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage----default---mDbName"+mDbName);
				}
			}

			if (a_Msg.getData().containsKey("SyncStep")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage--SyncObserver.MESSAGE_SYNC_STEP-----------SyncStep");
				mSyncStep = a_Msg.getData().getString("SyncStep");
				// A step that begins a run, arriving while the screen shows a finished run, means
				// a new run started. Flags, counters and views are reset and any open popup is
				// closed. The nested if applies only when mSyncFinished is true.
				if (mSyncFinished)
				if (   (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences)))
					|| (mSyncStep.equalsIgnoreCase(getString(R.string.sync_intializing)))
					|| (mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting))) )	{
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage resuming sync");
					mSyncFinished = false;
					mSyncHasBegun = false;
					mSyncStopped = false;
					mButton.setText(R.string.button_stop);
					mProgressView.setVisibility(View.VISIBLE);
					mStatus.setVisibility(View.VISIBLE);
					mItemName = null;
					mItemsCount = 0;
					mCurrentItem= 0;
					mName.setText("");
					mName.setVisibility(View.VISIBLE);

					mProgressBar.setProgress(0);
					mProgressBar.setVisibility(View.VISIBLE);
					mViewItemsCount.setText("");
					mViewItemsCount.setVisibility(View.VISIBLE);
					if (mPopupId != REQUEST_CODE_NONE) {
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage remove popup");
						finishActivity(mPopupId);
						mPopupId = REQUEST_CODE_NONE;
					}
				}

				// A stopped run shows the suspending text for its action whatever the step.
				// Connecting clears mSyncHasBegun and authenticating sets it; the error handling
				// uses this flag for network codes and to record the interruption value 2. Any
				// other unknown step blanks the status text.
				if (mSyncStopped) {
					switch (mSyncAction) {
					case SYNC_ACTION_BACKUP:
							mText=getString(R.string.sync_backup_suspending);
							break;
					case SYNC_ACTION_RESTORE:
							mText=getString(R.string.sync_restore_suspending);
							break;
					case SYNC_ACTION_SYNC:
							mText=getString(R.string.sync_sync_suspending);
							break;
					default:
						if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - handleMessage: unknown syncAction: " + mSyncAction);
						break;
					}
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_connecting))) {
					mText=mSyncStep;
					mSyncHasBegun = false;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_authenticating))) {
					mText=mSyncStep;
					mSyncHasBegun = true;
				} else if (mSyncStep.equalsIgnoreCase(getString(R.string.sync_checking_differences))) {
					mText=mSyncStep;
				} else if ( (mSyncStep.equalsIgnoreCase(getString(R.string.sync_receive_item)))
							|| (mSyncStep.equalsIgnoreCase(getString(R.string.sync_send_item)))
							|| (mSyncStep.equalsIgnoreCase(getString(R.string.sync_sync_item))) ) {
					// Item steps are used as format patterns with the current database name as the
					// argument.
					mText=String.format(mSyncStep, mDbName);
				} else
					mText="";
			}
			// A new count restarts the item counter and clears the item name.
			if (a_Msg.getData().containsKey("ItemsCount")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handle message--------SyncObserver.MESSAGE_ITEMS_COUNT----ItemsCount");
				mCurrentItem = 0;
				mItemsCount = a_Msg.getData().getInt("ItemsCount");
				if (mItemsCount != 0) {
					mViewItemsCount.setVisibility(View.VISIBLE);
					// Example: 5 items with PRECISION 100 gives a maximum of 500. A count of 0
					// keeps the previous maximum, and updateResultsInUi hides the counter.
					mProgressBar.setMax(mItemsCount * PRECISION);
				}
				mItemName = "";
			}
			if (a_Msg.getData().containsKey("ItemCurrent")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handle message--------SyncObserver.MESSAGE_ITEM_CURRENT----ItemCurrent");
			    // Current item arrives as a long and is cut to int.
			    int previousItem=mCurrentItem;
			    mCurrentItem = (int) a_Msg.getData().getLong("ItemCurrent");
				// Clamped to the item count, for example 7 with a count of 5 becomes 5. Moving to
				// another item clears mTotalSize, so progress is based on item numbers until a new
				// "SizeTotal" arrives.
				if(mCurrentItem > mItemsCount)
					mCurrentItem = mItemsCount;
			    if(mCurrentItem != previousItem)
			        mTotalSize=0;
			}
			if (a_Msg.getData().containsKey("ItemName")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handle message--------SyncObserver.MESSAGE_ITEM_NAME----ItemName");
				String name = a_Msg.getData().getString("ItemName");
				// A null name keeps the previous one on screen.
				if (name != null)
					mItemName = name;
			}
			if (a_Msg.getData().containsKey("SizeCurrent")) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handle message--------SyncObserver.MESSAGE_SIZE_CURRENT----SizeCurrent");
			    mCurrentSize = a_Msg.getData().getLong("SizeCurrent");
			}
			if (a_Msg.getData().containsKey("SizeTotal")) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handle message--------SyncObserver.MESSAGE_SIZE_TOTAL----SizeTotal");
			    mTotalSize = a_Msg.getData().getLong("SizeTotal");
			}

			if (a_Msg.getData().containsKey("SyncError")) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - handleMessage sync finished---------SyncObserver.MESSAGE_SYNC_ERROR");
				// Any "SyncError" key ends the run, including 0; the value picks the result or
				// popup in updateResultsInUi.
				mSyncFinished = true;
				mSyncError = a_Msg.getData().getInt("SyncError");
			}
			WebView view;
			// The result WebView exists only in the full layout; it is kept from taking the
			// initial focus.
			view=(WebView)findViewById(R.id.sync_result_details_media);
			if(view!=null) view.getSettings().setNeedInitialFocus(false);
			updateResultsInUi();
		}
	};

	/**
	 * Updates the screen with the sync progress or the sync result.
	 */
	private void updateResultsInUi() {
		// Either draws the running progress or, after a "SyncError", acts on the final code. A
		// stopped run just finishes. Codes 0 and 8225 show the result. Each other known code has
		// its own popup or screen, and the remaining codes get a generic error popup. Most popups
		// are launched only while mPopupId is NONE.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi");
		// Any popup still open is closed before the final code is handled, so only the outcome
		// popup remains.
		if (mSyncFinished) {
			// check if we had to close the automaticsync confirm popup
			/** Manage Alert. **/
			if (mPopupId != REQUEST_CODE_NONE) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi");
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi remove popup");
				finishActivity(mPopupId);
				mPopupId = REQUEST_CODE_NONE;
			}
			if (mSyncStopped) {
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi");
				finish();
			} else {
				int nResid;
				// Progress widgets are hidden for every outcome that keeps the screen open.
				mProgressView.setVisibility(View.INVISIBLE);
				mStatus.setVisibility(View.INVISIBLE);
				mName.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mViewItemsCount.setVisibility(View.INVISIBLE);
            	// Check what type of error to display (0: ok, 8225: partial sync)
				if((mSyncError == 0) || (mSyncError == 8225)) {
                	// Both codes go to the completion screen or the success/partial text chosen in
                	// displaySyncResult.
                	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - "+"updateResultsInUi----mSyncError ==retcode.ok||retcode.partialsync ");
                	displaySyncResult();
				} else if(mSyncError != 0) {
                	
					if(mSyncError == 8224) { // server full
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi");
						// The interruption value is reset to 0 before the popup is shown.
						PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "syncinterruptedby", 0);
	            			
						if (mPopupId == REQUEST_CODE_NONE) {
            				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi");
            				mPopupId = REQUEST_CODE_SERVER_FULL;
            				nResid = R.string.popup_database_server_full;
            				// With the full layout the per-database result is drawn, and its
            				// return value, a media-specific message or 0, replaces the text; 0
            				// falls back to the generic message below.
            				if (mFullSyncResult) {
            					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - updateResultsInUi");
								nResid = displaySyncResult();			
            				}
            				if (nResid == 0)
            					nResid = R.string.popup_database_server_full;
            				
        					PopupActivity.launchPopupNoNegative(SyncActivity.this, R.string.popup_error_title, nResid, R.string.button_ok, mPopupId);
            			}

					
					} else if (mSyncError == 8212) { // client full
						// Handled like the server case, with the client-side popup and texts.
						PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "syncinterruptedby", 0);
						if (mPopupId == REQUEST_CODE_NONE) {
            				mPopupId = REQUEST_CODE_CLIENT_FULL;
            				nResid = R.string.popup_database_client_full;
            				if (mFullSyncResult) 
								nResid = displaySyncResult();			
            				if (nResid == 0)
            					nResid = R.string.popup_database_client_full;
        					PopupActivity.launchPopupNoNegative(SyncActivity.this, R.string.popup_error_title, nResid, R.string.button_ok, mPopupId);
            			}
					} else if(mSyncError == 8209) { // account error
						// Shown only while mBadAccountStarted is false and no popup is open; the
						// answer comes back as REQUEST_CODE_ALERT_BAD_ACCOUNT.
						if (!mBadAccountStarted && mPopupId == REQUEST_CODE_NONE) {
							mPopupId = REQUEST_CODE_ALERT_BAD_ACCOUNT;
							PopupActivity.launchPopupNoNegative(SyncActivity.this, R.string.popup_error_title, R.string.popup_account_error, R.string.button_ok, mPopupId);
						}						
					}
					else if (mSyncError == 8206) { // token renewal forbidden
						// One-button error popup; its answer is handled as
						// REQUEST_CODE_SYNC_ALERT.
						if (mPopupId == REQUEST_CODE_NONE) {
							mPopupId = REQUEST_CODE_SYNC_ALERT;		
							PopupActivity.launchPopupNoNegative(SyncActivity.this, R.string.popup_error_title, R.string.popup_renew_token_forbidden_error, R.string.button_ok, mPopupId);
						}						
					}
					else if(((mSyncError == 8196) || (mSyncError == 8233)) && !mSyncHasBegun) {
						// network issue before the sync has begun
						mButton.setText(R.string.button_done);
						// Reached for codes 8196 and 8233 only before authentication began; after
						// it, these codes take the generic branch. Title and second button stay 0
						// unless the complete network popup is enabled.
						int nResidTitle = 0;
						int nResidSecondButton = 0;
						if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
							nResidTitle = R.string.popup_error_title;
							nResidSecondButton = R.string.button_quit;
						}
						
            			// The Wi-Fi authentication message is used when the Wi-Fi-only setting is
            			// on and the device is on Wi-Fi, the same test used when choosing how to
            			// start.
            			if ( SyncManager.syncOverWifi(mContext) && PhoneStateManager.isWifiNetWork(mContext)) {
            				nResid = R.string.popup_network_issue_wifi_auth;
            			} else {
            				nResid = R.string.popup_network_issue;
            			}

						// The popup is launched with 10 as an extra argument, and its answer is
						// handled as REQUEST_CODE_NETWORK_ALERT.
						if (mPopupId == REQUEST_CODE_NONE) { // does not have popup
			    			 mPopupId = REQUEST_CODE_NETWORK_ALERT;
			    			 PopupActivity.launchPopup(SyncActivity.this,
		                		nResidTitle, getString(nResid), R.string.button_ok, nResidSecondButton, 10, mPopupId);
		    			}
					} else if (mSyncError == 8210) {
						// Two-button error popup answered as REQUEST_CODE_SYNC_ALERT, where result
						// 10 closes with 10.
						mButton.setText(R.string.button_done);

						if (mPopupId == REQUEST_CODE_NONE) { // does not have popup
							mPopupId = REQUEST_CODE_SYNC_ALERT;
							
							PopupActivity.launchPopup(SyncActivity.this,
		                		R.string.popup_error_title,
								getString(R.string.popup_updated_network_issue_text),
								R.string.button_ok,
		                		R.string.button_quit,
		                		10,
		                		mPopupId);
		    			}
					
					} else if (mSyncError == 8223) { // sync not allowed
						// Hands over to whatever screen handles ACTION_SYNC_NOT_ALLOWED and closes
						// with 10. If none exists the exception is only logged, and the screen
						// stays with its progress views hidden.
						try {
							startActivity(new Intent(ACTION_SYNC_NOT_ALLOWED));
	    					setResult(10);
	    	        		finish();
						} catch (final ActivityNotFoundException e) {
							if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - No activity found for: " + ACTION_SYNC_NOT_ALLOWED);
						}
					} else if (mSyncError == 8215) { // critical new version
		    			
						// Update popup answered as REQUEST_CODE_VERSION_CRITICAL, which closes the
						// screen whatever the answer.
						if (mPopupId == REQUEST_CODE_NONE) {
							
		    				mPopupId = REQUEST_CODE_VERSION_CRITICAL;
		    				PopupActivity.launchPopup(SyncActivity.this,
        							R.string.update_title,
                					R.string.update_critical_text,
                					R.string.button_yes,
                					R.string.button_no,
                					mPopupId);
		    					
						}
						
					} else if (mSyncError == 8232) { // authentication needed
		    			// Both auth codes open AuthNeededActivity directly, without checking or
		    			// setting mPopupId.
		    			startActivityForResult( new Intent(this,AuthNeededActivity.class), REQUEST_CODE_AUTH_NEEDED);
		    			
					} else if (mSyncError == 8217) { // authentication needed
						startActivityForResult( new Intent(this, AuthNeededActivity.class), REQUEST_CODE_AUTH_NEEDED);
					} else
					{
						// Other error
						if (mSyncHasBegun)
						{
							// interrupted by the server
							PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "syncinterruptedby", 2);
						}

						// Above, a run that had got past authentication records the interruption
						// value 2. The button turns into Done, and a generic two-button popup
						// follows unless one is already open.
						mButton.setText(R.string.button_done);
                		
    					if (mPopupId == REQUEST_CODE_NONE) { // does not have popup
			    			 mPopupId = REQUEST_CODE_SYNC_ALERT;
			    			 PopupActivity.launchPopup(SyncActivity.this,
		                		R.string.popup_error_title,
		                		getString(R.string.popup_updated_network_issue_text), R.string.button_ok, R.string.button_quit, 10, mPopupId);		        				
			    		}
                	}

				}
			}
		} else {

			// Running state: status text and item name as merged by mHandler.
			mStatus.setText(mText);
			mName.setText(mItemName);

			/** Display Progress bar. **/
			if (mItemsCount == 0) {
				// No count yet, so the counter is hidden.
				mViewItemsCount.setVisibility(View.INVISIBLE);

			} else {
				// For example 3 of 10 items shows "3/10"; the counter is not made visible again
				// after a stop.
				mViewItemsCount.setText(mCurrentItem+"/"+mItemsCount);
				if(!mSyncStopped)
			        mViewItemsCount.setVisibility(View.VISIBLE);
			 }
				
			// With a known item size, progress is the full items done plus the share of the
			// current one. Example: current 2, 30 of 120 bytes gives 1*100 + 3000/120 = 125 out of
			// 400 for 4 items. The size product is computed as long before the division. Without a
			// size it uses whole items, so item 2 gives 200.
			if(mTotalSize != 0)
		    	mProgressBar.setProgress((mCurrentItem - 1) * PRECISION + (int) (mCurrentSize * PRECISION / mTotalSize));
			else
			    // Use item number
			    mProgressBar.setProgress(mCurrentItem * PRECISION);
		}
	}
	/**
	 * Displays the sync result code after the sync process.
	 */
	private int displaySyncResult() {
		// Returns a popup message id for the storage-full branches, or 0. It first tries to hand
		// over to a completion screen, and only draws the result here when no activity handles
		// ACTION_SYNC_COMPLETED.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - displaySyncResult");

		// start the sync completed screen if any, otherwise show the result here
		int resid = 0;
		int nResid = 0;
		  
		try {
			// The interruption value is cleared before the start attempt, so it is reset even when
			// no completion screen exists.
			PreferencesManager.setInt(this, PreferencesManager.PREFS_NAME, "syncinterruptedby", 0);
			startActivity(new Intent(ACTION_SYNC_COMPLETED));
        	setResult(10);
    		finish();

        } catch (final ActivityNotFoundException e) {
        	// Fallback when no completion screen exists: the button becomes Done and the status
        	// icon is shown.
        	mButton.setText(R.string.button_done);
        	mStatusView.setVisibility(View.VISIBLE);
			/** Set the result message. **/
			switch (mSyncAction) {
			case SYNC_ACTION_BACKUP:
					// Code 0 picks the success text and any other code the partial text; an
					// unknown action leaves resid 0.
					resid = (mSyncError == 0) ? R.string.backup_success : R.string.backup_partial;
					break;
			case SYNC_ACTION_RESTORE:
					resid = (mSyncError == 0) ? R.string.restore_success : R.string.restore_partial;
					break;
			case SYNC_ACTION_SYNC:
					resid = (mSyncError == 0) ? R.string.sync_success : R.string.sync_partial;
					break;
			default:
				if (AppConfig.DEBUG) Log.e("PHONEBACKUP", "SyncActivity - updateResultsInUi: unknown syncAction: " + mSyncAction);
				break;
			}
			
			// The full layout gets the per-database breakdown and its media message id; the simple
			// layout only shows the result text.
			if(mFullSyncResult)
				nResid = displayFullSyncResult(resid);			
				
			else
				mTextView.setText(resid);
		}
		return nResid;
	}

	/**
	 * Parse sync history for builing full sync result.
	 */
	private int displayFullSyncResult(final int a_SyncResultId) {
		// Draws the result from the stored history: each known database gets a "name: status"
		// line, and media databases add a link block in the WebView. It returns a media-specific
		// storage-full message id when a photo or video database failed for lack of space, and 0
		// otherwise.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - displayFullSyncResult-------");
		final SyncProvider.TVoxSyncHistory lastSync = SyncProvider.loadHistory(this);
		// for db status
		final StringBuilder builder = new StringBuilder();
		int nResid = 0;
		int status = 0;
		int dbName = 0;
		boolean hasMedia=false;
		String text;
		
		// Any non-zero final code, partial sync included, switches the status icon to the failure
		// tick.
		if(mSyncError != 0)
    		mStatusView.setImageResource(R.drawable.tick_sync_nok);

		/** Set the result message. **/
		mTextView.setVisibility(View.INVISIBLE);
		
		
		TextView result = (TextView)findViewById(R.id.sync_result);
		result.setVisibility(View.VISIBLE);
		// A result id of 0 leaves the view's existing text.
		if (a_SyncResultId != 0) result.setText(a_SyncResultId);

		/*
		 * Specific code for historical
		 */
		if (lastSync.Databases != null) {
			// The engine's history list is cast to TDataBaseParameters entries; a null list yields
			// an empty status block.
			for (TDataBaseParameters dataBaseParams : (ArrayList<TDataBaseParameters>) lastSync.Databases) {
				// true if the current database is a media one
				boolean currentMedia = false;
				switch (dataBaseParams.DbId) {
			        case 2: // contact
			        	dbName = R.string.database_contact;
			        	break;
			        case 64: // sms
			        	dbName = R.string.database_sms;
			        	break;
			        case 4096: // photo
			        	dbName = R.string.database_photo;
			        	hasMedia=true;
			        	currentMedia=true;
			        	break;
			        case 8192: // video
			        	dbName = R.string.database_video;
			        	hasMedia=true;
			        	currentMedia=true;
			        	break;
			        default:
			        	break;
				}

				// Maps each database's last error to a status line; when several media databases
				// report storage full, the last one decides nResid.
				switch (dataBaseParams.LastError) {
				case 0:
					status = R.string.history_status_ok;
					break;
				case 8225:
					status = R.string.history_status_partial_sync;
					break;
				case 8212:
					status = R.string.history_status_database_client_full;
		        	if(currentMedia)
		        		nResid = R.string.popup_database_client_full_media;

					// A media database that failed for lack of space returns the media-specific
					// popup message instead of the generic one.
					break;
				case 8224:
					status = R.string.history_status_database_server_full;
					if(currentMedia)
		        		nResid = R.string.popup_database_server_full_media;
					break;
				default:
					status = R.string.history_status_ko;
				}

				// append text to display the status of each database
				if (builder.length() > 0) builder.append("\n");
				// A line is joined with a newline only after the first one, so the block has no
				// leading blank line.
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - "+"displayFullSyncResult dbResId "+dbName+" dbStatusResId "+status);
				// Only entries with both a name and a status resource produce a line.
				if ((dbName != 0) && (status != 0))
					builder.append(String.format(getString(R.string.db_sync_status), getString(dbName), getString(status)));
			}
		}

		TextView dbStatus	=	(TextView) findViewById(R.id.db_sync_status);
		dbStatus.setVisibility(View.VISIBLE);
		dbStatus.setText(builder);

		TextView history	=	(TextView) findViewById(R.id.sync_result_details);
		history.setVisibility(View.VISIBLE);
		
		WebView view;
		// The HTML comes from a string resource filled with the result URL and is loaded with a
		// null base URL.
		if(hasMedia) {
			text = getResources().getString(R.string.sync_result_details_media, getString(R.string.sync_result_url));
			view=(WebView)findViewById(R.id.sync_result_details_media);
			view.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
			view.setVisibility(View.VISIBLE);
		}
		
		return nResid;
	}

    /**
     * The stop button ends a finished run and asks for confirmation on a running one.
     */
    @Override
	public void onClick(final View a_View) {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onClick");
    	/** Select the OnClick action. **/
    	switch (a_View.getId()) {
        case R.id.stop_sync:
        	// After a run, a stored "newversion" of 1 offers the update; the answer is handled as
        	// REQUEST_CODE_VERSION_AVAILABLE. Otherwise the screen closes with OK.
        	if (mSyncFinished) {
        		
        		@SuppressWarnings("unused")
				final SharedPreferences settings	= getSharedPreferences(PreferencesManager.PREFS_NAME, MODE_MULTI_PROCESS);
        		
				int newversion = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "newversion", 0);
	        	/* Offer the update if a new version was found */ 
        		if( newversion == 1 ) {
        			mPopupId = REQUEST_CODE_VERSION_AVAILABLE;
        			PopupActivity.launchPopup(SyncActivity.this,
							R.string.update_title,
		   					R.string.update_available_text,
		   					R.string.button_yes,
		   					R.string.button_no,
		   					mPopupId);
        		} 
				else
        			exitResultOK();
        		
        	} else {

        		// While running, the button never stops the run directly; it goes through the
        		// confirmation popup.
        		onClickCancel();
	        		
        	}
            break;
        }
    }

	/**
	 * Finishes the activity with the RESULT_OK result.
	 */
	private void exitResultOK() {
		// OK is the result the default branch of onActivityResult and most declined popups leave
		// for the caller.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * A relaunch of the running screen reaches here instead of onCreate.
	 */
	@Override
	protected void onNewIntent( final Intent newIntent ) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onNewIntent");
		logFlags( newIntent );
		// setIntent makes later getIntent calls see the new intent.
		setIntent( newIntent );
		final String action=getIntent().getAction();
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onNewIntent: action = " + action);
		// Only a sync-result action with one of the two storage-full codes redraws the screen as
		// finished; other actions neither restart nor change the run.
		if  (    (action!=null)
			&&  (action.equalsIgnoreCase("com.dalvato.phonebackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT")) ) {
			mSyncError = getIntent().getIntExtra("syncretcode", 0);
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "SyncActivity - onNewIntent: retcode = " + mSyncError);
			// client full or server full
			if (   (mSyncError == 8212)
				|| (mSyncError == 8224) ) {
				SyncManager.hideNotification(mContext, true);
				// display sync result
				mSyncFinished = true;
				mProgressView.setVisibility(View.INVISIBLE);
				mStatus.setVisibility(View.INVISIBLE);
				mName.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mViewItemsCount.setVisibility(View.INVISIBLE);
				displaySyncResult();
			}
		}
	}
}
