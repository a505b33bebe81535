/*
 * Lets the user choose remote photos or videos to restore, driving a thumbnail sync over
 * broadcasts and paging the resulting list. On a fresh start it reads paging counters from the
 * launch intent. With no known total it shows a spinner and broadcasts a start-sync request, or
 * waits if another sync is running. SyncEventReceiver then learns the total from sync-state
 * broadcasts, inserts blank placeholder rows into the browsing table, and re-queries as files
 * download. The More button either widens the query LIMIT over rows already received or moves the
 * sync window forward. Back returns the selected GUIDs and the paging counters through save().
 */
package com.dalvato.phonebackup.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.PhoneBackupActivity;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.download.DownloadTables;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.PhotoAdapter;

public class MediaRemoteSelectionActivity extends MediaSelectionActivity {
    private static final String TAG = MediaRemoteSelectionActivity.class.getSimpleName() +" - ";
    /**
     * Intent extra keys read by init() and written by save(), so a caller can pass a previous
     * result back in to resume paging where it stopped.
     */
    public static final  String PARAM_TOTAL_ITEM_COUNT    = "totalitemcount";
    public static final  String PARAM_RECEIVED_ITEM_COUNT = "receiveditemcount";
    public static final  String PARAM_START_SYNC_POS      = "startsyncpos";
    public static final  String PARAM_ITEM_LIMIT          = "itemlimit";
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState so paging and sync
     * progress survive recreation.
     */
    private static final String STATE_OUT_TOTAL_ITEM_COUNT    = "mTotalItemCount";
    private static final String STATE_OUT_RECEIVED_ITEM_COUNT = "mReceivedItemCount";
    private static final String STATE_OUT_START_SYNC_POS      = "mStartSyncPos";
    private static final String STATE_OUT_ITEM_LIMIT          = "mItemLimit";
    private static final String STATE_OUT_SYNC_STATE          = "mSyncState";
    private static final String STATE_OUT_SYNC_COOKIE         = "mSyncCookie";
    /**
     * WAITING means another sync was already running at start. IN_PROGRESS means our own sync,
     * identified by mSyncCookie, is running. TERMINATED means the list can be queried and More
     * follows mItemLimit against mTotalItemCount.
     */
    private static final int SYNC_STATE_WAITING     = 0;
    private static final int SYNC_STATE_IN_PROGRESS = 1;
    private static final int SYNC_STATE_TERMINATED  = 2;
    /**
     * Request code used when starting popup activity
     */
    private static final int REQUEST_CODE_NETWORK_ALERT = 0;
    /**
     * These codes also serve as mPopupId values; since displayErrorIfAny only launches a popup
     * while mPopupId is still REQUEST_CODE_NONE and nothing resets it, at most one error popup
     * appears per activity instance.
     */
    private static final int REQUEST_CODE_SYNC_ALERT = 1;
    private static final int REQUEST_CODE_ALERT_BAD_ACCOUNT = 5;
    private static final int REQUEST_CODE_VERSION_CRITICAL = 6;
    private static final int REQUEST_CODE_VERSION_AVAILABLE = 7;
    private static final int REQUEST_CODE_ALERT_SIZE = 10;
    private static final int REQUEST_CODE_NONE = -1;

    /**
     * Fixed token so startQuery can cancel a still-pending query before issuing a new one with a
     * different LIMIT.
     */
    private static final int QUERY_TOKEN = 42;

    /**
     * Total remote items reported by the sync; it is 0 until a state broadcast or the launch
     * intent supplies it.
     */
    private int              mTotalItemCount    = 0;
    /**
     * Count of rows already inserted into the browsing table, blank or filled, starting from _pos
     * 0.
     */
    private int              mReceivedItemCount = 0;
    /**
     * Start position of the most recent sync window; it advances by one window each time More runs
     * past the received rows.
     */
    private int              mStartSyncPos      = 0;
    /**
     * LIMIT applied to the browsing query, so it is the number of rows the gallery shows.
     */
    private int              mItemLimit         = 0;
    private int              mSyncState         = SYNC_STATE_WAITING;
    /**
     * Timestamp cookie of our own running sync, matched against terminate broadcasts; it is 0 when
     * none is pending.
     */
    private long             mSyncCookie        = 0;

    private Button           mButtonMore;
    private PowerManager.WakeLock mWakeLock;
    private SyncEventReceiver mSyncEventReceiver;
    private ProgressBar      mProgressIcon;
    private int              mPopupId = REQUEST_CODE_NONE;
    /**
     * Coalesces bursts of file-downloaded broadcasts into one posted requery; it is cleared only
     * once that requery has run.
     */
    private boolean          mRequerying;
    private Handler          mHandler = new Handler();

    /**
     * Posted through mHandler and run on the main thread. It clears mRequerying afterwards so the
     * next download broadcast can schedule another refresh.
     */
    private Runnable mRequery = new Runnable() {
        public void run() {
            if (mAdapter.getCursor() != null) {
                
                if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "mRequery action: requery ");
                mAdapter.getCursor().requery();
            }
            mRequerying = false;
        }
    };
    
    @Override
    public void onCreate(Bundle a_SavedInstanceState) {
        super.onCreate(a_SavedInstanceState);
        
        TextView title = (TextView) findViewById(R.id.screen_header);
        // 1 is the photo media type
        if (mMediaType == 1) {
            title.setText(R.string.photo_selection_restore_header);
        } else {
            title.setText(R.string.video_selection_restore_header);
        }
        
        View galleryFooter = mInflater.inflate(R.layout.media_gallery_footer, mGallery,
                false);
        mGallery.addFooterView(galleryFooter);
        mButtonMore = (Button) findViewById(R.id.button_next);
        mButtonMore.setOnClickListener(this);

        mSyncEventReceiver = new SyncEventReceiver();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "SyncUIWakeLock");
        // Not reference counted, so the repeated acquire calls from startSync and onResume are all
        // undone by a single release.
        mWakeLock.setReferenceCounted(false);

        // Receive messages sent by the Sync Manager
        IntentFilter syncFilter = new IntentFilter("com.dalvato.sync.client.phonebackup.syncstate");
        syncFilter.addAction("com.dalvato.sync.client.phonebackup.syncterminated");
        syncFilter.addAction("com.dalvato.sync.client.phonebackup.synccannotstart");
        syncFilter.addAction("com.dalvato.service.download.phonebackup.filedownloaded");
        // Registered as not exported, so only broadcasts from this app reach the receiver; it
        // stays registered until onDestroy.
        registerReceiver(mSyncEventReceiver, syncFilter, Context.RECEIVER_NOT_EXPORTED);
        
        mProgressIcon = (ProgressBar) findViewById(R.id.progressbar);
 
        if(a_SavedInstanceState == null){
            init();
        }
    }
        
    /**
     * Show or hide progress icon
     * @param a_Enable true to show it, false to hide it
     */
    private void setProgressIcon(boolean a_Enable) {
        // The spinner and the gallery with its count are mutually exclusive: true hides the
        // gallery and count and shows the spinner, false does the reverse.
        int visibility = View.GONE;
        if (a_Enable) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        mGallery.setVisibility(visibility);
        mSelectedCount.setVisibility(visibility);
        
        if (a_Enable) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        mProgressIcon.setVisibility(visibility);
    }

    /**
     * Set "x Selected" text from the current selection
     */
    protected void setSelectedCount() {
        // Under select-all, mSelectedIds holds the unchecked exclusions, so a total of 50 with 3
        // unchecked shows 47.
        int selectedCount = 0;
        if (mSelectAll) {
            selectedCount = mTotalItemCount - mSelectedIds.size();
        } else {
            selectedCount = mSelectedIds.size();
        }

        mSelectedCount.setText(String.format(getResources().getString(
                R.string.media_selection_count), selectedCount));
    }
    
    @Override
    protected void setTexts() {
        TextView title = (TextView) findViewById(R.id.title);
        TextView text = (TextView) findViewById(R.id.text);
        TextView text2 = (TextView) findViewById(R.id.text2);

        // The title noun is singular when the total is 0 or 1 and plural above that; the body
        // texts always use the plural.
        int titleRString = R.string.media_remote_selection_title;
        int mediaRString;
        int mediasRString;
        if (mMediaType == 1) {
            if (mTotalItemCount <= 1) {
                mediaRString = R.string.photo;
            } else {
                mediaRString = R.string.photos;
            }
            mediasRString = R.string.photos;
        } else {
            if (mTotalItemCount <= 1) {
                mediaRString = R.string.video;
            } else {
                mediaRString = R.string.videos;
            }
            mediasRString = R.string.videos;
        }

        title.setText(String.format(getString(titleRString), mTotalItemCount,
                getString(mediaRString)));
        text.setText(String.format(getString(R.string.media_remote_selection_text),
                getString(mediasRString)));
        text2.setText(String.format(getString(R.string.media_remote_selection_text2),
                getString(mediasRString)));

        // Select-all and select-none are disabled when there is nothing to select.
        if (mTotalItemCount == 0) {
            mButtonLeft.setEnabled(false);
            mButtonRight.setEnabled(false);
        }
    }

    private void init() {
        // Missing extras default to 0, and an item limit of 0 falls back to one page.
        mTotalItemCount = getIntent().getIntExtra(PARAM_TOTAL_ITEM_COUNT, 0);
        mReceivedItemCount = getIntent().getIntExtra(PARAM_RECEIVED_ITEM_COUNT, 0);
        mStartSyncPos = getIntent().getIntExtra(PARAM_START_SYNC_POS, 0);
        mItemLimit = getIntent().getIntExtra(PARAM_ITEM_LIMIT, 0);

        if (mItemLimit == 0) {
            mItemLimit = AppConfig.THUMB_PAGE_SIZE;
        }

        // With no known total, nothing can be listed yet, so the spinner is shown until the
        // receiver gets a count.
        if (mTotalItemCount == 0) {
            setProgressIcon(true);
            
            // Waits for the running sync to broadcast syncterminated; the receiver then starts our
            // own sync from position 0.
            if (SyncManager.isSyncing(this)) {
                // Sync in progress, wait...
                mSyncState = SYNC_STATE_WAITING;
            } else {
                // Start a sync for the first pages of items
                startSync(0, AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE);
            }
        } else {
            // A known total means a resumed selection, so the list is queried at once. More stays
            // enabled only while the limit is below the total: limit 20 with total 45 enables it,
            // limit 60 with total 45 disables it.
            mSyncState = SYNC_STATE_TERMINATED;
            setSelectedCount();
            mButtonMore.setEnabled(!(mItemLimit >= mTotalItemCount));
            startQuery();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-acquires the lock dropped in onPause, but only while our own sync is running.
        if (mSyncState == SYNC_STATE_IN_PROGRESS) {
            mWakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        mWakeLock.release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mSyncEventReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle a_OutState) {
        super.onSaveInstanceState(a_OutState);
        a_OutState.putInt(STATE_OUT_TOTAL_ITEM_COUNT, mTotalItemCount);
        a_OutState.putInt(STATE_OUT_RECEIVED_ITEM_COUNT, mReceivedItemCount);
        a_OutState.putInt(STATE_OUT_START_SYNC_POS, mStartSyncPos);
        a_OutState.putInt(STATE_OUT_ITEM_LIMIT, mItemLimit);
        a_OutState.putInt(STATE_OUT_SYNC_STATE, mSyncState);
        a_OutState.putLong(STATE_OUT_SYNC_COOKIE, mSyncCookie);
    }

    @Override
    protected void onRestoreInstanceState(Bundle a_InState) {
        super.onRestoreInstanceState(a_InState);

        if (a_InState != null) {
            mTotalItemCount = a_InState.getInt(STATE_OUT_TOTAL_ITEM_COUNT);
            mReceivedItemCount = a_InState.getInt(STATE_OUT_RECEIVED_ITEM_COUNT);
            mStartSyncPos = a_InState.getInt(STATE_OUT_START_SYNC_POS);
            mItemLimit = a_InState.getInt(STATE_OUT_ITEM_LIMIT);
            mSyncState = a_InState.getInt(STATE_OUT_SYNC_STATE);
            mSyncCookie = a_InState.getLong(STATE_OUT_SYNC_COOKIE);

            // Terminated state restores like init()'s resumed path. Otherwise the sync is still
            // running, so the list is shown but More stays disabled, or the spinner stays up if no
            // total had arrived yet. No new sync is started; the receiver's cookie match handles
            // the end of the old one.
            if (mSyncState == SYNC_STATE_TERMINATED) {
                setSelectedCount();
                startQuery();
                mButtonMore.setEnabled(!(mItemLimit >= mTotalItemCount));
            } else {
                if (mTotalItemCount > 0) {
                    setSelectedCount();
                    startQuery();
                    mButtonMore.setEnabled(false);
                } else {
                    setProgressIcon(true);
                }
            }
        }
    }

    protected void startSync(int a_Start, int a_Count) {
        // Marking the sync in progress and disabling More before broadcasting prevents a second,
        // overlapping sync window from being requested.
        mSyncState = SYNC_STATE_IN_PROGRESS;
        mButtonMore.setEnabled(false);
        mWakeLock.acquire();
        // The returned cookie is kept so only this sync's terminate broadcast updates the screen.
        mSyncCookie = startThumbnailSync(this, null /* All Folder */, a_Start, a_Count);
    }

    /**
     * Start the Thumbnail synchronization of the remote album items.
     * 
     * @param a_Context
     *            The application context.
     * @param a_AlbumGuid
     *            The GUID of the album, or null for all folders.
     * @param a_StartPos
     *            The starting position of the thumbnail in the album.
     * @param a_Count
     *            The number of thumbnails to be get.
     * @return The synchronization cookie associated to this synchronization.
     */
    public long startThumbnailSync(Context a_Context, String a_AlbumGuid,
            int a_StartPos, int a_Count) {
        // The cookie is the current time in milliseconds and is echoed back in the "cookies" extra
        // of the terminate broadcasts. The thumbnail dimension is used for both width and height.
        long cookie = System.currentTimeMillis();
        int thumbnailSize = (int) a_Context.getResources().getDimension(R.dimen.thumbnail_size); 
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "startThumbnailSync - " + a_AlbumGuid + " - "
                    + a_StartPos + " - " + a_Count);
        }
        
        Intent startIntent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
        startIntent.putExtra("cookies", cookie);
        startIntent.putExtra("databases", new int[] { mDbId });
        startIntent.putExtra("syncmodes", new int[] { 205 });
        startIntent.putExtra("suspendallowed", false);
        startIntent.putExtra("mediatype", MediaTools.convertToFileType(mMediaType));
        startIntent.putExtra("folderguid", a_AlbumGuid);
        startIntent.putExtra("startpos", a_StartPos);
        startIntent.putExtra("count", a_Count);
        startIntent.putExtra("width", thumbnailSize);
        startIntent.putExtra("height", thumbnailSize);
        startIntent.putExtra("synctype", 0);
        startIntent.putExtra("retryallowed", false);
        // Fire-and-forget: the sync runs elsewhere and reports back only through the broadcasts
        // SyncEventReceiver listens for.
        a_Context.sendBroadcast(startIntent);
        return cookie;
    }

    public void startQuery() {
        // Cancels any earlier pending query so an older, smaller LIMIT cannot replace a newer
        // result.
        super.mQueryHandler.cancelOperation(QUERY_TOKEN);

        // The LIMIT is appended to the sort order, so rows come in ascending _pos capped at
        // mItemLimit. Column 1 (guid) and column 2 (url) are read by changeData.
        super.mQueryHandler.startQuery(QUERY_TOKEN, null, MediaTables.Browsing.CONTENT_URI,
            new String[] { "browsing._id", "browsing._guid", "browsing._url" }, "_type=?",
            new String[] { Integer.toString(mMediaType) },
            "_pos ASC  LIMIT " + mItemLimit); 
    }

    @Override
    public void onClick(View a_View) {
        switch (a_View.getId()) {
            case R.id.button_next:
                // Rows beyond the current limit are already in the table, so More only widens the
                // query and asks for that page's thumbnails. Example with a page size of 20, limit
                // 20 and 60 received: the limit becomes 40 and thumbnails are requested from 20
                // for 20.
                if (mItemLimit < mReceivedItemCount) {
                    mItemLimit += AppConfig.THUMB_PAGE_SIZE;
                    if (mItemLimit >= mTotalItemCount) {
                        mButtonMore.setEnabled(false);
                    }
                    startQuery();
                    getThumbnails();
                } else {
                    // Items not received yet: add blank entries and sync the next pages
                    mItemLimit += AppConfig.THUMB_PAGE_SIZE;
                    // Otherwise the sync window moves forward by one full window and placeholder
                    // rows are inserted off the main thread before the next sync starts.
                    mStartSyncPos += AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
                    new Thread() {
                        @Override
                        public void run() {
                            addBlankThumbnails();
                        }
                    }.start();
                    startSync(mStartSyncPos, AppConfig.THUMB_PAGE_COUNT
                            * AppConfig.THUMB_PAGE_SIZE);
                }
                break;
            // Select-all and select-none both clear the set, because under select-all the set
            // switches meaning to exclusions.
            case R.id.button_left:
                mSelectAll = true;
                mSelectedIds.clear();
                mAdapter.notifyDataSetChanged();
                break;

            case R.id.button_right:
                mSelectAll = false;
                mSelectedIds.clear();
                mAdapter.notifyDataSetChanged();
                break;

            default:
                // photo check
                ImageCache photoCache = (ImageCache) a_View.getTag();
                if (photoCache.PhotoInfos.Guid != null) {
                    // remove returns false when the GUID was absent, so this single call toggles
                    // it: an absent GUID is added and checked, a present one is removed and
                    // unchecked.
                    if (!mSelectedIds.remove(photoCache.PhotoInfos.Guid)) {

                        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClick, selected imageId = "
                                + photoCache.PhotoInfos.Guid);

                        mSelectedIds.add(photoCache.PhotoInfos.Guid);
                        setCheckView(photoCache, true);
                    } else {
                        setCheckView(photoCache, false);
                    }
                }
                break;
        }
        // After every click the count label is refreshed and the size alert is re-evaluated.
        setSelectedCount();
        checkSelectedCount();
    }
    
    private void getThumbnails() {
        Intent remoteGetThumbnails = new Intent("com.dalvato.phonebackup.ActionGetRemoteThumbnails");
        // Requests the last page under the current limit; for example, limit 40 with a page size
        // of 20 asks for positions 20 to 39.
        remoteGetThumbnails.putExtra("StartPos", mItemLimit - AppConfig.THUMB_PAGE_SIZE);
        remoteGetThumbnails.putExtra("Count", AppConfig.THUMB_PAGE_SIZE);
        remoteGetThumbnails.putExtra("Type", mMediaType);
        sendBroadcast(remoteGetThumbnails);
    }

    private void addBlankThumbnails() {
        // Fills at most one sync window of placeholders after the received rows, clamped at 0.
        // Example with a window of 100, total 130 and 100 received: 30 rows with _pos 100 to 129.
        int itemsNumberToAdd = Math.max(0, Math.min(AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE, 
                mTotalItemCount - mReceivedItemCount));
        
        ContentValues[] values = new ContentValues[itemsNumberToAdd]; 
        
        for(int i=0; i < itemsNumberToAdd; i++){
            values[i] = new ContentValues(2);
            values[i].put("_pos", mReceivedItemCount + i);
            values[i].put("_type", mMediaType);
        }
        getContentResolver().bulkInsert(MediaTables.Browsing.CONTENT_URI, values);

        startQuery();
        // The received count is advanced only after the insert, so the new rows' positions start
        // at the old value.
        mReceivedItemCount += itemsNumberToAdd;
    }

    private void checkSelectedCount() {
        int selectedCount = 0;
        if (mSelectAll) {
            selectedCount = mTotalItemCount - mSelectedIds.size();
        } else {
            selectedCount = mSelectedIds.size();
        }
        int mediaRString;
        int alertNumber;
        if (mMediaType == 1) {
            alertNumber = AppConfig.ALERT_PHOTO_RESTORE_COUNT;
            if (selectedCount <= 1) {
                mediaRString = R.string.photo;
            } else {
                mediaRString = R.string.photos;
            }
        } else {
            alertNumber = AppConfig.ALERT_VIDEO_RESTORE_COUNT;
            if (selectedCount <= 1) {
                mediaRString = R.string.video;
            } else {
                mediaRString = R.string.videos;
            }
        }
        // launch popup
        if (mShowSizeAlert && selectedCount >= alertNumber) {
            String message = String.format(getString(R.string.popup_restore_time),
                    selectedCount, getString(mediaRString));
            PopupActivity.launchPopup(MediaRemoteSelectionActivity.this,
                    0,
                    message, R.string.button_ok, 0,
                    REQUEST_CODE_ALERT_SIZE);
        }
        mShowSizeAlert = selectedCount < alertNumber;
    }
    
    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        boolean eventHandled = false;
        
        if (a_KeyCode == KeyEvent.KEYCODE_BACK) {
            // Back stops only our own running sync, then returns the selection through save(),
            // which finishes the activity instead of the default back handling.
            if (mSyncState == SYNC_STATE_IN_PROGRESS) {
                SyncManager.stopSync(this, true);
            }
            save();
            eventHandled = true;
        } else {
            eventHandled = super.onKeyDown(a_KeyCode, a_Event);
        }
        return eventHandled;
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult");
        switch (a_RequestCode) {
            // Both version prompts finish this screen: a positive answer starts the new version
            // download, and any other answer returns RESULT_OK.
            case REQUEST_CODE_VERSION_CRITICAL:
            case REQUEST_CODE_VERSION_AVAILABLE:
                if (a_ResultCode == Activity.RESULT_OK) {
                    PhoneBackupActivity.startDownloadNewVersion(this);
                    setResult(REQUEST_CODE_ALERT_SIZE);
                } else {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
                
            // Acknowledging the size alert keeps the user on the selection screen.
            case REQUEST_CODE_ALERT_SIZE:
                break;
            default:
                // For the remaining popups, the screen closes and forwards the code only when it
                // is RESULT_OK or the size-alert code; any other answer leaves the screen open.
                if (a_ResultCode == Activity.RESULT_OK || a_ResultCode == REQUEST_CODE_ALERT_SIZE) {
                    setResult(a_ResultCode);
                    finish();
                }
                break;
        }
    }    
    
    public class SyncEventReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver action: " + a_Intent.getAction());
            
            // Each downloaded file could trigger a requery, so at most one is posted until it has
            // run.
            if (a_Intent.getAction().equals("com.dalvato.service.download.phonebackup.filedownloaded") ) {
                if (!mRequerying) {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "manageSyncState ACTION_FILE_DOWNLOADED requery ");
                    mRequerying = true;
                    mHandler.post(mRequery); 
                } else {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG
                            + "manageSyncState ACTION_FILE_DOWNLOADED requery already in progress");
                }
            } else if (a_Intent.getAction().equals("com.dalvato.sync.client.phonebackup.syncterminated") 
                    || a_Intent.getAction().equals("com.dalvato.sync.client.phonebackup.synccannotstart")) {
                // A missing cookie reads as -1, which never equals our timestamp cookie or the
                // cleared value 0.
                long cookie = a_Intent.getLongExtra("cookies", -1);
                if (mSyncCookie == cookie) {
                    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver current sync");
                    
                    // Clearing the cookie makes repeated terminate broadcasts for the same sync
                    // fall through to the other branches.
                    mSyncCookie = 0;
                    if (a_Intent.getAction().equals("com.dalvato.sync.client.phonebackup.synccannotstart")) {
                        // A sync that could not start leaves the total at 0 and re-runs the query
                        // over whatever rows the table holds.
                        mTotalItemCount = 0;
                        startQuery();
                    } else {
                        getThumbnails();
                        mButtonMore.setEnabled(!(mItemLimit >= mTotalItemCount));
                    }

                    mSyncState = SYNC_STATE_TERMINATED;
                    mWakeLock.release();
                    // Runs even with return code 0, because displayErrorIfAny also reports when
                    // the spinner is still showing, meaning no total ever arrived.
                    displayErrorIfAny(a_Intent.getIntExtra("syncretcode", 0));
                } else if (a_Intent.getAction().equals("com.dalvato.sync.client.phonebackup.syncterminated")
                        && mSyncState == SYNC_STATE_WAITING) {
                    setProgressIcon(true);
                    startSync(0, AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE);
                }
            } else {
                int state = a_Intent.getIntExtra("syncstate", -1);
                // States 13 and 24 carry the total item count
                if (state == 13 || state == 24) {
                    // The size arrives as a long and is narrowed to int; it is -1 when the extra
                    // is absent.
                    mTotalItemCount = (int) a_Intent.getLongExtra("size", -1);
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "SyncEventReceiver - mTotalItemCount = " + mTotalItemCount);
                    setSelectedCount();
                    
                    // The first total report creates placeholders for the first window and swaps
                    // the spinner for the gallery; later reports only update the count.
                    if (mReceivedItemCount == 0) {
                        addBlankThumbnails();
                        setProgressIcon(false);
                    }
                }
            }
        }
    }

    private void displayErrorIfAny(int a_SyncError) {
        int code = a_SyncError;

        // A popup is needed for a non-zero return code, or for code 0 when the spinner is still
        // visible, which means the sync ended without a count.
        if (code != 0 || mProgressIcon.getVisibility() == View.VISIBLE) {
            int errorMessage = 0;
            int title = 0;
            int button1Title = R.string.button_ok;
            int button2Title = 0;

            if (code == 8209) {
                // account error
                if (mPopupId == REQUEST_CODE_NONE) {
                    mPopupId = REQUEST_CODE_ALERT_BAD_ACCOUNT;
                    PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title,
                            R.string.popup_account_error, R.string.button_ok,
                            mPopupId);
                }
            } else if (code == 8206) {
                // token renewal forbidden
                if (mPopupId == REQUEST_CODE_NONE) {
                    mPopupId = REQUEST_CODE_SYNC_ALERT;
                    PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title,
                            R.string.popup_renew_token_forbidden_error, R.string.button_ok,
                            mPopupId);
                }
            } else if (code == 8196
                    || code == 8233) {
                // network issues
                errorMessage = R.string.popup_network_issue;
                // The complete variant adds a title and a quit button. When sync is limited to
                // Wi-Fi and the phone is on Wi-Fi, an authentication-specific message replaces the
                // generic one.
                if (AppConfig.ENABLE_COMPLETE_POPUP_NETWORK_ISSUE) {
                    title = R.string.popup_error_title;
                    button2Title = R.string.button_quit;
                }
                if (SyncManager.syncOverWifi(this) && PhoneStateManager.isWifiNetWork(this)) {
                    errorMessage = R.string.popup_network_issue_wifi_auth;
                }
                if (mPopupId == REQUEST_CODE_NONE) {
                    mPopupId = REQUEST_CODE_NETWORK_ALERT;
                    PopupActivity.launchPopup(this, title, getString(errorMessage),
                            button1Title, button2Title,
                            REQUEST_CODE_ALERT_SIZE, mPopupId);
                }
            } else if (code == 8215) {
                // new version required
                if (mPopupId == REQUEST_CODE_NONE) {
                    mPopupId = REQUEST_CODE_VERSION_CRITICAL;
                    PopupActivity.launchPopup(this, R.string.update_title,
                            R.string.update_critical_text, R.string.button_yes,
                            R.string.button_no, mPopupId);
                }
            } else {
                // Covers every other code, including code 0 with the spinner still visible.
                if (mPopupId == REQUEST_CODE_NONE) {
                    mPopupId = REQUEST_CODE_SYNC_ALERT;
                    PopupActivity.launchPopup(this, R.string.popup_error_title,
                            getString(R.string.popup_updated_network_issue_text),
                            R.string.button_ok, R.string.button_quit,
                            REQUEST_CODE_ALERT_SIZE, mPopupId);
                }
            }
        }
    }

    protected void save() {
        int pos = 0;
        // Copies the GUID set into an array for the result intent.
        String[] syncIds = new String[mSelectedIds.size()];
        for (String imageId : mSelectedIds) {
            syncIds[pos++] = imageId;
        }

        int selectedCount = 0;
        // Under select-all, "selectall" carries the count still selected and "syncids" the
        // exclusions; when everything was excluded, the ids become null. Without select-all,
        // "selectall" stays 0 and "syncids" lists the chosen items.
        if (mSelectAll) {
            selectedCount = mTotalItemCount - mSelectedIds.size();
            if (selectedCount == 0) {
                syncIds = null;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("mediatype", mMediaType);
        intent.putExtra("syncids", syncIds);
        intent.putExtra("selectall", selectedCount);

        // Returns the paging counters so the caller can relaunch with them and skip the initial
        // sync.
        intent.putExtra(PARAM_TOTAL_ITEM_COUNT, mTotalItemCount);
        intent.putExtra(PARAM_RECEIVED_ITEM_COUNT, mReceivedItemCount);
        intent.putExtra(PARAM_START_SYNC_POS, mStartSyncPos);
        intent.putExtra(PARAM_ITEM_LIMIT, mItemLimit);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void changeData(final ImageCache a_Cache, final Cursor a_Cursor) {
        // Column positions follow the startQuery projection. Placeholder rows come back with an
        // empty GUID until the sync fills them, which is logged.
        a_Cache.PhotoInfos.Guid = a_Cursor.getString(1);
        if (TextUtils.isEmpty(a_Cache.PhotoInfos.Guid) && AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "changeData a_photoCache.Guid NULL position " + a_Cursor.getPosition());
        a_Cache.PhotoInfos.Url = a_Cursor.getString(2);
        
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "changeData a_photoCache.Guid " + a_Cache.PhotoInfos.Guid);
    }

    @Override
    protected PhotoAdapter.IPhotoFetcher buildIPhotoFetcher() {
        return new AlbumGalleryAdapter();
    }
    
    //////////////////////////////////////////////
    // 
    //          GalleryAdapter
    // 
    ////////////////////////////////////////////// 
    
    public class AlbumGalleryAdapter implements PhotoAdapter.IPhotoFetcher {
        
        /**
         * Looks up the downloaded bytes by GUID in the file cache and decodes them. Any exception
         * is logged and treated as a missing image, and the cursor is always closed.
         */
        public Bitmap fetchPhoto(final PhotoAdapter.PhotoCache.PhotoInfos a_PhotoInfos) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "fetchPhoto a_photoCache.Guid " + a_PhotoInfos.Guid);
            Bitmap image = null;
            Cursor findCursor = null;
            byte[] data;
            try {
                findCursor = getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
                        new String[] {"filecache._data"}, "_guid=?",
                        new String[] {a_PhotoInfos.Guid}, null);
                if (findCursor != null && findCursor.moveToFirst()) {

                    data = findCursor.getBlob(0);
                    if (data != null) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBACKUP", TAG + "fetchPhoto get data from FileCache data.length " + data.length);
                        }
                        image = ImageTools.retryDecodeByteArray(data, 0, data.length);
                    }
                } else {
                    Log.w("PHONEBACKUP", TAG + "fetchPhoto() can not find data for guid = "
                            + a_PhotoInfos.Guid);
                }
            } catch (Exception e) {
                Log.e("PHONEBACKUP", TAG + "fetchPhoto() Exception", e);
            } finally {
                if (findCursor != null) {
                    findCursor.close();
                }
            }
            // With no cached or decodable image, a download is requested by URL and GUID and null
            // is returned. The later file-downloaded broadcast triggers a requery, which fetches
            // the thumbnail again.
            if (image == null) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "fetchPhoto ACTION_GET_REMOTE_THUMBNAILS");
                Intent i = new Intent("com.dalvato.phonebackup.ActionGetRemoteThumbnails");
                i.putExtra("Url", a_PhotoInfos.Url);
                i.putExtra("Guid", a_PhotoInfos.Guid);
                sendBroadcast(i);
            }
            return image;
        }

        public void setPhoto(final PhotoAdapter.PhotoCache a_photoCache, final Bitmap a_bitmap) {
            if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setPhoto a_photoCache.Guid " + a_photoCache.PhotoInfos.Guid);
            try {
                if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setPhoto setImageBitmap");
                // An out-of-memory error while setting the bitmap leaves the cell blank instead of
                // crashing; both paths still finish binding the cell.
                a_photoCache.ImageView.setImageBitmap(a_bitmap);
            } catch (java.lang.OutOfMemoryError e) {
                if(AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "setPhoto OutOfMemoryError");
                a_photoCache.ImageView.setImageBitmap(null);
                
            }
            finalizeBindView((ImageCache) a_photoCache);
        }

        public void setDefaultPhoto(PhotoAdapter.PhotoCache a_photoCache) {
            if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setdefaultPhoto a_photoCache.Guid " + a_photoCache.PhotoInfos.Guid);
            a_photoCache.ImageView.setImageBitmap(null);
            finalizeBindView((ImageCache) a_photoCache);
        }

        private void finalizeBindView(final ImageCache a_imageCache) {
            // The check box is shown only once an image or its placeholder is bound. Its state is
            // rebuilt from mSelectedIds, because recycled views may carry another item's state.
            a_imageCache.CheckView.setVisibility(View.VISIBLE);

            MediaRemoteSelectionActivity.this.setCheckView(a_imageCache,
                    mSelectedIds.contains(a_imageCache.PhotoInfos.Guid));
        }
    }

}
