/*
 * Lets the user pick which databases to include in a backup, restore or auto-sync, and returns the
 * choice to the caller as a result intent. The caller passes parallel arrays of database ids, sync
 * modes and default selections. Plain databases toggle in place, while the photo and video rows
 * open a media browser whose selection and paging state is kept here and passed back to it on the
 * next visit. The chosen ids are saved to preferences as a bitmask keyed by sync type, so that
 * choice is pre-checked on the next launch. While resumed, and only when the Wi-Fi settings button
 * is enabled, a connectivity receiver refreshes the list on network changes.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.media.MediaLocalSelectionActivity;
import com.dalvato.phonebackup.media.MediaRemoteSelectionActivity;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Select the databases to be synced.
 */
public class DbSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Request codes that onActivityResult uses to tell apart the media browser, the Wi-Fi popup
	 * and the system Wi-Fi settings screen.
	 */
	public static final int REQUEST_CODE_BROWSE_MEDIA = 1;
	public static final int REQUEST_CODE_ACTIVATE_WIFI = 2;
	public static final int REQUEST_CODE_WIFI_SETTINGS = 3;
	
	/**
	 * Extra keys for the sync type passed in and for the media selection placed in the result
	 * intent.
	 */
	public static final String INTENT_SELECT_SYNC_TYPE = "syncType";
	public static final String INTENT_SELECT_PHOTO_IDS = "photoids";
	public static final String INTENT_SELECT_VIDEO_IDS = "videoids";
	public static final String INTENT_EXCLUDE_PHOTOS = "excludephotos";
	public static final String INTENT_EXCLUDE_VIDEOS = "excludevideos";
	
	/**
	 * Extra keys for the three parallel input arrays; the ids and sync-mode keys are reused for
	 * the filtered arrays in the result.
	 */
	public static final String INTENT_SELECT_DB_IDS = "databasesIds";
	public static final String INTENT_SELECT_DB_SELECTED = "databasesSelected";
	public static final String INTENT_SELECT_SYNC_MODES = "syncModes";

	/**
	 * Sync types; each picks its own preference key, and restore and auto-sync also get their own
	 * header texts.
	 */
	public static final int TYPE_BACKUP_OR_SYNC = 0;
	public static final int TYPE_RESTORE = 1;
	public static final int TYPE_AUTOSYNC = 2;
	
	private static final String TAG = "DbSelectionActivity - ";
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState, which must stay paired.
	 */
	private static final String STATE_OUT_CHECKED_INDEXES = "mCheckedList";
	private static final String STATE_OUT_PHOTO_IDS = "mPhotoIds";
	private static final String STATE_OUT_VIDEO_IDS = "mVideoIds";
	private static final String STATE_OUT_SELECT_ALL_PHOTOS = "mSelectAllPhotos";
	private static final String STATE_OUT_SELECT_ALL_VIDEOS = "mSelectAllVideos";
	
	private static final String STATE_OUT_TOTAL_ITEM_COUNT_PHOTO = "mTotalItemCountPhoto";
	private static final String STATE_OUT_TOTAL_ITEM_COUNT_VIDEO = "mTotalItemCountVideo";
	private static final String STATE_OUT_RECEIVED_ITEM_COUNT_PHOTO = "mReceivedItemCountPhoto"; 
	private static final String STATE_OUT_RECEIVED_ITEM_COUNT_VIDEO = "mReceivedItemCountVideo";
	private static final String STATE_OUT_START_SYNC_POS_PHOTO = "mStartSyncPosPhoto";
	private static final String STATE_OUT_START_SYNC_POS_VIDEO = "mStartSyncPosVideo";
	private static final String STATE_OUT_ITEM_LIMIT_PHOTO = "mItemLimitPhoto";
	private static final String STATE_OUT_ITEM_LIMIT_VIDEO = "mItemLimitVideo";

	/**
	 * These three arrays are parallel and indexed by list position, so mDbIds[i], mMediaTypes[i]
	 * and mSyncModes[i] all describe row i.
	 */
	private int[] mDbIds;
	private int[] mMediaTypes;
	private int[] mSyncModes;
	private String mPrefsKey;
	/**
	 * Holds list positions, not database ids; DbPickerInf reads it live to draw each row's toggle.
	 */
	private List<Integer> mCheckedList;
	private ListView mListView;
	private Button mSaveButton;
	private int mSyncType;
	/**
	 * Last Wi-Fi state seen by refreshList; it starts false and is only updated while the Wi-Fi
	 * settings button is enabled.
	 */
	private boolean mWifiEnabled;
	private int mTotalItemCountPhoto;
	private int mTotalItemCountVideo;
	/**
	 * Media selection returned by the browser: explicit ids, plus a select-all value that
	 * getItemCount reports as the count when it is positive.
	 */
	private String[] mPhotoIds;
	private String[] mVideoIds;
	private int mSelectAllPhotos;
	private int mSelectAllVideos;
	private Drawable mSelectedIcon;
	private Drawable mUnselectedIcon;
	private NetworkReceiver mNetworkReceiver;

  	/**
  	 * Paging state from the media browser, kept only so it can be handed back on the next visit
  	 * and across recreation.
  	 */
  	private int mReceivedItemCountPhoto;
	private int mReceivedItemCountVideo;
	private int mStartSyncPosPhoto;
	private int mStartSyncPosVideo;
	private int mItemLimitPhoto;
	private int mItemLimitVideo;

    /** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle a_SavedInstanceState) {
	    if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onCreate");
	    }
    	
		super.onCreate(a_SavedInstanceState);
				
		// Get the sync type
		mSyncType = getIntent().getIntExtra(INTENT_SELECT_SYNC_TYPE, TYPE_BACKUP_OR_SYNC);
		// Any other sync type leaves mPrefsKey null, and that null key is then used to read and
		// write the saved selection.
		switch (mSyncType) {
			case TYPE_BACKUP_OR_SYNC:
				mPrefsKey = "dbsselection";
				break;
			case TYPE_RESTORE:
				mPrefsKey = "dbsselectionrestore";
				break;
			case TYPE_AUTOSYNC:
				mPrefsKey = "dbsselectionautosync";
				break;
		}
		
		// Retrieve saved (a.k.a previously selected) databases
		final int dbSelected = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, mPrefsKey, -1);

		// Retrieve database list from activity intent
		mCheckedList = new ArrayList<Integer>();
		// A saved value of -1 means no selection has been stored for this sync type yet.
		mDbIds = getIntent().getIntArrayExtra(INTENT_SELECT_DB_IDS);
		mSyncModes = getIntent().getIntArrayExtra(INTENT_SELECT_SYNC_MODES);
		final int[] dbSelectedByDefault = getIntent().getIntArrayExtra(INTENT_SELECT_DB_SELECTED);

		// At least two databases are required, and the mode and default arrays must match the id
		// count; otherwise the screen cancels before any layout is built.
		if ((mDbIds == null) || (mDbIds.length < 2)
				|| (mSyncModes == null) || (mSyncModes.length != mDbIds.length)
				|| (dbSelectedByDefault == null) || (dbSelectedByDefault.length != mDbIds.length)) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		// Media type per database: 1 = photo, 2 = video, 0 = none
		mMediaTypes = new int[mDbIds.length];
		// Id 4096 is the photo database and 8192 the video database (see
		// getUserReadableDataBaseName); media rows open a browser instead of toggling.
		for (int i = 0; i < mMediaTypes.length; i++) {
			if (mDbIds[i] == 4096) {
				mMediaTypes[i] = 1;
			} else if (mDbIds[i] == 8192) {
				mMediaTypes[i] = 2;
			} else {
				mMediaTypes[i] = 0;
			}
		}
		
		final String[] dbNames = new String[mDbIds.length];
		// Retrieve data database names
		for (int i = 0; i < mDbIds.length; i++) {
			final int id = mDbIds[i];
			dbNames[i] = getUserReadableDataBaseName(id);
			// With nothing saved the caller's defaults apply; otherwise the saved bitmask wins.
			// For example, saved 66 (2|64) checks ids 2 and 64 and leaves id 4 unchecked whatever
			// its default.
			if ((dbSelected == -1 && dbSelectedByDefault[i] == 1) || (dbSelected != -1 && (dbSelected & id) == id)) {
				mCheckedList.add(Integer.valueOf(i));
			}
		}

		// Initialize layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request just above must come before this call, because Android rejects
		// window features once content is set.
		setContentView(R.layout.select_db_activity);

		// Define the screen title and top text
		switch (mSyncType) {
			// Backup/sync has no case here, so it keeps the header and title texts from the
			// layout.
			case TYPE_RESTORE:
				((TextView) findViewById(R.id.screen_header)).setText(R.string.database_selection_restore_header);
				((TextView) findViewById(R.id.title)).setText(R.string.database_selection_restore_list_title);
				break;
			case TYPE_AUTOSYNC:
				((TextView) findViewById(R.id.screen_header)).setText(R.string.database_selection_autosync_header);
				((TextView) findViewById(R.id.title)).setText(R.string.database_selection_autosync_list_title);
				break;
		}
		
		// Initialize buttons
		mSaveButton = (Button) findViewById(R.id.button_positive);
		mSaveButton.setText(R.string.button_ok);
		// Save needs at least one checked row; restored media selections re-enable it later in
		// onRestoreInstanceState.
		mSaveButton.setEnabled(!mCheckedList.isEmpty());
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View a_View) {
				onClickSave();
			}
		});

		final Button cancelButton = (Button) findViewById(R.id.button_negative);
		cancelButton.setText(R.string.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View a_View) {
				onClickCancel();
			}
		});

		// Initialize list view
		mListView = (ListView) findViewById(R.id.database_selection_list);
		// Initialize data for array adapter
		mSelectedIcon = this.getResources().getDrawable(R.drawable.toggle_on_normal);
		mUnselectedIcon = this.getResources().getDrawable(R.drawable.toggle_off_normal);
		// DbPickerInf reads mCheckedList, mMediaTypes and the media fields when each row is drawn,
		// so the adapter only needs notifyDataSetChanged after they change.
		final DbArrayAdapter listAdapter = new DbArrayAdapter(
			this,
			R.layout.select_db_list_item,
			R.id.database_name,
			dbNames,
			new DbPickerInf(),
			mSelectedIcon,
			mUnselectedIcon);

		mListView.setOnItemClickListener(this);
		// Set the array adapter
		mListView.setAdapter(listAdapter);

		// On a fresh start the media browsing table is cleared on a background thread so the
		// content resolver call stays off the UI thread; after recreation it is kept so earlier
		// browsing survives.
		if (a_SavedInstanceState == null) {
			// Clear the media browsing table
			Thread deleteDataThread = new Thread() {
			    @Override
			    public void run() {		    	
			    	getContentResolver().delete(MediaTables.Browsing.CONTENT_URI, null, null);
			    }				
			};			

			deleteDataThread.start();
		}
	}
	/*
	 * Register network observer to filter network change
	 */
	private void registerNetworkObserver()
	{
		if (AppConfig.DEBUG)
	    {
			Log.d("PHONEBACKUP", "DbSelectionActivity - registerNetworkObserver");	    	
	    }
		// The receiver is created once and reused, because unregistering does not clear the field.
		if(mNetworkReceiver == null)
		{
			mNetworkReceiver = new NetworkReceiver();
		}
		
		if (mNetworkReceiver != null)
		{
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mNetworkReceiver, filter);
		}


	}
	/*
	 * Unregister network observer
	 */
	private void unregisterNetworkObserver()
	{		
		if (AppConfig.DEBUG)
	    {
			Log.d("PHONEBACKUP", "DbSelectionActivity - unregisterNetworkObserver");	    	
	    }
		// Pairs with registerNetworkObserver; both are gated by the same flag in onResume and
		// onPause, so registration and unregistration stay balanced.
		if(mNetworkReceiver != null)
		{
			unregisterReceiver(mNetworkReceiver);
		}
		
	}
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
	    if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onResume");
	    }  	
		super.onResume();
		
		// Refreshing on resume picks up any Wi-Fi change made while paused, such as in the system
		// settings screen.
		if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS)
		{
		// register network observer
			registerNetworkObserver();
		//Refresh DB list and take into account WiFi network changes
			refreshList();
		}
		
	}
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
	    if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onPause");
	    }  	
		// Unregistered before super.onPause so no broadcast reaches a paused screen.
		if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS)
		{
			unregisterNetworkObserver();
		}
		super.onPause();
	}
	
	/*
	 * Refresh currently visible database list with current network status
	 */
	private void refreshList()
	{
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", "DbSelectionActivity - refreshList");
		}
		// The adapter is only redrawn when the Wi-Fi state flips. Because mWifiEnabled starts
		// false, the first call redraws only if Wi-Fi is already on.
		boolean currentWiFiNetworkStatus = mWifiEnabled;
		mWifiEnabled = PhoneStateManager.isWifiNetWork(this.getBaseContext());
		//If the WiFi Network status has changed
		if (currentWiFiNetworkStatus != mWifiEnabled && mListView != null)
		{
			//Update adapter and inform
			DbArrayAdapter listAdapter = (DbArrayAdapter) mListView.getAdapter();
			if(listAdapter != null)
			{
				listAdapter.refreshWifiStatus(this.getBaseContext());
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	  /** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(final Bundle a_OutBundle) {
	    super.onSaveInstanceState(a_OutBundle);

	    // Save checked database indexes
	    a_OutBundle.putIntArray(STATE_OUT_CHECKED_INDEXES, getCheckedDbIndexes());
	    
	    // A media selection is saved with the checked rows because hasMediaItemSelected depends on
	    // it when deciding whether Save stays enabled.
	    a_OutBundle.putStringArray(STATE_OUT_PHOTO_IDS, mPhotoIds);
	    a_OutBundle.putStringArray(STATE_OUT_VIDEO_IDS, mVideoIds);
	    a_OutBundle.putInt(STATE_OUT_SELECT_ALL_PHOTOS, mSelectAllPhotos);
	    a_OutBundle.putInt(STATE_OUT_SELECT_ALL_VIDEOS, mSelectAllVideos);

	    // Save count of total items & received items & SyncId & Limit count for each sync db type: photo & video 
	    a_OutBundle.putInt(STATE_OUT_TOTAL_ITEM_COUNT_PHOTO, mTotalItemCountPhoto);	
	    a_OutBundle.putInt(STATE_OUT_RECEIVED_ITEM_COUNT_PHOTO, mReceivedItemCountPhoto);
	    a_OutBundle.putInt(STATE_OUT_START_SYNC_POS_PHOTO, mStartSyncPosPhoto);
	    a_OutBundle.putInt(STATE_OUT_ITEM_LIMIT_PHOTO, mItemLimitPhoto);
	    
	    a_OutBundle.putInt(STATE_OUT_TOTAL_ITEM_COUNT_VIDEO, mTotalItemCountVideo);
	    a_OutBundle.putInt(STATE_OUT_RECEIVED_ITEM_COUNT_VIDEO, mReceivedItemCountVideo);
	    a_OutBundle.putInt(STATE_OUT_START_SYNC_POS_VIDEO, mStartSyncPosVideo);
	    a_OutBundle.putInt(STATE_OUT_ITEM_LIMIT_VIDEO, mItemLimitVideo);
	    
	  }
	  
	  /** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(final Bundle a_InBundle) {
		if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onRestoreInstanceState");
	    }  	
	    if (a_InBundle != null) {
	      // Get the checked database indexes
	      final int[] checkedIndexes = a_InBundle.getIntArray(STATE_OUT_CHECKED_INDEXES);
	      if (checkedIndexes != null) {
	        // Replacing the list is enough for the adapter to follow, since DbPickerInf reads the
	        // field each time a row is drawn.
	        mCheckedList = new ArrayList<Integer>();
	        for (int i = 0; i < checkedIndexes.length; i++) {
	          mCheckedList.add(Integer.valueOf(checkedIndexes[i]));
	        }
	      }
	      
	      // Restore ids, count for each sync media type: photo & video
	      mPhotoIds = a_InBundle.getStringArray(STATE_OUT_PHOTO_IDS);
	      mVideoIds = a_InBundle.getStringArray(STATE_OUT_VIDEO_IDS);
	      mSelectAllPhotos = a_InBundle.getInt(STATE_OUT_SELECT_ALL_PHOTOS);
	      mSelectAllVideos = a_InBundle.getInt(STATE_OUT_SELECT_ALL_VIDEOS);
	      mTotalItemCountPhoto = a_InBundle.getInt(STATE_OUT_TOTAL_ITEM_COUNT_PHOTO);
	      mReceivedItemCountPhoto = a_InBundle.getInt(STATE_OUT_RECEIVED_ITEM_COUNT_PHOTO);
	      mStartSyncPosPhoto = a_InBundle.getInt(STATE_OUT_START_SYNC_POS_PHOTO);
	      mItemLimitPhoto = a_InBundle.getInt(STATE_OUT_ITEM_LIMIT_PHOTO);
	      
	      mTotalItemCountVideo = a_InBundle.getInt(STATE_OUT_TOTAL_ITEM_COUNT_VIDEO);
	      mReceivedItemCountVideo = a_InBundle.getInt(STATE_OUT_RECEIVED_ITEM_COUNT_VIDEO);
	      mStartSyncPosVideo = a_InBundle.getInt(STATE_OUT_START_SYNC_POS_VIDEO);
	      mItemLimitVideo = a_InBundle.getInt(STATE_OUT_ITEM_LIMIT_VIDEO);

	    }
	    super.onRestoreInstanceState(a_InBundle);
	    // Restores the enabled state, which onCreate set from the checked rows alone, before any
	    // restored media selection.
	    mSaveButton.setEnabled(!mCheckedList.isEmpty() || hasMediaItemSelected());
	  }

	  /**
	   * @return the array of checked database indexes.
	   */
	  private int[] getCheckedDbIndexes() {
	    // Copies the list into an int array because Bundle stores int arrays, not lists.
	    final int[] indexs = new int[mCheckedList.size()];
	    int idx = 0;
	    // Save the checked indexes
	    for (final int index : mCheckedList) {
	      if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onSaveInstanceState, index = " + index);
	      }
	      indexs[idx++] = index;
	    }
	    return indexs;
	  }

	/**
	 * Save checked databases.
	 */
	protected void onClickSave() {
	    if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onClickSave");
	    }
	    
		// If media items are selected and not in wifi, show wifi required popup
		if (hasMediaItemSelected() && (PhoneStateManager.isWifiNetWork(this) == false)) {
			// Media transfer requires Wi-Fi. The popup's result comes back under
			// REQUEST_CODE_ACTIVATE_WIFI, and nothing is returned to the caller until Save is
			// pressed again.
			PopupActivity.launchPopupNoTitle(
				this,
				(mSyncType == TYPE_BACKUP_OR_SYNC) ? R.string.popup_wifi_required_for_backup : R.string.popup_wifi_required_for_restore,
				R.string.button_cancel,
				R.string.button_activate_wifi,
				REQUEST_CODE_ACTIVATE_WIFI);
		} else {
			setResultsAndExit();
		}
	}
	
	/**
	 * @return true if any media item was selected
	 */
	private boolean hasMediaItemSelected() {
		// A positive select-all value counts as a selection even when no ids are held.
		return (((mPhotoIds != null) && (mPhotoIds.length > 0))
		|| ((mVideoIds != null) && (mVideoIds.length > 0))
		|| (mSelectAllPhotos > 0) || (mSelectAllVideos > 0));
	}

	/**
	 * Cancel the selection of databases.
	 */
	protected void onClickCancel() {
	    if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onClickCancel");
	    }
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Prepare result intent and finish
	 */
	protected void setResultsAndExit() {
		// Example: ids {2, 64, 4096}, row 0 checked and two photo ids gives selectDbCount 2; row 0
		// fills slot 0, row 1 is skipped and row 2 fills slot 1 with the photo extras, so the
		// result ids are {2, 4096}.
		Intent intent = new Intent();
		int dbsId = 0;
		int idx = 0;
		final int size = mCheckedList.size();
		int selectDbCount = size;
		boolean addPhotoDb = false;
		boolean addVideoDb = false;
		// A media database is added to the result when it has a selection, even if its row is not
		// in mCheckedList.
		if ((mSelectAllPhotos > 0) || ((mPhotoIds != null) && (mPhotoIds.length > 0))) {
			addPhotoDb = true;
			selectDbCount++;
		}

		if ((mSelectAllVideos > 0) || ((mVideoIds != null) && (mVideoIds.length > 0))) {
			addVideoDb = true;
			selectDbCount++;
		}
	    
	    // selectDbCount can overcount, because a checked media row with a selection is counted
	    // both in size and here; the arrays are trimmed below.
	    int[] dbIds = new int[selectDbCount];    
		int[] syncModes = new int[selectDbCount];

		for (int i = 0; i < mDbIds.length; i++) {
			// Only checked rows add their id to the bitmask dbsId; media databases included only
			// through a selection stay out of the saved preference.
			if (mCheckedList.contains(Integer.valueOf(i))) {
                // Retrieve and store the selected databases information
				dbIds[idx] = mDbIds[i];
				dbsId |= dbIds[idx];
				syncModes[idx] = mSyncModes[i];
				if ((mMediaTypes[i] == 1) && addPhotoDb) {
					intent.putExtra(INTENT_SELECT_PHOTO_IDS, mPhotoIds);
					intent.putExtra(INTENT_EXCLUDE_PHOTOS, (mSelectAllPhotos > 0));
				} else if ((mMediaTypes[i] == 2) && addVideoDb) {
					intent.putExtra(INTENT_SELECT_VIDEO_IDS, mVideoIds);
					intent.putExtra(INTENT_EXCLUDE_VIDEOS, (mSelectAllVideos > 0));
				}
				idx++;
			} else if ((mMediaTypes[i] == 1) && addPhotoDb) {
				// Retrieve database information
				dbIds[idx] = mDbIds[i];
				syncModes[idx] = mSyncModes[i];
				
				// Store media ids & flag all items
				intent.putExtra(INTENT_SELECT_PHOTO_IDS, mPhotoIds);
				intent.putExtra(INTENT_EXCLUDE_PHOTOS, (mSelectAllPhotos > 0));
				
				idx++;
			} else if ((mMediaTypes[i] == 2) && addVideoDb) {
				dbIds[idx] = mDbIds[i];
				syncModes[idx] = mSyncModes[i];

				// Store media ids & flag all items
				intent.putExtra(INTENT_SELECT_VIDEO_IDS, mVideoIds);
				intent.putExtra(INTENT_EXCLUDE_VIDEOS, (mSelectAllVideos > 0));
				
				idx++;
			}
		}
		
		// Saves the bitmask that onCreate tests next time; with no checked rows it saves 0, so
		// nothing is pre-checked then.
		PreferenceManagerSql.setInt(this, PreferencesManager.PREFS_NAME, mPrefsKey, dbsId);	
		// Example: the photo row checked with photo ids selected gives size 1 plus 1, so
		// selectDbCount is 2, but only one slot is filled; idx is 1 and both arrays shrink to
		// length 1.
		if (idx < selectDbCount) {
			dbIds = Arrays.copyOf(dbIds, idx);
			syncModes = Arrays.copyOf(syncModes, idx);
		}
			
		intent.putExtra(INTENT_SELECT_DB_IDS, dbIds);
		intent.putExtra(INTENT_SELECT_SYNC_MODES, syncModes);
		setResult(RESULT_OK, intent);
		finish();		
	}
	
    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(final AdapterView<?> a_Parent, final View a_View, final int a_Position, final long a_Id) {
		// Update icon
        final ImageView iconView = (ImageView) a_View.getTag();
        // The row's tag is expected to hold its toggle ImageView; without one the click is only
        // logged.
        if (iconView != null) {
            if (a_View.isEnabled()) {
            	// Only non-media rows toggle; their Save state also counts any media selection.
            	if (mMediaTypes[a_Position] == 0) {
                    // The Integer cast selects List.remove(Object), which removes the value
                    // instead of the element at that index, and returns whether it was present.
                    final boolean checked = mCheckedList.remove((Integer) (int) a_Id);					
					if (checked) {
						iconView.setImageDrawable(mUnselectedIcon);
					} else {
	                    mCheckedList.add((Integer) (int) a_Id);
						iconView.setImageDrawable(mSelectedIcon);
					}				
					
					mSaveButton.setEnabled(!mCheckedList.isEmpty() || hasMediaItemSelected());
            	} else {
					// With the Wi-Fi settings button enabled and no Wi-Fi, a media row opens the
					// system Wi-Fi settings; their return triggers refreshList.
					if (!mWifiEnabled && AppConfig.ENABLE_BUTTON_WIFI_SETTINGS ) {
						startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
					} else {
						// Launch media localSelection/remoteSelection
	        			Intent intent;
	        			int dbPhoto;
	        			int dbVideo;
	        			// Backup browses local media; restore and auto-sync browse remote media
	        			// with their own database ids.
	        			if (mSyncType == TYPE_BACKUP_OR_SYNC) {
	        				intent = new Intent(this, MediaLocalSelectionActivity.class);
	        				dbPhoto = 4096;
	        				dbVideo = 8192;
	        			} else {
	        				intent = new Intent(this, MediaRemoteSelectionActivity.class);
	        				dbPhoto = 16384;
	        				dbVideo = 32768;
	        			}
	        			// Passes the current selection and paging state so the browser resumes
	        			// where it left off; the same keys carry them back in onActivityResult.
	        			if (mMediaTypes[a_Position] == 1) {
	                        intent.putExtra("dbid", dbPhoto);
	        				intent.putExtra("syncids", mPhotoIds);
	        				intent.putExtra("selectall", mSelectAllPhotos);
	        				intent.putExtra("totalitemcount", mTotalItemCountPhoto);
		        			intent.putExtra("receiveditemcount", mReceivedItemCountPhoto);
		    	    		intent.putExtra("startsyncpos", mStartSyncPosPhoto);
		    	    		intent.putExtra("itemlimit", mItemLimitPhoto);
		    	    		
	        			} else {
	                        intent.putExtra("dbid", dbVideo);
	        				intent.putExtra("syncids", mVideoIds);
	        				intent.putExtra("selectall", mSelectAllVideos);
	        				intent.putExtra("totalitemcount", mTotalItemCountVideo);
		        			intent.putExtra("receiveditemcount", mReceivedItemCountVideo);
		    	    		intent.putExtra("startsyncpos", mStartSyncPosVideo);
		    	    		intent.putExtra("itemlimit", mItemLimitVideo);
	        			}	        			
	        			intent.putExtra("mediatype", mMediaTypes[a_Position]);
	            		startActivityForResult(intent, REQUEST_CODE_BROWSE_MEDIA);
					}
            	}
            }
        } else {
    	    if (AppConfig.DEBUG) {
    		    Log.e("PHONEBACKUP", "DbSelectionActivity - Error in onItemClick: tag null");
    	    }
        }
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	protected void onActivityResult(final int a_RequestCode, final int a_ResultCode, final Intent a_Data) {
	    if (AppConfig.DEBUG) {
		    Log.d("PHONEBACKUP", "DbSelectionActivity - onActivityResult");
	    }
    	
    	switch (a_RequestCode) {
    		case REQUEST_CODE_BROWSE_MEDIA:
    			// Result code 10 from the browser is passed straight to the caller and closes this
    			// screen.
    			if (a_ResultCode == 10) {
    				// Propagate the result code and close
    				setResult(10);
    				finish();
    				break;
    			}
    			
    			if (a_Data != null) {
    				// Any media type other than 1 is treated as video, and missing extras reset
    				// the fields to null or 0.
    				if (a_Data.getIntExtra("mediatype", 0) == 1) {
        	    		mPhotoIds = a_Data.getStringArrayExtra("syncids");
        	    		mSelectAllPhotos = a_Data.getIntExtra("selectall", 0);
        	    		mTotalItemCountPhoto = a_Data.getIntExtra("totalitemcount", 0);
        	    		
        	    		//Get the sync Id & media sync count & start position & item count limitation
        	    		mReceivedItemCountPhoto = a_Data.getIntExtra("receiveditemcount", 0);
        	    		mStartSyncPosPhoto = a_Data.getIntExtra("startsyncpos", 0);
        	    		mItemLimitPhoto = a_Data.getIntExtra("itemlimit", 0);    		
    				} else {
        	    		mVideoIds = a_Data.getStringArrayExtra("syncids");
        	    		mSelectAllVideos = a_Data.getIntExtra("selectall", 0);
        	    		mTotalItemCountVideo = a_Data.getIntExtra("totalitemcount", 0);
        	    		
        	    		//Get the sync Id & media sync count & start position & item count limitation
        	    		mReceivedItemCountVideo = a_Data.getIntExtra("receiveditemcount", 0);
        	    		mStartSyncPosVideo = a_Data.getIntExtra("startsyncpos", 0);
        	    		mItemLimitVideo = a_Data.getIntExtra("itemlimit", 0);    	    		
    				}
    				((DbArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
    				// Recomputed because a returned media selection alone can enable Save.
    				mSaveButton.setEnabled(!mCheckedList.isEmpty() || hasMediaItemSelected());
    			}
    			break;
    		case REQUEST_CODE_ACTIVATE_WIFI:
    			// When the Wi-Fi popup returns RESULT_CANCELED, the system Wi-Fi settings screen
    			// is opened.
    			if (a_ResultCode == Activity.RESULT_CANCELED) {
    				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 
						REQUEST_CODE_WIFI_SETTINGS);
    			}
    			break;
    		case REQUEST_CODE_WIFI_SETTINGS:
    			// Coming back from Wi-Fi settings re-reads the network state, since the receiver
    			// was unregistered while this screen was paused.
    			if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS  )
    			{
    				refreshList();
    			}
    			break;
    		default:
    			break;
    	}
    }
    
    /**
     * PickerInf implementation
     */
    private final class DbPickerInf implements DbSelectionActivity.PickerInf {

		@Override
        public boolean isChecked(final int a_Position) {
			// Checks by position, the same values stored in mCheckedList.
			return mCheckedList.contains(Integer.valueOf(a_Position));
        }

		@Override   
    	public boolean isMedia(final int a_Position) {
    		return (mMediaTypes[a_Position] != 0);
    	}

    	@Override
    	public int getItemCount(final int a_Position) {
			// Select-all takes precedence over the id list. For example, select-all 0 with three
			// photo ids gives 3, and non-media rows give 0.
			switch (mMediaTypes[a_Position]) {
				case 1:
					if (mSelectAllPhotos > 0) {
						return mSelectAllPhotos;
					} else if (mPhotoIds != null) {
						return mPhotoIds.length;
					}
					break;
				case 2:
					if (mSelectAllVideos > 0) {
						return mSelectAllVideos;
					} else if (mVideoIds != null) {
						return mVideoIds.length;
					}
					break;
				default:
					break;
			}
	    	return 0;
    	}
    }

    /**
     * Maps a database id to its display name; an unknown id gives null, which becomes that row's
     * name.
     */
    public String getUserReadableDataBaseName(final int a_DbId) {
		switch (a_DbId) {
		  case 2: return getString(R.string.database_contact);
		  case 4: return getString(R.string.database_file);
		  case 32: return getString(R.string.database_sn);
		  case 64: return getString(R.string.database_sms);
		  case 256: return getString(R.string.database_message);
		  case 512: return getString(R.string.database_profile);
		  case 1024: return getString(R.string.database_feed);
		  case 2048: return getString(R.string.database_event);
		  case 4096: return getString(R.string.database_photo);
		  case 8192: return getString(R.string.database_video);
		  default:
			return null;
		}
	}
    
    /**
     * Callback called by DbArrayAdapter to enquire the business logic.
     */
    public interface PickerInf {
    	
    	/**
    	 * @return true if the given position is checked by the user
    	 */
    	boolean isChecked(int a_Position);
    	
    	/**
    	 * @return true if the given position has Media Extra
    	 */
    	boolean isMedia(int a_Position);
    	
    	/**
    	 * @return the item count of the given position
    	 */
    	int getItemCount(int a_Position);
    } 
    
	/**
	 * Receiver for network connection state changes
	 */
	public class NetworkReceiver  extends BroadcastReceiver {
		

		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{    
	    	if (AppConfig.DEBUG)
	    	{
	    		Log.v( "PHONEBACKUP_SRV", "DbSelectionActivity - NetworkObserver::onReceive " + a_Intent.getAction() );	
			}
	    	// Only connectivity broadcasts trigger a refresh; refreshList redraws only if the
	    	// Wi-Fi state actually changed.
	    	if(a_Intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
	    	{
				//Refresh DB list and take into account WiFi network changes
				refreshList();	    	
	    	}
		}

	}
}
