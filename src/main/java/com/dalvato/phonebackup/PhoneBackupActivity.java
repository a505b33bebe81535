package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncEventsManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * @brief Activity that displays the main menu.
 * 
 */
public class PhoneBackupActivity extends ListActivity implements AdapterView.OnItemClickListener
{
    // About Intent + Action
    public static final String ACTION_EDIT_SETTINGS = "com.dalvato.phonebackup.EDIT_SETTINGS";
    public static final String ACTION_MANAGE_ACCOUNT = "com.dalvato.phonebackup.MANAGE_ACCOUNT";
    /**
     * When the launch intent has this action, onCreate opens the history and finishes.
     */
    public static final String INTENT_ACTION_VIEW_HISTORY = "android.intent.action.VIEW_HISTORY";
    /**
     * Boolean extra. When true, the startup popups are not shown.
     */
    public static final String PARAM_DONT_SHOW_POPUP = "dontshowpopup";

    /**
     * Request code send by the sync activity
     */
    public static final int REQUEST_CODE_SYNC = 1;

    /**
     * Request code for a bad account
     */
    public static final int REQUEST_CODE_BAD_ACCOUNT = 2;

    /**
     * Request code for the infos screen
     */
    public static final int REQUEST_CODE_INFOS = 3;

    /**
     * Request code for the help screen
     */
    public static final int REQUEST_CODE_HELP = 4;

    /**
     * Request code send by the settings activity
     */
    public static final int REQUEST_CODE_SETTINGS = 5;

    /**
     * Request code send when the user comes from history reminder popup
     */
    public static final int REQUEST_CODE_REMINDER = 6;

    /**
     * Request code send when the user come from the backup advise popup
     */
    public static final int REQUEST_CODE_AT_CHANGES = 7;

    /**
     * Request code send by the check settings activity
     */
    public static final int REQUEST_CODE_CHECK_ACCOUNT = 8;

    /**
     * Request code send by the check interrupted sync request
     */
    public static final int REQUEST_CODE_SYNC_INTERRUPTED = 9;

    /**
     * Request code send by the check interrupted activity
     */
    public static final int REQUEST_CODE_CLICK_SYNC_INTERRUPTED = 10;
    /**
     * Request code send by the manage account activity
     */
    public static final int REQUEST_CODE_MANAGE_ACCOUNT = 11;
    /**
     * Request code send by the select database activity
     */
    public static final int REQUEST_CODE_SELECT_DBS = 12;
    /**
     * Request code send by the select if new version is critical activity
     */
    public static final int REQUEST_CODE_VERSION_CRITICAL = 13;
    /**
     * Request code send by the select if a wifi activation is required
     */
    public static final int REQUEST_CODE_ACTIVATE_WIFI = 14;
    /**
     * Request code send by the wifi setting activity
     */
    public static final int REQUEST_CODE_WIFI_SETTINGS = 15;

    /**
     * Request code for multimedia deactivation PopUp
     */
    public static final int REQUEST_CODE_MULTIMEDIA_DEACTIVATE = 16;

    /**
     * Result code asking to launch a new synchronization
     */
    public static final int RESULT_CODE_LAUNCH_SYNC = 1801;
    /**
     * Result code asking to open the wifi settings
     */
    public static final int RESULT_CODE_ACTIVATE_WIFI = 1802;

    /**
     * Count of view to be displayed on synced application
     */
    public static final int COUNT_VIEW_LAYOUT_SYNC = 5;

    /**
     * Count of view to be displayed on backup product
     */
    public static final int COUNT_VIEW_LAYOUT_BACKUP = 6;

    // UI Elements

    /**
     * Adapter displaying data.
     */
    private BIconsListAdapter mAdapter;

    /**
     * Text Ids of the menu
     */
    public static final int[] TextIds = {
            R.string.main_backup,
            R.string.main_restore,
            R.string.main_sync,
            R.string.main_more_info,
            R.string.main_history,
            R.string.main_about,
            R.string.main_settings,
            R.string.settings_account,
            R.string.sync_db
    };

    /**
     * Icon Ids of the menu
     */
    public static final int[] IconIds = {
            R.drawable.icon_backup,
            R.drawable.icon_restore,
            R.drawable.icon_sync,
            R.drawable.icon_more_info,
            R.drawable.icon_history,
            R.drawable.icon_about,
            R.drawable.icon_settings,
            R.drawable.icon_account,
            R.drawable.icon_sync
    };

    /**
     * Text Ids of the menu
     */
    private int[] mTextIds;

    /**
     * Icon Ids of the menu
     */
    private int[] mIconIds;

    /**
     * Count of items in the layout
     */
    private int mCountViewLayout;

    private Context mContext;

    /**
     * History element
     */
    private SyncProvider.TVoxSyncHistory mHistory;

    private Handler mHandler = new Handler();

    /**
     * Saved settings
     */
    private SharedPreferences settings;

    /**
     * Flag for interrupted sync
     */
    private boolean mSyncInterrupted = false;

    /**
     * Synchronization action that has been interrupted (1 backup, 2 restore, 3 sync)
     */
    private int mSyncAction = 0;

    /**
     * Boolean to know if current sync has databases for medias
     */
    private boolean mSyncHasMediaDb;

    /**
     * Boolean to know if current sync will be a restart after failing
     */
    private boolean mResume;

    /**
     * True from the moment the wifi-required popup opens until wifi comes up or the user cancels.
     */
    private boolean mWaitForWifiActivation;

    /**
     * Receives the network broadcasts when wifi is enable or disable
     */
    private NetworkReceiver mNetworkReceiver;
    /**
     * Check whether Occ present or not for MultimediaDeactivation popup
     */
    private boolean mOccPresent;

    /**
     * Saved-state key that marks an instance already shown once.
     */
    private static final String ALREADY_LOAD = "alreadyLoad";

    /**
     * Tag for logging
     */
    private static final String TAG = "PhoneBackupActivity - ";

    /**
     * Receives the network broadcasts when wifi is enabled or disabled
     */
    public class NetworkReceiver extends BroadcastReceiver {
        /**
         * This only acts while a resume is waiting for wifi. The popup is closed first and the
         * flag cleared, so a second connectivity broadcast cannot start the sync twice. mResume
         * makes the account check lead to resumeSync.
         */
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "NetworkObserver::onReceive " + a_Intent.getAction());
            if (a_Intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (mWaitForWifiActivation && PhoneStateManager.isWifiNetWork(PhoneBackupActivity.this)) {
                    finishActivity(REQUEST_CODE_ACTIVATE_WIFI);
                    mWaitForWifiActivation = false;
                    mResume = true;
                    onClickStartSync();
                }
            }
        } // end onReceive

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");

        boolean a_DisplayPopups = true;
        mContext = this;
        mOccPresent = false;
        int[] a_MainMenuOrder = getResources().getIntArray(R.array.mainMenuOrder);
        boolean a_AlreadyLoad = false;
        // ALREADY_LOAD is saved in onSaveInstanceState, so a recreated activity (after rotation or
        // process restore) does not show the startup popups again.
        if(icicle != null) {
            //user quit and reload
            a_AlreadyLoad = icicle.getBoolean(ALREADY_LOAD);
        }

        // check if last synchronization has been interrupted
        settings = getSharedPreferences(PreferencesManager.PREFS_NAME, MODE_MULTI_PROCESS);
        mSyncInterrupted = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0) != 0;
        mSyncHasMediaDb = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "syncHasMediaDb", false);
        mSyncAction = settings.getInt("synclastaction", 0);

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate: mSyncInterrupted=" + mSyncInterrupted);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phonebackup_activity);

        mCountViewLayout = a_MainMenuOrder.length;

        mTextIds = new int[mCountViewLayout];
        mIconIds = new int[mCountViewLayout];

        for (int i = 0; i < a_MainMenuOrder.length; ++i) {
            // Each mainMenuOrder value indexes TextIds and IconIds, so it must be between 0 and 8.
            // Those two arrays must stay in the same order.
            mTextIds[i] = TextIds[a_MainMenuOrder[i]];
            mIconIds[i] = IconIds[a_MainMenuOrder[i]];
        }

        // Load history for info
        mHistory = SyncProvider.loadHistory(this);

        ListView l_ListView = (ListView)findViewById(android.R.id.list);
        l_ListView.setOnItemClickListener(this);

        // Create the adapter for the display
        mAdapter = new BIconsListAdapter(this);
        setListAdapter(mAdapter);

        Bundle a_Params = getIntent().getExtras();
        if (a_Params != null && a_Params.containsKey(PARAM_DONT_SHOW_POPUP)) {
            a_DisplayPopups = !a_Params.getBoolean(PARAM_DONT_SHOW_POPUP);
        }

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate: showPopup=" + a_DisplayPopups + " isReloading :" + a_AlreadyLoad);
        // The popups are posted rather than run inline, so they start after onCreate has returned
        // and the list is set up.
        if (a_DisplayPopups && !a_AlreadyLoad) {
            // Show the popups
            mHandler.post(mDisplayPopups);
        }

        Intent aIntent = getIntent();
        // This action opens the history screen and closes the main menu. If there is no history,
        // it only closes.
        if ((aIntent != null) && (aIntent.getAction() != null) && aIntent.getAction().equalsIgnoreCase(INTENT_ACTION_VIEW_HISTORY)) {
            displayHistory();
            finish();
        }

        // Register and unregister are both guarded by the same flag. Without it, onDestroy would
        // unregister a receiver that was never registered.
        if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
            // Register network observer
            registerNetworkObserver();
        }
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onDestroy");

        if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
            // unregister network observer
            unregisterNetworkObserver();
        }

        super.onDestroy();
    }

    /**
     * Register network observer
     */
    private void registerNetworkObserver() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "registerNetworkObserver");

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
        }

        if (mNetworkReceiver != null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            registerReceiver(mNetworkReceiver, filter);
        }
    }

    /**
     * UnRegister network observer
     */
    private void unregisterNetworkObserver() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "unregisterNetworkObserver");

        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int a_Position, long a_Id) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onItemClick");

        // A menu click always starts a fresh sync. With mResume false, the account check leads to
        // database selection instead of resumeSync.
        mResume = false;

        // Sync actions: 1 backup, 2 restore, 3 sync
        switch ((Integer) view.getTag()) {
        case R.string.main_backup:
            // true means the resume popup was shown. No sync starts here, and the popup's answer
            // arrives in onActivityResult under REQUEST_CODE_CLICK_SYNC_INTERRUPTED.
            if (!checkAndDisplayResume(1)) {
                mSyncAction = 1;
                onClickStartSync();
            }
            break;

        case R.string.main_restore:
            if (!checkAndDisplayResume(2)) {
                mSyncAction = 2;
                onClickStartSync();
            }
            break;

        case R.string.main_sync:
            if (!checkAndDisplayResume(3)) {
                mSyncAction = 3;
                onClickStartSync();
            }
            break;

        case R.string.main_more_info:
            displayHelp();
            break;

        case R.string.main_history:
            displayHistory();
            break;

        case R.string.main_about:
            displayInfos();
            break;

        case R.string.main_settings:
            displaySettings();
            break;

        case R.string.settings_account:
            displayAccount();
            break;

        case R.string.sync_db:
            displaySyncDB();
            break;

        default:
            break;
        }
    }

    /**
     * List adapter for icons
     * 
     */
    public class BIconsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public BIconsListAdapter(Context a_Context) {
            mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count equals the length of mainMenuOrder, which can be smaller than TextIds.
            return mCountViewLayout;
        }

        @Override
        public Object getItem(int a_Position) {
            return a_Position;
        }

        @Override
        public long getItemId(int a_Position) {
            return a_Position;
        }

        @Override
        public View getView(int a_Position, View a_ConvertView, ViewGroup parent) {

            View Grid = mInflater.inflate(R.layout.item_list, parent, false);

            TextView textView = (TextView) Grid.findViewById(R.id.text);
            ImageView imageView = (ImageView) Grid.findViewById(R.id.icon);

            textView.setText(mTextIds[a_Position]);

            imageView.setImageResource(mIconIds[a_Position]);

            // The history row is disabled when there is no history or its date is 0.
            // displayHistory checks the same condition and does nothing in that case.
            if (mTextIds[a_Position] == R.string.main_history && (mHistory == null || mHistory.Date == 0)) {
                Grid.setEnabled(false);
                textView.setEnabled(false);
                imageView.setEnabled(false);
            } else {
                Grid.setEnabled(true);
                textView.setEnabled(true);
                imageView.setEnabled(true);
            }

            Grid.setTag(mTextIds[a_Position]);

            return Grid;
        }

        /**
         * Refresh the list
         */
        public void refresh() {
            notifyDataSetChanged();
        }
    }

    /**
     * Check and display the resume popup if sync has been interrupted
     * 
     * @param a_SyncAction
     * @return
     */
    private boolean checkAndDisplayResume(int a_SyncAction) {
        // check if last synchronization has been interrupted
        settings = getSharedPreferences(PreferencesManager.PREFS_NAME, MODE_MULTI_PROCESS);
        // These flags are re-read on every click because the sync can change them after onCreate.
        // "syncinterrupted" is an int where any nonzero value counts as true.
        mSyncInterrupted = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0) != 0;
        mSyncHasMediaDb = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "syncHasMediaDb", false);
        // This overwrites mSyncAction. The caller sets it again only when no popup is shown, and
        // when a popup is shown it already equals a_SyncAction.
        mSyncAction = settings.getInt("synclastaction", 0);

        // Display the resume popup if interrupted and if the action is the same as previously
        if (mSyncInterrupted && mSyncAction == a_SyncAction) {
            return displayResumePopup(REQUEST_CODE_CLICK_SYNC_INTERRUPTED);
        } else {
            return false;
        }
    }

    /**
     * This code is executed when Backup application is launched
     * It displays the startup popups: multimedia deactivation, critical update, reminder, backup advice and interrupted sync
     */
    private final Runnable mDisplayPopups = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "mDisplayPopups.run()");

            int a_NewVersion = getNewVersion();
            boolean a_MultimediaDeactivated = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "multimediadeactivated", false);
            boolean a_FirstUse = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);

            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "Show Multimedia deactivate pop up MultimediaDeactivated :" + a_MultimediaDeactivated + " FirstUse :" + a_FirstUse + " Enable Multimedia Deactivation from servicefactory :" + AppConfig.ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE);
            if (AppConfig.ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE && !a_MultimediaDeactivated && !a_FirstUse) {
                multimediaDeactivatePopUpAlert();
            }
            int a_BackupMode = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);

            // Display reminder for backup if mode is manual (1), history is not null, valid date and has been more than 30 days
            if (a_NewVersion == 2) {
                PopupActivity.launchPopup(PhoneBackupActivity.this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_VERSION_CRITICAL);
            } else if (a_BackupMode == 1 && mHistory != null && mHistory.Date != 0 && PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false) && System.currentTimeMillis() - mHistory.Date > 2592000000L) {
                PopupActivity.launchPopupNoTitle(PhoneBackupActivity.this, R.string.popup_reminder, R.string.button_positive_popup_reminder, R.string.button_negative_popup_reminder, REQUEST_CODE_REMINDER);
                return;
            }
            // The advice after N changes (backup mode 5) is only shown when debug is off
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "preference replacing SQL**************");
            } else if (a_BackupMode == 5 && PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false)) {
                String a_PopUpCmnText;
                if (SyncManager.syncBackupProduct(mContext)) {
                    a_PopUpCmnText = getString(R.string.popup_backup_changes, AppConfig.AFTER_N_CHANGES);
                } else {
                    a_PopUpCmnText = getString(R.string.popup_sync_changes, AppConfig.AFTER_N_CHANGES);
                }
                PopupActivity.launchPopup(PhoneBackupActivity.this, 0, a_PopUpCmnText, R.string.button_yes, R.string.button_no, REQUEST_CODE_AT_CHANGES);
                // The flag is cleared once the popup is shown, so it appears once per trigger.
                // Returning skips the interrupted-sync popup.
                PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);

                SyncContactObserver.setObserver(mContext);
                SyncEventsManager.setObserver(mContext);
                return;
            }
            // An interrupted flag with no recorded action (0) is ignored.
            if (mSyncInterrupted && mSyncAction != 0) {
                // Last synchronization has been interrupted
                displayResumePopup(REQUEST_CODE_SYNC_INTERRUPTED);
            }
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "end of mDisplayPopups.run()");
        }
    };

    /**
     * @brief Function to parse the version allowed/updated and return the result
     */
    private int getNewVersion() {
        int a_Result = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "newversion", 0);
        // The stored flag is trusted only while the installed version name still equals the
        // recorded one. After an upgrade the flag and the recorded version are both cleared. If
        // either name is empty or missing, or package lookup throws, the stored value is returned
        // unchanged.
        if (a_Result != 0) {
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

                final String a_CurrentVersion = info.versionName;
                final String a_OlderVersion = PreferenceManagerSql.getString(mContext, PreferencesManager.PREFS_NAME, "oldversionnumber", "");
                if (a_OlderVersion !=null && a_OlderVersion.length() >0 && a_CurrentVersion !=null && a_CurrentVersion.length()>0) {
                    if (a_CurrentVersion.equalsIgnoreCase(a_OlderVersion)==false)
                    {   // Versions are not same, reset to no new version
                        a_Result = 0;
                        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "newversion", a_Result);
                        PreferenceManagerSql.setString(mContext, PreferencesManager.PREFS_NAME, "oldversionnumber", "");
                    }
                }
            }
            catch (Exception ex) {
                if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "onCreate", ex);
            }
        }
        return a_Result;
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult - a_RequestCode = " + a_RequestCode + " - a_ResultCode = "
                + a_ResultCode);

        // If the other activity send result quit app (10), quit immediately
        if (a_ResultCode == 10) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult-------------RESULT_QUIT_APP---");
            setResult(a_ResultCode);
            finish();
        } else {
            switch (a_RequestCode) {
            case REQUEST_CODE_ACTIVATE_WIFI:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult---------REQUEST_CODE_ACTIVATE_WIFI-------");
                // Only the popup's RESULT_CODE_ACTIVATE_WIFI opens the system wifi settings.
                // Cancel stops waiting, so the receiver then ignores later wifi changes.
                if (a_ResultCode == RESULT_CODE_ACTIVATE_WIFI) {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
                } else {
                    mWaitForWifiActivation = false;
                }
                break;
            case REQUEST_CODE_WIFI_SETTINGS:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult----------REQUEST_CODE_WIFI_SETTINGS------");
                // The receiver may already have resumed and cleared the flag while the settings
                // screen was open. In that case nothing is done here. If wifi is still off, the
                // popup is shown again.
                if (mWaitForWifiActivation) {
                    checkWifiBeforeResume();
                }
                break;
            case REQUEST_CODE_SYNC:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult------------REQUEST_CODE_SYNC----");
                if (a_ResultCode == RESULT_CODE_LAUNCH_SYNC) {
                    // Clear the databases selection for next selection display
                    PreferenceManagerSql.setInt(this, PreferencesManager.PREFS_NAME, "dbsselection", -1);
                    onClickStartSync();
                } else {

                    mHistory = SyncProvider.loadHistory(this);
                    mAdapter.refresh();
                }
                break;
            case REQUEST_CODE_SYNC_INTERRUPTED:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult-------------REQUEST_CODE_SYNC_INTERRUPTED---");
                // fall through
            case REQUEST_CODE_CLICK_SYNC_INTERRUPTED:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult---------------REQUEST_CODE_CLICK_SYNC_INTERRUPTED-");
                // This case is shared by the startup popup (REQUEST_CODE_SYNC_INTERRUPTED) and the
                // menu-click popup. a_RequestCode tells them apart below.
                if (a_ResultCode == Activity.RESULT_OK) {
                    // Resume current synchronization
                    checkWifiBeforeResume();
                } else if (a_ResultCode == REQUEST_CODE_SELECT_DBS) {

                    // Start a new synchronization, or clear the synchronized action so that it will not be checked again
                    if (a_RequestCode == REQUEST_CODE_CLICK_SYNC_INTERRUPTED) {
                        onClickStartSync();
                    } else {
                        // Only the in-memory action is cleared. checkAndDisplayResume reloads
                        // "synclastaction" from preferences on the next click.
                        mSyncAction = 0;
                    }

                } else {
                    // 10 is the quit-app result, also checked at the top of this method. Passing
                    // it up makes the caller close too.
                    setResult(10);
                    finish();
                }
                break;
            case REQUEST_CODE_SETTINGS:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult------------REQUEST_CODE_SETTINGS----");

                mHistory = SyncProvider.loadHistory(this);
                break;
            case REQUEST_CODE_REMINDER:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult-----------REQUEST_CODE_REMINDER-----");
                if (a_ResultCode == Activity.RESULT_OK) {
                    // Yes button, start a backup
                    mSyncAction = 1;
                    onClickStartSync();

                }
                break;
            case REQUEST_CODE_AT_CHANGES:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult--------------REQUEST_CODE_AT_CHANGES--");
                if (a_ResultCode == Activity.RESULT_OK) {
                    mSyncAction = 1;
                    onClickStartSync();
                }
                break;
            case REQUEST_CODE_CHECK_ACCOUNT:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult-------------REQUEST_CODE_CHECK_ACCOUNT--");
                // Any result other than RESULT_CANCELED counts as valid settings. mResume chooses
                // between resuming and a fresh selection.
                if (a_ResultCode != Activity.RESULT_CANCELED) {
                    if (!mResume) {
                        // Settings are correct, go to database selection activity
                        selectDatabases();
                    } else {
                        // Settings are correct, go to sync activity for resume
                        resumeSync();
                    }
                }
                break;
            case REQUEST_CODE_MANAGE_ACCOUNT:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult-----------REQUEST_CODE_MANAGE_ACCOUNT-----");

                break;
            case REQUEST_CODE_SELECT_DBS:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult------------REQUEST_CODE_SELECT_DBS----");
                if (a_ResultCode == Activity.RESULT_OK) {
                    // Update selection value
                    int[] a_DbIds = a_Data.getIntArrayExtra("databasesIds");
                    // A null or empty selection starts nothing and leaves the menu as it is.
                    if (a_DbIds != null && a_DbIds.length > 0) {
                        // Go to sync activity
                        startSync(a_DbIds, a_Data.getIntArrayExtra("syncModes"),
                          a_Data.getStringArrayExtra("photoids"),
                          a_Data.getStringArrayExtra("videoids"),
                          a_Data.getBooleanExtra("excludephotos", false),
                          a_Data.getBooleanExtra("excludevideos", false));
                    }
                }
                break;
            case REQUEST_CODE_VERSION_CRITICAL:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult--------------REQUEST_CODE_VERSION_CRITICAL--");
                if (a_ResultCode == Activity.RESULT_OK) {
                    // Start Download Service
                    startDownloadNewVersion(this);
                    // Accepting the download finishes with RESULT_CANCELED. Declining the critical
                    // update finishes with 10, which quits the app.
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG + "onActivityResult--------------REQUEST_CODE_VERSION_CRITICAL-----else run");
                    setResult(10);
                    finish();
                }
                break;
            case REQUEST_CODE_MULTIMEDIA_DEACTIVATE:
                if (a_ResultCode == Activity.RESULT_OK) {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult for Request :" + a_RequestCode + "Result Code :" + a_ResultCode);
                    if (mOccPresent) {
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.orange.fr.cloudorange");
                        startActivity(LaunchIntent);
                    } else {
                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.orange.fr.cloudorange"));
                        startActivity(browserIntent);
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult for Request :" + a_RequestCode + "Result Code :" + a_ResultCode);
                }
                break;

            default:
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "onActivityResult : unknown requestCode " + a_RequestCode);
                break;
            }
        }
    }

    /**
     * Check Wifi network before resume
     */
    private void checkWifiBeforeResume() {

        // Wifi is required only when the interrupted sync included media databases. Restore (2)
        // gets its own text. Backup and sync both get the backup text.
        if (mSyncHasMediaDb && !PhoneStateManager.isWifiNetWork(this)) {
            mWaitForWifiActivation = true;
            // The fifth argument is the result the popup returns for one of its buttons, matched
            // at 615.
            PopupActivity.launchPopupNoTitle(this, mSyncAction == 2 ? R.string.popup_wifi_required_for_restore
                                                                   : R.string.popup_wifi_required_for_backup,

            R.string.button_cancel, R.string.button_activate_wifi, RESULT_CODE_ACTIVATE_WIFI,
                    REQUEST_CODE_ACTIVATE_WIFI);

        } else {
            mWaitForWifiActivation = false;

            mResume = true;
            onClickStartSync();
        }
    }

    /**
     * @brief Function to display the history activity
     */
    private void displayHistory() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayHistory");

        if (mHistory != null && mHistory.Date != 0) {
            if (AppConfig.DISPLAY_MULTIPLE_HISTORY) {
                startActivity(new Intent(this, HistoryListActivity.class));
            } else {
                startActivity(new Intent(this, SyncHistoryActivity.class));
            }
        }
    }

    /**
     * @brief Function to display the settings activity
     */
    private void displaySettings() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displaySettings");

        try {
            // These are implicit intents. If no activity handles the action, the click is ignored.
            startActivityForResult(new Intent(ACTION_EDIT_SETTINGS), REQUEST_CODE_SETTINGS);
        } catch (ActivityNotFoundException e) {
            if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "No activity found for: " + ACTION_EDIT_SETTINGS);
        }
    }

    /**
     * @brief Function to display the about activity
     */
    private void displayInfos() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayInfos");

        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * @brief Function to display the help activity
     */
    private void displayHelp() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayHelp");

        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Function to display the account activity
     */
    private void displayAccount() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displayAccount");

        try {
            startActivityForResult(new Intent(ACTION_MANAGE_ACCOUNT), REQUEST_CODE_MANAGE_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "No activity found for: " + ACTION_MANAGE_ACCOUNT);
        }
    }

    /**
     * Function to display the sync database activity
     */
    private void displaySyncDB() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "displaySyncDB");

        // Display the sync DB Checker activity in view mode
        startActivity(new Intent(this, SyncAccountStatusWizard.class).setAction("com.dalvato.service.sync.account.CheckAccountManager.VIEW_SYNC_DB"));
    }

    /**
     * @brief Function to click to start sync
     */
    private void onClickStartSync() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClickStartSync");

        // Check critical update
        if (PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "newversion", 0) == 2) {
            PopupActivity.launchPopup(PhoneBackupActivity.this, R.string.update_title, R.string.update_critical_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_VERSION_CRITICAL);
        } else {
            // Go to check settings and start synchronization
            startActivityForResult(new Intent(this, SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
        }
    }

    /**
     * Create the list of databases to retrieve the selection popup and start the sync activity afterward
     */
    private void selectDatabases() {
        int a_DbIds[] = null;
        int a_DbSelected[] = null;
        int a_SyncModes[] = null;
        int a_SrcTypePos = 0;
        int a_Count = 0;

        switch (mSyncAction) {
        case 1:
            a_DbIds = getResources().getIntArray(R.array.databasesToBackup);
            a_SyncModes = getResources().getIntArray(R.array.databasesBackupSyncModes);
            a_DbSelected = getResources().getIntArray(R.array.databasesSelectedForBackup);
            break;
        case 2:
            a_DbIds = getResources().getIntArray(R.array.databasesToRestore);
            a_SyncModes = getResources().getIntArray(R.array.databasesRestoreSyncModes);
            // Restore sends 1 as "syncType". Backup and sync send 0.
            a_SrcTypePos = 1;
            a_DbSelected = getResources().getIntArray(R.array.databasesSelectedForRestore);
            break;
        case 3:
            a_DbIds = getResources().getIntArray(R.array.databasesToSync);
            a_SyncModes = getResources().getIntArray(R.array.databasesSyncSyncModes);
            a_DbSelected = getResources().getIntArray(R.array.databasesSelectedForSync);
            break;
        }

        // On SDKs older than Eclair (5), ids 4096 and 8192 are removed. The three arrays are
        // filtered together, so a_SyncModes and a_DbSelected must be at least as long as a_DbIds.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
            // Below SDK 5, databases 4096 and 8192 are removed
            // Count for databases different than 4096 and 8192
            for (int i = 0; i < a_DbIds.length; i++) {
                if (a_DbIds[i] != 4096 && a_DbIds[i] != 8192) {
                    ++a_Count;
                }
            }

            if (a_Count < a_DbIds.length) {
                // At least one database has been detected to be deleted,
                // remove it
                int[] a_NewDbIds = new int[a_Count];
                int[] a_NewSyncModes = new int[a_Count];
                int[] a_NewDbSelected = new int[a_Count];
                // Copy requested DB with different ID than 4096 or 8192
                int j = 0;
                for (int i = 0; i < a_DbIds.length; i++) {
                    if (a_DbIds[i] != 4096 && a_DbIds[i] != 8192) {
                        a_NewDbIds[j] = a_DbIds[i];
                        a_NewSyncModes[j] = a_SyncModes[i];
                        a_NewDbSelected[j] = a_DbSelected[i];
                        ++j;
                    }
                }

                a_DbIds = a_NewDbIds;
                a_SyncModes = a_NewSyncModes;
                a_DbSelected = a_NewDbSelected;
            }
        }

        // The selection screen is skipped when there is one database or none. In that case
        // startSync gets the arrays unfiltered by a_DbSelected.
        if (a_DbIds != null && a_DbIds.length > 1) {
            // More than 1 databases, go to selection page
            Intent i = new Intent(this, DbSelectionActivity.class);
            i.putExtra("databasesIds", a_DbIds);
            i.putExtra("syncModes", a_SyncModes);
            i.putExtra("databasesSelected", a_DbSelected);
            i.putExtra("syncType", a_SrcTypePos);

            startActivityForResult(i, REQUEST_CODE_SELECT_DBS);
        } else {
            // Only one database, start sync activity directly
            startSync(a_DbIds, a_SyncModes);
        }
    }

    /**
     * Restart the interrupted synchronization with the saved database selection
     */
    private void resumeSync() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startSync");

        int a_DbIds[] = null;
        int a_DbSelected = -1;
        int a_SyncModes[] = null;

        switch (mSyncAction) {
        case 1:
            a_DbSelected = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, "dbsselection", -1);
            a_DbIds = getResources().getIntArray(R.array.databasesToBackup);
            a_SyncModes = getResources().getIntArray(R.array.databasesBackupSyncModes);
            break;
        case 2:
            a_DbSelected = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, "dbsselectionrestore", -1);
            a_DbIds = getResources().getIntArray(R.array.databasesToRestore);
            a_SyncModes = getResources().getIntArray(R.array.databasesRestoreSyncModes);
            break;
        case 3:
            a_DbSelected = PreferenceManagerSql.getInt(this, PreferencesManager.PREFS_NAME, "dbsselection", -1);
            a_DbIds = getResources().getIntArray(R.array.databasesToSync);
            a_SyncModes = getResources().getIntArray(R.array.databasesSyncSyncModes);
            break;
        }

        int[] a_Dbs = new int[a_DbIds.length];

        int a_Db = 0;
        for (int i = 0; i < a_DbIds.length; ++i) {
            a_Db = a_DbIds[i];

            // The saved selection is a bit mask made by OR-ing database ids. An id is kept only if
            // all of its bits are set in the mask. For example, a mask of 12288 (4096|8192) keeps
            // 4096 and 8192 and zeroes every other id. -1 means no selection was saved, so every
            // entry becomes 0. The array keeps its length, with 0 in place of each dropped id, so
            // it stays aligned with a_SyncModes.
            if (a_DbSelected == -1 || (a_DbSelected & a_Db) != a_Db) {
                // Remove the No selected entry
                a_DbIds[i] = 0;
            } else {
                // Add the selected entry
                a_DbIds[i] = a_Db;
            }
        }
        startSync(a_DbIds, a_SyncModes);
    }

    /**
     * @brief Function to start sync activity
     */
    private void startSync(int a_DbIds[], int a_SyncModes[]) {
        startSync(a_DbIds, a_SyncModes, null, null, false, false);
    }

    /**
     * @brief Function to start sync activity
     */
    private void startSync(int a_DbIds[], int a_SyncModes[], String[] a_PhotoIds, String[] a_VideoIds, boolean a_ExclPhotos, boolean a_ExclVideos) {

        // The action is saved before SyncActivity starts, so an interruption can later be matched
        // to the menu item in checkAndDisplayResume.
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "synclastaction", mSyncAction);

        Intent i = new Intent(this, SyncActivity.class);

        // These extra keys are the same ones getFirstSyncIntent uses for SyncActivity.
        i.putExtra("synaction", mSyncAction);
        i.putExtra("resumesync", mResume);
        i.putExtra("databasesids", a_DbIds);
        i.putExtra("syncmodes", a_SyncModes);
        i.putExtra("photoids", a_PhotoIds);
        i.putExtra("videoids", a_VideoIds);
        i.putExtra("excludephotos", a_ExclPhotos);
        i.putExtra("excludevideos", a_ExclVideos);

        // Start the sync activity
        startActivityForResult(i, REQUEST_CODE_SYNC);
    }

    /**
     * Function that return the intent to start the first synchronization after activation
     */
    public static Intent getFirstSyncIntent(Context a_Context) {
        Intent i = new Intent(a_Context, SyncActivity.class);
        // "synaction" is set to backup (1) only for the backup product. Otherwise the extra is
        // absent.
        if (SyncManager.syncBackupProduct(a_Context)) {
            i.putExtra("synaction", 1);
        }

        // Databases and sync modes proposed for the first synchronization
        int[] a_DbIds = a_Context.getResources().getIntArray(R.array.databasesForFirstSync);
        int[] a_SyncModes = a_Context.getResources().getIntArray(R.array.databasesFirstSyncSyncModes);

        i.putExtra("databasesids", a_DbIds);
        i.putExtra("syncmodes", a_SyncModes);

        return i;
    }

    /**
     * Launches the download activity to upgrade the client
     */
    public static void startDownloadNewVersion(Activity a_Activity) {
        final Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        String PackageUrl = SyncManager.syncPackageDownloadUrl(a_Activity);
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +"PackageUrl--------------" + PackageUrl);
        // A null or empty download URL falls back to a market search for this package.
        if (PackageUrl!= null && PackageUrl.length()>0)
            i.setData(Uri.parse(PackageUrl));
        else {
            // set the view to the market
            i.setData(Uri.parse("market://search?q=pname:" + a_Activity.getPackageName()));
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "PackageUrl---else-----------===market://search?q=pname:" + a_Activity.getPackageName());
        }
        a_Activity.startActivity(i);
    }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // save gui attribute
      outState.putBoolean(ALREADY_LOAD, true);
      super.onSaveInstanceState(outState);
   }

   /**
    * @brief Function to display info popup
    * This Pop up has to be displayed once, so we store that the popup is already displayed with the preference "multimediadeactivated"
    */
   private void multimediaDeactivatePopUpAlert() {
       Log.d("PHONEBACKUP", TAG + "multimediaDeactivatePopUpAlert called");
       // Set here and read again in onActivityResult to choose between launching the app and
       // opening its store page. It is reset to false in onCreate.
       mOccPresent = SplashScreen.checkOcc(mContext);
       // The flag is stored before the popup opens, so the popup appears at most once even if it
       // is dismissed or the process dies.
       PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "multimediadeactivated", true);
       if (mOccPresent) {
           PopupActivity.launchPopup(this, R.string.popup_multimedia_deactivation_title, R.string.popup_multimedia_deactivation_text, R.string.popup_multimedia_deactivation_launch_occ,
                   R.string.button_continue, REQUEST_CODE_MULTIMEDIA_DEACTIVATE);
       } else {
           PopupActivity.launchPopup(this, R.string.popup_multimedia_deactivation_title, R.string.popup_multimedia_deactivation_text, R.string.popup_multimedia_deactivation_visit_android_market,
                   R.string.button_continue, REQUEST_CODE_MULTIMEDIA_DEACTIVATE);
       }
   }

    /**
     * Function to display interrupted sync popup
     * 
     * @param a_RequestCode
     * @return
     */
    private boolean displayResumePopup(int a_RequestCode) {
        // 0 means no cause was recorded. Then no popup is shown and false is returned, so the
        // caller starts a new sync even though "syncinterrupted" is set.
        int nbmedia = settings.getInt("syncinterruptedby", 0);

        // previous sync was interrupted
        if (nbmedia != 0) {

            int a_Title = R.string.popup_sync_interrupted;

            // According to the type of synchronization (2 means interrupted by an error)
            switch (mSyncAction) {
            case 1:
                if (nbmedia == 2) {
                    a_Title = R.string.popup_last_backup_failure;
                } else {
                    a_Title = R.string.popup_backup_interrupted;
                }
                break;

            case 2:
                if (nbmedia == 2) {
                    a_Title = R.string.popup_last_restore_failure;
                } else {
                    a_Title = R.string.popup_restore_interrupted;
                }
                break;

            case 3:
                if (nbmedia == 2) {
                    a_Title = R.string.popup_last_sync_failure;
                } else {
                    a_Title = R.string.popup_sync_interrupted;
                }
                break;
            }

            // The popup is given REQUEST_CODE_SELECT_DBS (12) as a result code, not as a request
            // code. onActivityResult reads result 12 as "do not resume". It then starts a new sync
            // when the popup came from a menu click, or forgets the interrupted action when it
            // came from startup. RESULT_OK means resume, and any other result quits with 10.
            PopupActivity.launchPopupNoTitle(this, a_Title,
                    R.string.button_resume_sync_positive, R.string.button_resume_sync_negative, REQUEST_CODE_SELECT_DBS, a_RequestCode);
            return true;
        } else {
            return false;
        }
    }
}
