/*
 * Drives synchronisation for the service container. Broadcast commands start, stop, resume, clean
 * or reset syncs, and each start is checked against the account, retry interval, daily quota,
 * terms, battery, connectivity and roaming before BSyncLauncher runs it. launchSync holds wake and
 * Wi-Fi locks around the blocking engine call, then turns the return code into notifications,
 * preference changes and an ACTION_SYNC_TERMINATED broadcast. Engine progress reaches event(),
 * which posts a ManageEventThread to mHandler so that eventThread can update the progress
 * notification and broadcast the state. Network and battery callbacks stop a running sync and
 * later rebroadcast its parameters through resumeLastSync, and all of these paths share the
 * mSyncStarted flag.
 */
package com.dalvato.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.orange.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.ForceUpdateActivity;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.ab_provider.SyncAdapterFactory;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSuspendInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.sync.client.media.connector.file.TFileParams;
import com.dalvato.sync.client.media.connector.folder.TFolderParameters;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.BHttpClient;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.BBasicTransportParams;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.NotificationProgressFactory;
import com.dalvato.widget.UiFromService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class allows to automatically launch sync operation when the connectivity is available.
 * 
 */
public class SyncManager extends BAbstractServiceComponent
         implements BSyncLauncher.ISyncLauncherEvent
         , NetworkManager.NetworkEventListener
         , BatteryExManager.BatteryEventListener
         , IABSyncLauncher
{
    /** Log Tag */
    private static final String TAG = "SyncManager - ";
    
    /** Type of sync in case of manual sync */
    private static final String SYNC_TYPE_SYNC = "sync";
    /** Type of sync in case of backup */        
    private static final String SYNC_TYPE_BACKUP = "backup";
    /** Type of sync in case of restore */
    private static final String SYNC_TYPE_RETORE = "restore";
    /** Type of sync in case of Browsing */  
    private static final String SYNC_TYPE_BROWSING = "browsing";
    
    /** Sync mode header value for manual sync */
    private static final String SYNC_MODE_MANUAL    = "manual";
    /** Sync mode header value for scheduled sync */
    private static final String SYNC_MODE_SCHEDULED = "scheduled";
    /** Sync mode header value for client alert sync */
    private static final String SYNC_MODE_CLIENT_ALERT = "client alert";
    /** Sync mode header value for server alert sync */
    private static final String SYNC_MODE_SERVER_ALERT = "server alert";
    
    /** Start sync command */
    public static final String ACTION_START_SYNC = "com.dalvato.sync.client.phonebackup.startsync";
    /** Stop sync command */
    public static final String ACTION_STOP_SYNC = "com.dalvato.sync.client.phonebackup.stopsync";
    /** Resume last sync command */
    public static final String ACTION_RESUME_LAST_SYNC = "com.dalvato.sync.client.phonebackup.resumelastsync";
    /** Intent notify the sync was started */
    public static final String ACTION_SYNC_STARTED = "com.dalvato.sync.client.phonebackup.syncstarted";
    /** Intent notify that the sync was terminated */
    public static final String ACTION_SYNC_TERMINATED = "com.dalvato.sync.client.phonebackup.syncterminated";
    /** Intent notify that the sync cannot start */
    public static final String ACTION_SYNC_CANNOT_START = "com.dalvato.sync.client.phonebackup.synccannotstart";
    /** Intent notify the current sync state */
    public static final String ACTION_SYNC_STATE = "com.dalvato.sync.client.phonebackup.syncstate";
    /** Intent notify that the reset command was sent */
    public static final String ACTION_CLEAN_SERVICE = "com.dalvato.sync.client.phonebackup.cleanservice";
    /** Clear all sync information */
    public static final String ACTION_RESET_SYNC_INFO = "com.dalvato.sync.client.phonebackup.resetsyncinfo";
    /** Edit the login */
    public static final String ACTION_EDIT_LOGIN = "com.dalvato.sync.client.phonebackup.EDIT_LOGIN";
    
    /** Enable auto sync command */
    public static final String ACTION_ENABLE_AUTO_SYNC = "com.dalvato.sync.client.phonebackup.actionenableautosync";
    
    /** Intent sent on contact modification */
    public static final String ACTION_CONTACT_MODIFIED = "com.dalvato.sync.client.phonebackup.contactmodified";
    
    /** Intent sent to hide the user notification from outside sync manager */
    public static final String ACTION_HIDE_NOTIFICATION = "com.dalvato.sync.client.phonebackup.actionhidenotification";
    
    /** Action sent when WIFI Authentication is requested from service */
    public static final String ACTION_WIFI_AUTH_REQUESTED = "com.dalvato.sync.client.phonebackup.wifiauthrequested";
    
    /** Intent sent to pass the sync account updated  */
    public static final String ACTION_ACCOUNT_UPDATED = "com.dalvato.sync.client.phonebackup.accountupdated";
    
    /** Intent sent to start activity if VIEW_MESSAGE_ROAMING is requested from service */
    public static final String ACTION_VIEW_MESSAGE_ROAMING = "com.dalvato.sync.client.phonebackup.VIEW_MESSAGE_ROAMING";
    
    /** Intent sent to start activity if VIEW_MESSAGE_TOKEN_EXPIRED is requested from service */
    public static final String ACTION_VIEW_MESSAGE_TOKEN_EXPIRED = "com.dalvato.sync.client.phonebackup.VIEW_MESSAGE_TOKEN_EXPIRED";
    
    /** Action sent when a notification is clicked */
    public static final String ACTION_NOTIFICATION_CLICKED = "com.dalvato.phonebackup.intent.action.NOTIFICATION_CLICKED";
    
    /** Action sent when a sync result notification is clicked */
    public static final String ACTION_NOTIFICATION_SYNC_RESULT = "com.dalvato.phonebackup.intent.action.ACTION_NOTIFICATION_SYNC_RESULT";
    
    
    /** Action sent to set info about the account (login, password, url) */
    public static final String ACTION_SET_ACCOUNT_SETTINGS = "com.dalvato.sync.client.phonebackup.setaccountsettings";
    
    
    /** Intent data database ID field */
    public static final String DATABASE_ID = "databaseid";
    /** Intent data current item field */
    public static final String CURRENT_ITEM = "currentitem";
    /** Intent data current size field */
    public static final String CURRENT_SIZE = "currentsize";
    /** Intent data size field */
    public static final String SIZE = "size";
    /** Intent data photo guids field */
    public static final String PHOTO_GUIDS = "photoguids";
    /** Intent data video guids field */
    public static final String VIDEO_GUIDS = "videoguids";
    /** Intent photo ids field */
    public static final String PHOTO_IDS = "photoids";
    /** Intent video ids field */
    public static final String VIDEO_IDS = "videoids";
    /** Intent item name field */
    public static final String ITEM_NAME = "itemname";
    /** Intent item Count field */
    public static final String ITEM_COUNT = "itemcount";
    /** Intent data sync list database field */
    public static final String SYNC_LIST_DB = "synclistdb";
    /** Intent data sync list results field */
    public static final String SYNC_LIST_RESULTS = "synclistresults";
    /** Name of the sync shared object */
    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";
    /** Intent data sync state field */
    public static final String SYNC_STATE = "syncstate";
    /** Intent data synchronisation command field */
    public static final String SYNC_CMD = "synccmd";
    /** Intent data synchronisation destination database IDs field */
    public static final String SYNC_DBS = "syncdbs";
    /** Intent data synchronisation mode field */
    public static final String SYNC_MODES = "syncmodes";
    /** Intent data synchronisation return code field */
    public static final String SYNC_RET_ERROR = "syncretcode";
    /** Intent data synchronisation type field */
    public static final String SYNC_TYPE = "synctype";
    /** Intent data synchronisation success field */
    public static final String SYNC_OK = "syncok";
    /** Intent data synchronisation in progress field */
    public static final String SYNC_IN_PROGRESS = "syncinprogress";
    /** Intent data synchronisation resume allowed field */
    public static final String SYNC_SERVICE_RESUME = "resume";
    /** Intent data synchronisation suspend allowed field */
    public static final String SYNC_SERVICE_SUSPEND_ALLOWED = "suspendallowed";
    /** Intent data synchronisation roaming allowed field */
    public static final String SYNC_SERVICE_ROAMING = "roaming";
    /** Intent data synchronisation cookie field */
    public static final String SYNC_COOKIES = "cookies";
    /** Intent data synchronisation folder guid field */
    public static final String SYNC_SERVICE_FOLDER_GUID = "folderguid";
    /** Intent data synchronisation folder name field */
    public static final String SYNC_SERVICE_FOLDER_NAME = "foldername";
    /** Intent data synchronisation item name field */
    public static final String SYNC_SERVICE_ITEM_NAME = "itemname";
    /** Intent data synchronisation item luid field */
    public static final String SYNC_SERVICE_ITEM_LUID = "itemluid";
    /** Intent data synchronisation start position field */
    public static final String SYNC_SERVICE_START_POS = "startpos";
    /** Intent data synchronisation nb element per pages field */
    public static final String SYNC_SERVICE_NB_ITEM_PER_PAGE = "nbItemPerPage";
    /** Intent data synchronisation page number field */
    public static final String SYNC_SERVICE_PAGE = "page";
    /** Intent data synchronisation thumb width field */
    public static final String SYNC_SERVICE_WIDTH = "width";
    /** Intent data synchronisation thumb height field */
    public static final String SYNC_SERVICE_HEIGHT = "height";
    /** Intent data synchronisation media type field */
    public static final String SYNC_SERVICE_MEDIA_TYPE = "mediatype";
    /** Intent data synchronisation mode type field */
    public static final String SYNC_SERVICE_MODE = "syncmode";
    /** Intent data synchronisation modes type field */
    public static final String SYNC_SERVICE_MODES = "syncmodes";
    /** Intent data synchronisation retry synchronisation field */
    public static final String SYNC_SERVICE_RETRY_SYNC = "retrysync";
    /** Intent data synchronisation retry allowed field */
    public static final String SYNC_SERVICE_RETRY_ALLOWED = "retryallowed";
    /** Intent data destination database parameters field*/
    public static final String SYNC_SERVICE_DATABASES = "databases";
    /** Intent data count field*/
    public static final String SYNC_SERVICE_COUNT = "count";
    /** Intent data detach Sync field*/
    public static final String SYNC_SERVICE_DETACH = "detachsync";
    /** Intent data restart sync at end field*/
    public static final String SYNC_SERVICE_RESTART_SYNC_AT_END = "RestartSyncAtEnd";
    /** Intent data CheckModification stop Sync field*/
    public static final String SYNC_SERVICE_STOP_IF_NO_CHANGE = "stopifnochange";
    /** Id of the SYNC notification */
    public static final int SYNC_NOTIF_ID = 1;
    
    /** Photo file parameter*/
    public static final String EXCLUDE_PHOTOS = "excludephotoguids";
    /** Video file parameter*/
    public static final String EXCLUDE_VIDEOS = "excludevideoguids";
    
    public static final int AUTO_SYNC_INTERVAL = 15000;
    
    /** Manual synchronisation type */
    public static final int SYNC_TYPE_MANUAL = 0;
    /** Scheduled synchronisation type */
    public static final int SYNC_TYPE_SCHEDULED = 1;
    /** Client ALert synchronisation type */
    public static final int SYNC_TYPE_CLIENT_ALERT = 2;
    /** Server ALert synchronisation type */
    public static final int SYNC_TYPE_SERVER_ALERT = 3;
    
    /* Check parameters */
    public static final int CHECK_MODIFICATION_CMD = 10;
    public static final String CHECK_MOD_NB = "checkModNb";
    public static final String CHECK_MOD_OK = "checkModOk";

    /** Constants related to the SYNC_CMD Action */
    public static final int SYNC_CMD_CONTACT = 0;
    /**
     * Command value put by every start intent this class builds from scratch (contact
     * modification, startSync(Bundle), the chained sync after export); TSyncParam falls back to
     * SYNC_CMD_CONTACT when the extra is absent, and resumeLastSync copies whatever the last
     * launch carried.
     */
    public static final int SYNC_CMD_MULTI_DBS = 1;
    
    /** Source of command */
    public static final String PARAM_SOURCE = "source";
    /**
     * Put under PARAM_SOURCE in the ACTION_WIFI_AUTH_REQUESTED broadcast that launchSync sends
     * when the engine reports 8230 on Wi-Fi.
     */
    public static final int SOURCE_SYNC = 0;
    
    /** Synchronize on the server */
    public static final String PARAM_SYNCABLE = "syncable";
    /** Synchronize on the device */
    public static final String PARAM_AUTOSYNC = "autosync";
    
    /** Disable the synchronisation */
    public static final String PARAM_VALUE = "value";
    
    /** Reset the server url */
    public static final String PARAM_RESET_URL = "reseturl";
    /** Force for the connection to be closed */
    public static final String PARAM_CLOSE_CONNECTION = "closeconnection";
    
    /** Show simple notification */
    public static final String PARAM_SIMPLE_NOTIF = "simplenotification";

    /** Constants related to product line */
    public static final String PRODUCT_LINE_SYNC = "sync";
    /**
     * mProductLine takes this value unless the ProductLineSync service parameter parses as true;
     * the choice is also persisted under backpupproduct for the static syncBackupProduct.
     */
    public static final String PRODUCT_LINE_BACKUP = "backup";

    /** Custom CMD offset*/
    public static final int CUSTOM_CMD_OFFSET = 100;
    
    /**
     * Milliseconds in one minute. SyncRetryMinInterval is configured in minutes and multiplied by
     * this, so a value of 5 gives 5 * 60000 = 300000 ms between retry syncs.
     */
    private static long ONE_MIN_INTERVAL = 60 * 1000;

    /**
     * Configuration copied from the service parameters in create. Being static, the values come
     * from the most recent create, and the static url getters fall back to them only after the
     * resource string and the stored preference are both empty.
     */
    private static String SYNC_SERVER_URL = "";
    private static String SYNC_SERVER_WIFI_URL = "";
    private static String SYNC_OCC_URL = "";
    private static String SYNC_OCC_WIFI_URL = "";
    private static boolean SYNC_WHILE_ROAMING = false;
    private static boolean SYNC_OVER_WIFI = false;
    private static boolean AUTH_MSISDN = false;
    private static boolean BACKUP_PRODUCT = false;
    private static String PACKAGE_DOWNLOAD_URL = "";
    /**
     * Zero until PhotoMaxSize is configured; it is stored under maxphotosize and handed as the
     * size cap to photo connectors in getConnectorParams, and the video value plays the same part
     * for videos.
     */
    private static long MAX_PHOTO_SIZE = 0L;
    private static long MAX_VIDEO_SIZE = 0L;
    /**
     * Default daily quota copied into mMaxNbDaylySync; a configured MaxNbDaylySync of zero or less
     * skips the quota check in startSync(Intent) entirely.
     */
    private static long MAX_NB_DAILY_SYNC = 50L;
    
    /**
     * Engine launcher built in create. Its sync infos hold the transport parameters, last sync
     * results, sync type, auth token and device id, and its startSync call blocks the calling
     * thread until the sync ends.
     */
    public BSyncLauncher mRemoteSyncManager;
    protected String mAccountLogin;
    protected String mAccountPassword;
    /**
     * Set from StopSyncLowBattery. When true, canLaunchSync refuses with 8227 on a bad battery
     * level, batteryLevelBad stops a running sync and batteryLevelGood may resume it.
     */
    protected boolean mSyncCaresBatteryLevel;

    protected String mProductLine;
    /**
     * Product language passed to BSyncLauncher and returned by getProductLanguage; it stays en
     * unless ProductLanguage is configured.
     */
    private String mProductLanguage = "en";
    protected NotificationManager mNotificationManager;
    /**
     * Created lazily by the first showNotification call and then reused, so later calls only
     * refresh it; eventThread only updates progress when it already exists.
     */
    protected MyNotificationProgressBar mMyNotificationProgressBar;
    protected Context mContext;
    /**
     * Both locks are made non reference counted in create, so the single release in launchSync's
     * finally block frees each one however many acquires came before.
     */
    protected PowerManager.WakeLock mWakeLock;
    protected WifiManager.WifiLock mWifiLock;
    protected boolean mUseProxy = false; 
    protected boolean mSimSwapManagement;
    /**
     * Chooses what canLaunchSync broadcasts on first use: an app-status request when true, the
     * first use screen otherwise.
     */
    protected boolean mbModeAppStatus;
    
    protected ISyncAdapterInterfaces mSyncAdapterInterfaces;
    /**
     * True only when NatifSyncAdapter is configured as true and the adapter reports itself usable.
     * Then a start request for just the contact database goes to the adapter, and eventThread
     * leaves the progress notification alone.
     */
    protected boolean mUseNatifSyncAdapter;
    protected boolean mAllowSyncAdapterRemoval = true;
    private ContactAccount mAccount;
    
    /**
     * Used to notify the user in case of an error.
     * This notification is done with the help a UI thread, to allow the informational Toast.
     */
    protected UiFromService mUiFromService;
    
    /**
     * Created on the thread that builds this component. event() posts progress runnables to it and
     * launchSync posts the terminated broadcast to it, so both run on that thread's looper in the
     * order they were posted.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runnable reused for progress events once its last run has completed; close and
     * startSync(TSyncParam) remove only the instance this field points to at that moment.
     */
    private ManageEventThread mManageEventThread = new ManageEventThread();
    
    /**
     * Volatile because start threads, the polling loop in waitEndSync and the network and battery
     * callbacks all read it. claimSyncStart sets it under the object lock, and every refusal after
     * the claim clears it, as does every exit of launchSync.
     */
    public volatile boolean mSyncStarted;
    private boolean mSyncSuspendedBattery;
    protected boolean mSyncSuspended;
    /**
     * Set by stopSync(boolean). startSync(Intent) clears it on entry, so a request that arrives
     * while a stop is pending waits for the old sync to end; if a further stop sets it during that
     * wait, the request is refused with 8197.
     */
    private boolean mSyncStopping;
    /**
     * True while waitEndSync polls. A second request arriving meanwhile is refused with 8219
     * instead of also waiting, so at most one request waits at a time.
     */
    private boolean mWaiting;
    
    private boolean mStarted = false;              // True if started


    protected boolean mNotifyUserOnSyncError;
    protected IConnectorFactory mConnectorFactory;
    /**
     * Minimum gap in milliseconds between two retry syncs, measured from mLastRetrySyncTime. That
     * time stays zero until the first retry passes, so the first retry is always let through.
     */
    private long mRetrySyncMinInterval = 0;
    private long mLastRetrySyncTime = 0;
    
    /**
     * When true, getConnectorParams turns a non-import contact sync into mode 203 with
     * DeleteOnExport set. launchSync clears it for good after such a sync ends with 0 or 8225.
     */
    private boolean mDeleteOnExport = false;
    /**
     * Turned off only by the literal ShowSyncNotification=false. It gates showNotification and
     * hideNotification but not the simple warning notifications.
     */
    protected boolean mShowSyncNotification = true;

    /**
     * Parameters of the last launched sync, kept after it ends. resumeLastSync rebroadcasts them,
     * and networkConnected checks them for media databases.
     */
    protected TSyncParam          mOngoingSyncParam;
    /**
     * Parameters of the latest request that passed the already-started check. Notifications read
     * its SyncCmd, and startSync(Intent) reads its SyncType and modes after launch or refusal.
     */
    private TSyncParam          mSyncParam;
    /**
     * Per-instance copy of the daily quota; create overwrites it from MaxNbDaylySync when that
     * parameter is present.
     */
    private long mMaxNbDaylySync = MAX_NB_DAILY_SYNC;
    protected boolean              mWifiAuthByToken;
    /**
     * An empty configured value is turned into null in create, so import file connectors receive
     * either a real directory or null.
     */
    private String            mMediaStoreDirectory;
    protected boolean                mCookiesEnabled;
    
    /**
     * Cleared and refilled in place by setHttpHeader before each launch; create hands this same
     * map object to the transport parameters.
     */
    protected Map                   mHttpHeaders;
    protected boolean               mRegistered;
    protected boolean               mProxyManagementEnabled = true;
    /**
     * Maximum request sizes for mobile and Wi-Fi, copied into the transport parameters in create;
     * both default to 10000 when not configured.
     */
    protected int                   mMaxMsgSize = 10000;    
    protected int                   mMaxMsgSizeWifi = 10000;    
    /**
     * Retry count and delay for the transport, default 1 and 500; create copies them into the
     * transport parameters, and the getters further down expose them.
     */
    protected int                   mConnectionRetries = 1;
    protected int                   mRetryDelay = 500;
    /**
     * When true, a simready broadcast flagged as a SIM swap makes the receiver broadcast a clean
     * of the service.
     */
    protected boolean                mCleanServiceAfterSimSwap;
    /** Sync for Light profile  
     * At the end of sync server delete Mapping*/
    private boolean mLight;
    
    /** Intent data synchronisation type field */
    public static final String SYNC_SERVICE_SYNC_TYPE = "synctype";
    /**
     * Null until onStart reads it from the share objects; canLaunchSync reads SIM swap,
     * connectivity and roaming from it, and networkConnected reads roaming.
     */
    private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
    /** The share objects of the service's components, PhoneStateManager's among them once it is created */
    private Map mShareObjects;
    /**
     * Looked up in create from the share object map by name; either may be null, and each register
     * and unregister call checks for that.
     */
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;
    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;
    private SyncShareObject mSyncShareObject;
    /**
     * Created in create. getFileIds starts it with the photo and video ids of each upload, and
     * export file connectors receive it.
     */
    private BUploaderEvent mFilesUploaderEvent;
    

    /**
     * Goes through the receiver, so any component can hide a notification with just a Context; the
     * flag picks the simple warning notification or the progress one.
     */
    public static void hideNotification(Context a_Context, boolean a_SimpleNotif){
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_HIDE_NOTIFICATION)
                                    .putExtra(PARAM_SIMPLE_NOTIF, a_SimpleNotif));
    }
    
    /**
     * Broadcast form of stopSync. The receiver ignores it unless a sync is started, and it treats
     * a missing close flag as true.
     */
    public static void stopSync(Context a_Context, boolean a_ForceCloseConnection){
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_STOP_SYNC)
                                    .putExtra(PARAM_CLOSE_CONNECTION, a_ForceCloseConnection));
    }

    public static void resumeLastSync(Context a_Context){
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_RESUME_LAST_SYNC));
    }

    /**
     * The receiver handles this on a new thread: it removes the mapping of all declared databases
     * and the persistent infos, then clears every cookie through a fresh BHttpClient.
     */
    public static void cleanService(Context a_Context){
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_CLEAN_SERVICE));
    }

    /**
     * The receiver resets the interrupted and popup flags, broadcasts a clean, and also resets the
     * account urls when resetUrl is true.
     */
    public static void resetSyncInfos(Context a_Context, boolean resetUrl){
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_RESET_SYNC_INFO)
                                    .putExtra(PARAM_RESET_URL, resetUrl));
    }

    /**
     * Broadcast receiver handling the multiple databases sync related intent
     */
    private BroadcastReceiver  mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context a_Context, final Intent a_Intent) {
            // Actions are compared case-insensitively and each handled branch returns or ends the
            // chain. Start, auto sync and clean run on new threads because onReceive runs on the
            // main thread and the engine call blocks until the sync ends.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC)){
                Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // With a usable native adapter, a request for exactly one database that is
                        // the contact database is handed to the adapter's requestSync; any other
                        // request, or a missing database array, starts directly on this thread.
                        if (mUseNatifSyncAdapter && mSyncAdapterInterfaces!=null){
                            int[] oDbIds = a_Intent.getIntArrayExtra(SyncManager.SYNC_SERVICE_DATABASES);
                            int[] oSyncModes = a_Intent.getIntArrayExtra(SyncManager.SYNC_SERVICE_MODES);
                            if (oDbIds!=null && oDbIds.length==1){
                                if (oDbIds[0]==getContactDBId()){
                                    // The array extras are replaced by a single SYNC_SERVICE_MODE
                                    // int holding the first mode, the key startSync(Bundle) reads
                                    // with a default of 200.
                                    a_Intent.removeExtra(SyncManager.SYNC_SERVICE_DATABASES);
                                    a_Intent.removeExtra(SyncManager.SYNC_SERVICE_MODES);
                                    if (oSyncModes!=null && oSyncModes.length>0)
                                        a_Intent.putExtra(SyncManager.SYNC_SERVICE_MODE, oSyncModes[0]);
                                    mSyncAdapterInterfaces.requestSync(mContext, a_Intent);
                                } else{
                                    startSync(a_Intent);
                                }
                            } else{
                                startSync(a_Intent);
                            }
                        } else{
                            startSync(a_Intent);
                        }
                    }});
                t.setName("StartSync");
                t.start();
                
                return;
            } 
            
            // Ignored when no sync is started; a missing close flag means the connection is forced
            // closed.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_STOP_SYNC)){
                if (mSyncStarted){
                    boolean bCloseConnection = a_Intent.getBooleanExtra(PARAM_CLOSE_CONNECTION, true);
                    stopSync(bCloseConnection);
                }
                return;
            }
            
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_CANNOT_START)){
                // Both extras default to 0, and 0 is SYNC_TYPE_MANUAL, so a refusal sent by
                // sendSyncCannotStart, which carries no type, reads here as manual.
                int retCode = a_Intent.getIntExtra(SYNC_RET_ERROR, 0);
                int type = a_Intent.getIntExtra(SYNC_TYPE, 0);
                // low battery on a manual sync
                if (retCode == 8227 && type == SYNC_TYPE_MANUAL){
                    showSimpleNotification(mContext.getString(R.string.sync_cannotrun_lowbattery), 
                                                             8227);
                }
                return;
            }
            
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESUME_LAST_SYNC)){
                resumeLastSync();
                
                return;
            }
            
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_AUTO_SYNC)){
        		// Missing extras default both flags to false, so a bare ACTION_ENABLE_AUTO_SYNC
        		// turns auto sync and syncable off; the account change itself runs on a new
        		// thread.
        		final boolean bAutoSync = a_Intent.getBooleanExtra(PARAM_AUTOSYNC, false);
        		final boolean bSyncable = a_Intent.getBooleanExtra(PARAM_SYNCABLE, false);
			    Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
					    enableAutoSync(bAutoSync,  bSyncable);
					}});
			    t.start();
                return;
            }

            if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAN_SERVICE)) {
            	// Cleaning runs on a worker thread in this order: mapping of all declared
            	// databases, persistent sync infos, then all cookies.
            	if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "CLEAN_SERVICE");
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
    	                cleanMapping();
                        cleanPersistentInfos();
                        BHttpClient httpClientTmp = new BHttpClient(mContext,true);
                        httpClientTmp.removeAllCookies();
                    }});
                t.start();
                return;
            }
            
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SYNC_INFO)){
                // The url reset is opt-in; without the extra only mapping, sync infos and flags
                // are cleared.
                boolean resetUrl = a_Intent.getBooleanExtra(PARAM_RESET_URL, false);
                resetSyncInfos(resetUrl);
                
                return;
            }
            
            // new contact added
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_CONTACT_MODIFIED)){
                // A contact change starts a sync only when this hook returns true, which it does
                // not unless a subclass overrides it. The sync is a client-alert run of the
                // contact database in mode 202 that stops when nothing changed.
                if (isSynclaunchedOnContactModification()){
                    Thread t = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // The Intent only collects extras, and its Bundle goes to
                            // startSync(Bundle). That call keeps the command, type, stop flag and
                            // modes (SYNC_MODES and SYNC_SERVICE_MODES are the same key, so {202}
                            // survives) but overwrites resume with true, roaming with the current
                            // setting and retry with false.
                            Intent oIntent = new Intent(ACTION_START_SYNC)
                                        .putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
                                        .putExtra(SYNC_SERVICE_DATABASES, new int[]{getContactDBId()})
                                        .putExtra(SYNC_MODES, new int[] {202})
                                        .putExtra(SYNC_SERVICE_RESUME, false)
                                        .putExtra(SYNC_SERVICE_ROAMING, syncWhileRoaming())
                                        .putExtra(SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT)
                                        .putExtra(SYNC_SERVICE_RETRY_SYNC, false)
                                        .putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
                            startSync(oIntent.getExtras());
                            
                        }});
                    t.setName("StartSync");
                    t.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_HIDE_NOTIFICATION)){
                // The flag selects which of the two notification ids is cancelled; it defaults to
                // the progress notification.
                boolean simpleNotif = a_Intent.getBooleanExtra(PARAM_SIMPLE_NOTIF, false);
                if (simpleNotif){
                    hideSimpleNotification();
                } else{
                    hideNotification();
                }
                
                return;
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACCOUNT_UPDATED)) {
                // Account change, handled on the receiving thread: both notifications are removed,
                // the mapping and persistent infos are wiped and the app status is reset. Unless
                // accounts are added with a login, mStarted drops and the adapter is closed.
                hideSimpleNotification();
                hideNotification();

                cleanMapping();
                cleanPersistentInfos();

                SyncAppStatusManager.reset(mContext);

                if (!AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
                    mStarted = false;
                    if (mSyncAdapterInterfaces != null)
                        mSyncAdapterInterfaces.close();
                }
                
            } else if (a_Intent.getAction().equals(ACTION_SET_ACCOUNT_SETTINGS)){
                // Reachable only in debug builds, since registerContentObserver adds this action
                // to the filter only then; passing a null url keeps the existing server url, or
                // uses the configured one when the account has to be created.
                String login = a_Intent.getStringExtra("login");
                String password = a_Intent.getStringExtra("password");
                setAccountSettings(login, password, null);
            } else if ( a_Intent.getAction().equals("com.dalvato.service.phonebackup.simready")
                    && a_Intent.getBooleanExtra("simswap", false) && mCleanServiceAfterSimSwap){
            	// Clean goes through the broadcast path, so the mapping and cookie removal run
            	// later on their own thread, not inside this receiver call.
            	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "sim swap => clean");
                SyncManager.cleanService(mContext);
            }
        }};
        
    /**
     * Called by the service container when the service is created
     * @param serviceManager container
     * @param a_tServiceParameters Parameters of the service
     * @param a_ShareObjects shared objects
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters a_tServiceParameters, Map a_ShareObjects) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "BSYNCMANAGER ONCREATE");
        
        create(serviceManager, a_tServiceParameters, a_ShareObjects);
    }
    
    /**
     * Create the object
     * @param serviceManager container
     * @param a_tServiceParameters parameter
     * @param a_ShareObjects contains all parameter
     */
    public void create(IServiceManager serviceManager, 
            ServiceParserConfig.TServiceParameters a_tServiceParameters, Map a_ShareObjects){
        // Order matters: context first, then locks, connector factory and parameters, then the
        // launcher and notification manager, because checkAccount needs the connector factory and
        // the url statics, and registerContentObserver needs the network and battery registers
        // looked up just before it.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "BSYNCMANAGER CREATE");
        
        mContext = (Context)(serviceManager.getContext());
        
        new AppConfig(mContext.getResources());
        
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during a sync with the screen off; launchSync
        // acquires it and releases it in its finally block.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
        mWakeLock.setReferenceCounted(false);

        
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);  
        // High performance Wi-Fi lock, held for the whole sync together with the wake lock.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"SyncManagerWifiLock");  
        mWifiLock.setReferenceCounted(false); 
        
        mConnectorFactory = getConnectorFactory(a_tServiceParameters);
        // Boolean.parseBoolean returns false for null or anything but true, so a missing
        // ProductLineSync selects the backup line, and this choice is persisted for
        // syncBackupProduct.
        String value = a_tServiceParameters.get("ProductLineSync");        
        if (Boolean.parseBoolean(value)){
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "backpupproduct", false);
            mProductLine = PRODUCT_LINE_SYNC;
        } else{
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "backpupproduct", true);
            mProductLine = PRODUCT_LINE_BACKUP;
        }

        value = a_tServiceParameters.get("ProductLanguage");  
        if ( value != null)
        	mProductLanguage = value;
        
        value = a_tServiceParameters.get("StopSyncLowBattery");        
        // parseBoolean on a missing parameter gives false, so this flag and the other unguarded
        // boolean flags below default to off.
        mSyncCaresBatteryLevel = Boolean.parseBoolean(value);
        
        value = a_tServiceParameters.get("SimSwap");  
      
        mSimSwapManagement = Boolean.parseBoolean(value);
        
        mAccountLogin = a_tServiceParameters.get("AccountLogin");
        mAccountPassword = a_tServiceParameters.get("AccountPassword");
        mbModeAppStatus = Boolean.parseBoolean(a_tServiceParameters.get("ModeAppStatus"));
        // Read before NatifSyncAdapter because the adapter factory receives it; without the
        // parameter removal stays allowed.
        value = a_tServiceParameters.get("AllowSyncAdapterRemoval");
        if (  value!= null)
            mAllowSyncAdapterRemoval = Boolean.parseBoolean(value);

        value = a_tServiceParameters.get("ProxyManagementEnabled");
        if (  value!= null)
            mProxyManagementEnabled = Boolean.parseBoolean(value);
       
        value = a_tServiceParameters.get("NatifSyncAdapter");
        // The adapter is created only for a case-insensitive true. mUseNatifSyncAdapter then
        // follows isUsable(), while mSyncAdapterInterfaces stays set even when the adapter is
        // unusable, so close and onBind still reach it.
        if (value!=null && value.equalsIgnoreCase("true")){
            mSyncAdapterInterfaces = SyncAdapterFactory.getInstance(mContext, this, mAllowSyncAdapterRemoval);
            mUseNatifSyncAdapter = mSyncAdapterInterfaces.isUsable();
        }
        

        value = a_tServiceParameters.get("UseProxy");
        if (  value!= null)
            mUseProxy = Boolean.parseBoolean(value);

        // Light defaults to true and only an explicit parameter other than true turns it off.
        mLight = true;
        value = a_tServiceParameters.get("Light");
        if (  value!= null)
        	mLight = Boolean.parseBoolean(value);
         
        value = a_tServiceParameters.get("SyncRetryMinInterval");
        // Configured in minutes; a non-numeric value makes Long.parseLong throw
        // NumberFormatException out of create, and the numeric parameters below behave the same
        // way.
        if (  value!= null)
        	mRetrySyncMinInterval = Long.parseLong(value)*ONE_MIN_INTERVAL;
        
        value = a_tServiceParameters.get("MaxNbDaylySync");
        if (  value!= null)
        	mMaxNbDaylySync = Long.parseLong(value);

        // Defaults are 60000 for mobile and 3 * 60000 = 180000 for Wi-Fi, in whatever unit the
        // transport setters use. The mobile value is also passed to BSyncLauncher.
        int connectionTimeout = 60000;
        value = a_tServiceParameters.get("SyncConnectionTimeout");
        if ( value != null)
            connectionTimeout = Integer.parseInt(value);
        
        int connectionTimeoutWifi = 3*60000;
        value = a_tServiceParameters.get("SyncConnectionTimeoutWifi");
        if ( value != null)
        	connectionTimeoutWifi = Integer.parseInt(value);

        value = a_tServiceParameters.get("MaxMsgSize");
        if (value != null) {
            mMaxMsgSize = Integer.parseInt(value);
        }
        
        value = a_tServiceParameters.get("MaxMsgSizeWifi");
        if (value != null) {
        	mMaxMsgSizeWifi = Integer.parseInt(value);
        }

        value = a_tServiceParameters.get("SyncConnectionRetries");
        if ( value != null)
            mConnectionRetries = Integer.parseInt(value);

        value = a_tServiceParameters.get("RetryDelay");
        if (value != null) {
            mRetryDelay = Integer.parseInt(value);
        }
        
        value = a_tServiceParameters.get("ShowSyncNotification");
        // Opt-out: only the literal false, in any case, hides sync notifications. The next three
        // flags are opt-in and need the literal true.
        if ((value != null) && value.equalsIgnoreCase("false")) {
            mShowSyncNotification = false;
        }

        value = a_tServiceParameters.get("NotifyUserOnSyncError");
        if ((value != null) && value.equalsIgnoreCase("true")) {
            mNotifyUserOnSyncError = true;
        }

        value = a_tServiceParameters.get("CleanServiceAfterSimSwap");
        if ((value != null) && value.equalsIgnoreCase("true")) {
            mCleanServiceAfterSimSwap = true;
        }

        value = a_tServiceParameters.get("WifiAuthByToken");
        if ((value != null) && value.equalsIgnoreCase("true")) {
            mWifiAuthByToken = true;
        }
        
        value = a_tServiceParameters.get("CookiesEnabled");
        mCookiesEnabled = Boolean.parseBoolean(value);

		// Overwritten by every create, with null when a parameter is missing; checkAccount and the
		// url getters read these statics afterwards.
		SYNC_SERVER_URL = a_tServiceParameters.get("SyncServerUrl");
		SYNC_SERVER_WIFI_URL = a_tServiceParameters.get("SyncServerWifiUrl");
		SYNC_OCC_URL = a_tServiceParameters.get("SyncOccUrl");
		SYNC_OCC_WIFI_URL = a_tServiceParameters.get("SyncOccWiFiUrl");
		SYNC_WHILE_ROAMING = Boolean.parseBoolean(a_tServiceParameters.get("SyncWhileRoaming"));

        SYNC_OVER_WIFI     = Boolean.parseBoolean(a_tServiceParameters.get("SyncOverWifi"));
        AUTH_MSISDN        = Boolean.parseBoolean(a_tServiceParameters.get("AuthMsisdn"));
        // Persisted so the static syncAuthMsisdn can answer from any Context without an instance.
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "authmsisdn", AUTH_MSISDN);
        
        PACKAGE_DOWNLOAD_URL = a_tServiceParameters.get("PackageDownloadUrl");
        PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "packagedownloadurl", PACKAGE_DOWNLOAD_URL);

        value = a_tServiceParameters.get("PhotoMaxSize");
        // TextUtils.isEmpty covers both null and empty, so a missing size leaves the previous
        // static value, initially 0, which is then stored in preferences.
        if (!TextUtils.isEmpty(value)) {
            MAX_PHOTO_SIZE = Long.parseLong(value);
        }
        
        value = a_tServiceParameters.get("VideoMaxSize");
        if (!TextUtils.isEmpty(value)) {
            MAX_VIDEO_SIZE = Long.parseLong(value);
        }

        PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxphotosize", MAX_PHOTO_SIZE);
        PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "maxvideosize", MAX_VIDEO_SIZE);

        mMediaStoreDirectory = a_tServiceParameters.get("MediaStoreDirectory");
        if (mMediaStoreDirectory != null && mMediaStoreDirectory.length() == 0){
            mMediaStoreDirectory = null;
        }
        // Delete-on-export is only considered when configured. The stored choice defaults to true
        // but is forced off unless the latest contact sync in history ended with 0 or 8225, and
        // the result is written back.
        if (Boolean.parseBoolean(a_tServiceParameters.get("DeleteOnExport"))){
            mDeleteOnExport = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "deleteOnExport", true);
            if (mDeleteOnExport &&  ! isLastContactSyncOk()){
                mDeleteOnExport = false;
            }
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "deleteOnExport", mDeleteOnExport);
        }
        
        mHttpHeaders = new HashMap();
        // Transport settings gathered here are attached to the launcher's sync infos once the
        // launcher exists.
        BBasicTransportParams transportParams = new BBasicTransportParams();
        transportParams.setUserAgent(getUserAgent(mContext));
        transportParams.setHeaders (mHttpHeaders);
        transportParams.setProxyManagementEnabled(mProxyManagementEnabled);
        transportParams.setMaxSize(mMaxMsgSize);
        transportParams.setMaxSizeWifi(mMaxMsgSizeWifi);
        transportParams.setConnectionRetries(mConnectionRetries);           //retries in case of timeout
        transportParams.setConnectionTimeout(connectionTimeout);   
        transportParams.setConnectionTimeoutWifi(connectionTimeoutWifi);                  
        transportParams.setRetryDelay(mRetryDelay);         //retries delay in case of timeout or error 5xx
        transportParams.setCookiesEnabled(mCookiesEnabled);  
        
        //Init the pop up for sync in progress with ui thread
        mUiFromService = new UiFromService(mContext);

        // EnableAuthMD5 and WhiteMark parse to false when missing; this component is passed in as
        // the event listener, which is how progress reaches event().
        mRemoteSyncManager = new BSyncLauncher(mContext, Boolean.parseBoolean(a_tServiceParameters.get("EnableAuthMD5")),
                                                 mProductLine, mProductLanguage, 2
                                                 ,mConnectorFactory
                                                 ,this, Boolean.parseBoolean(a_tServiceParameters.get("WhiteMark")), connectionTimeout);                
        mRemoteSyncManager.getSyncInfos().setHttpParams(transportParams);
        
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
     
        // Runs after the url statics are set, because creating the default account stores them in
        // preferences and in the account; the account's syncing flag is cleared right after, as
        // the sync manager starts with nothing running.
        checkAccount();

        // In case sync is interrupted, consider sync is not launched
        TVoxSyncAccount.setSyncing(mContext, false);
        
        mShareObjects = a_ShareObjects;
        mNetworkEventRegister = (NetworkManager.INetworkEventRegister)a_ShareObjects.get("NetworkShareObject");
        mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) a_ShareObjects.get("BatteryExShareObject");
        
        if (mNetworkEventRegister != null)
            mNetworkEventRegister.registerNetworkEvent(this);
        
        // Registers the receiver and the network and battery listeners, so broadcasts can arrive
        // from here on; the share object is created after this.
        registerContentObserver();
        
        // initialize shared object
        mSyncShareObject = new SyncShareObject("SyncShareObject", this);
            
        mFilesUploaderEvent = new BUploaderEvent(mContext);
        if (mPhoneStateShareObject!=null && mPhoneStateShareObject.getSimSwapped()
        		&& mCleanServiceAfterSimSwap){
            cleanService(mContext);
        }        
    }

    /**
     * Check if the most recent sync history involving the contact database ended successfully
     */
    private boolean isLastContactSyncOk(){
        // Walks histories newest first by date and stops at the first whose databases include id
        // 2, the contact id. That history counts as successful when its error is 0 or 8225; no
        // such history, or a null cursor, gives false.
        Cursor c = mContext.getContentResolver().query(Sync.History.CONTENT_URI, new String[] { "_id" }, null, null, "date DESC");
        if (c!=null){
            while(c.moveToNext()){
                SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(mContext, c.getLong(0));
                if (history!=null && history.Databases!=null){
                    Iterator iterator = history.Databases.iterator();
                    while(iterator.hasNext()){
                        TDataBaseParameters db = (TDataBaseParameters) iterator.next();
                        if (db.DbId==2){
                            // The cursor is closed both on the early return and after the loop.
                            c.close();
                            return history.Error==0 || history.Error==8225;
                        }
                    }
                }
            }
            c.close();
        }
        return false;
    }
    
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP",TAG + "onUpgrade " + 
            "a_OldVersion " +a_OldVersion + "a_NewVersion " +a_NewVersion);
        if (a_OldVersion<= 211 && a_NewVersion > 211){
            if ("phonebackup".equals("mydigit")){
                ConnectorParamFactory.getInstance(mContext).forceDevInfExchange(mContext);
            }
        }
    }

    /**
     * Call when the service manger open
     */
    public void open() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "BSYNCMANAGER OPEN");

        // Only a usable adapter is opened; create decided this from the NatifSyncAdapter parameter
        // and isUsable().
        if (mUseNatifSyncAdapter){
            mSyncAdapterInterfaces.open(mContext);
        }
    }
    
    /**
     * Called by the service container when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // mStarted drops first, so isStarted() reports false while close tears down the adapter,
        // listeners, receiver and pending progress runnable.
        mStarted = false;
        close();
    }

    /**
     * Get shared object associated to this service
     * @return Shared object associated to this service
     */
    @Override
    public ShareObject getShareObject() {
        return mSyncShareObject;
    }
    
    @Override
    public Object onBind(Object a_Intent) {
        // Binding is served only by the sync adapter; without one the container gets null.
        return (mSyncAdapterInterfaces!=null) ? mSyncAdapterInterfaces.getBinder((Intent)a_Intent) : null;
    }

    /**
     * Called by the service container when the service is started 
     * @param a_Object User data
     */
    @Override
    public void onStart(Object a_Object) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "BSYNCMANAGER ONSTART");
        // PhoneStateManager is created after this component, which thus hears its SIM results at start-up
        mPhoneStateShareObject = (PhoneStateManager.PhoneStateShareObject)mShareObjects.get("PhoneStateShareObject");
        // Marked started before open, so isStarted() is already true while the adapter opens.
        mStarted = true;
        open();
    }
    
    @Override
    public boolean isStarted(){
        return mStarted;
    }
    
    public void resumeLastSync(){
        // Rebuilds a start broadcast from the last launched parameters with resume forced on;
        // nothing is sent before the first launch. If the stored DbIds is null, getSyncParam fills
        // databases and modes from the saved suspend infos instead.
        if (mOngoingSyncParam!=null){

            Intent i = new Intent(SyncManager.ACTION_START_SYNC);
            i.putExtra(SYNC_CMD, mOngoingSyncParam.SyncCmd);
            i.putExtra(SYNC_SERVICE_DATABASES, mOngoingSyncParam.DbIds);
            i.putExtra(SYNC_MODES, mOngoingSyncParam.SyncModes);
            i.putExtra(SYNC_SERVICE_RESUME, true);
            i.putExtra(SYNC_SERVICE_ROAMING, mOngoingSyncParam.Roaming);
            i.putExtra(SYNC_TYPE, mOngoingSyncParam.SyncType);
            i.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, mOngoingSyncParam.StopIfNoChange);
            
            mContext.sendBroadcast(i);
            
        }
    }
    
    
    public void showNotification(String a_Msg) {
        // When enabled, the first call creates the progress notification with the message; later
        // calls only refresh its time, while every call sets the message and click intent again.
        if (mShowSyncNotification){
            if(mMyNotificationProgressBar==null){
                mMyNotificationProgressBar = NotificationProgressFactory
                    .createNotificationProgress(mContext, R.drawable.icon_status_bar, a_Msg, System.currentTimeMillis());
            }else{
                
                mMyNotificationProgressBar.setTime(System.currentTimeMillis());
            }
            // The click intent carries SYNC_IN_PROGRESS true and the current command;
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier pending
            // intent for the same action.
            Intent intent = new Intent(ACTION_NOTIFICATION_CLICKED);
    
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (mSyncParam!=null)
                intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
            intent.putExtra(SYNC_IN_PROGRESS, true);
            mMyNotificationProgressBar.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.service_sync_label), a_Msg, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            
            Notification notification = mMyNotificationProgressBar.getNotification();
            if(null!=notification){
                // Posted under the id also used by hideNotification and eventThread, so every
                // progress update replaces the one notification.
                mNotificationManager.notify(R.string.service_sync_started, notification);
            }
        } else{
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "showNotification disabled");
        }
    }
    
    public void showSimpleNotification(String a_Msg, int a_RetCode){
        showSimpleNotification(a_Msg, a_RetCode, ACTION_NOTIFICATION_CLICKED);
    }
    
    /**
     * show notification and start the activity of the given action when clicked
     * @param a_Msg Message to show
     * @param a_RetCode error code
     * @param a_Action intent to send
     */
    public void showSimpleNotification(String a_Msg, int a_RetCode, String a_Action){
        // Warning notification with time 0, posted under the id shared by every simple
        // notification, so each new one replaces the last and hideSimpleNotification removes
        // whichever is shown. The click intent carries the return code and SYNC_IN_PROGRESS false.
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0L);
        
        Intent intent = new Intent(a_Action);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (mSyncParam!=null)
            intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
        intent.putExtra(SYNC_IN_PROGRESS, false);
        intent.putExtra(SYNC_RET_ERROR, a_RetCode);
        notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg , PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(R.string.app_name, notification); 
    }
    
    public void showSimpleNotification(String a_Msg, Intent a_Intent){
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0L);
        // Auto-cancelled on click. With a null intent the content intent is a broadcast of an
        // empty Intent, so tapping gives no target beyond dismissing it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        if (a_Intent == null){
        	notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        }else{
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        mNotificationManager.notify(R.string.app_name, notification); 
    }

    /**
     * Same as the two-argument form but under a caller-chosen id, so it neither replaces nor is
     * removed with the shared simple notification.
     */
    public void showSimpleNotification(String a_Msg, Intent a_Intent, int id){
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0L);
        if (a_Intent == null){
        	notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        }else{
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(id, notification); 
    }

    public void hideSimpleNotification(){
        // Cancels whichever simple notification is shown, since all two- and three-argument
        // variants except the id-taking one post under this id.
        mNotificationManager.cancel(R.string.app_name);
    }
    
    public void hideNotification() {
        // When progress notifications are disabled, nothing was ever posted, so there is nothing
        // to cancel.
        if (mShowSyncNotification){
            // Cancel the status bar notification
            mNotificationManager.cancel(R.string.service_sync_started);
        } else {
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "hideNotification disabled");
        }
    }

    /**
     * Register the broadcast receiver and the network and battery listeners
     */
    protected void registerContentObserver() {
        // Each action handled in onReceive is listed here, with ACTION_SET_ACCOUNT_SETTINGS only
        // in debug builds; an action added to onReceive has to be added here too or it never
        // arrives.
        IntentFilter filter = new IntentFilter(ACTION_START_SYNC);
        filter.addAction(ACTION_STOP_SYNC);
        filter.addAction(ACTION_SYNC_CANNOT_START);
        filter.addAction(ACTION_CLEAN_SERVICE);
        filter.addAction(ACTION_RESET_SYNC_INFO);
        filter.addAction(ACTION_RESUME_LAST_SYNC);
        filter.addAction(ACTION_ENABLE_AUTO_SYNC);
        filter.addAction(ACTION_CONTACT_MODIFIED);
        filter.addAction(ACTION_HIDE_NOTIFICATION);
        filter.addAction(ACTION_ACCOUNT_UPDATED);
        filter.addAction("com.dalvato.service.phonebackup.simready");
        if (AppConfig.DEBUG) filter.addAction(ACTION_SET_ACCOUNT_SETTINGS);
        // Not exported, so other apps cannot send these actions to this receiver.
        mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Remembered so unregisterContentObserver unregisters only once; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        mRegistered = true;
        
        if (mNetworkEventRegister!=null)
            mNetworkEventRegister.registerNetworkEvent(this);
        if (mBatteryExEventRegister!=null)
            mBatteryExEventRegister.registerBatteryEventListener(this);
    }
        
    private void unregisterContentObserver() {
        // Guarded by mRegistered, so a repeated close does not unregister the receiver twice.
        if (mRegistered){
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
        if (mNetworkEventRegister!=null)
            mNetworkEventRegister.unregisterNetworkEvent(this);
        if (mBatteryExEventRegister!=null)
            mBatteryExEventRegister.unregisterBatteryEventListener(this);
    }

    /**
     * Close the instance of the component
     */
    public void close(){
        if (mSyncAdapterInterfaces!=null)
            mSyncAdapterInterfaces.close();
        
        if (mNetworkEventRegister!=null)
            mNetworkEventRegister.unregisterNetworkEvent(this);
        unregisterContentObserver(); 
        
        // Drops a queued progress runnable, so no stale state broadcast follows close.
        mHandler.removeCallbacks(mManageEventThread);
    }

    
    public void stopSync(boolean a_ForceCloseConnection){
    	// Only marks the stop and asks the engine to stop; the thread blocked in launchSync sees
    	// the engine return and clears mSyncStarted itself. The second engine argument is always
    	// true from here.
    	if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "stopSync ");

        if (mSyncStarted){
            mSyncStopping = true;
            mRemoteSyncManager.stopSync(a_ForceCloseConnection, true);
        }
    }
    
    public void waitEndSync(){
        // Polls in 100 ms steps on the calling thread until the running sync clears mSyncStarted,
        // which is why start requests are handled on worker threads.
        if (mSyncStarted){
            mWaiting = true;
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "startSync - sync already started, wait the end");
            do {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            } while(mSyncStarted);
            // An interruption while sleeping is swallowed and the loop goes on; mWaiting drops
            // only once the sync has ended.
            mWaiting = false;
        }
    }
    
    public static void startSync(Context a_Context, Intent a_Intent){
        // The caller builds the full start intent; it reaches this component through the receiver
        // like any other start.
        a_Context.sendBroadcast(a_Intent);
    }

    /**
     * Refusal broadcast for the checks before canLaunchSync. It carries no SYNC_TYPE, so the
     * receiver reads type 0, which is manual.
     */
    private void sendSyncCannotStart(TSyncParam a_SyncParam, int a_Error){
        mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, a_Error)
                                 .putExtra(SYNC_DBS, a_SyncParam.DbIds)
                                 .putExtra(SYNC_MODES, a_SyncParam.SyncModes)
                                 .putExtra(SYNC_COOKIES, a_SyncParam.Cookie)
                                 .putExtra(SYNC_SERVICE_RETRY_ALLOWED, a_SyncParam.RetryAllowed));
    }

    /**
     * Test-and-set under the object lock: of two threads that pass the earlier checks together,
     * only one gets true and goes on.
     */
    private synchronized boolean claimSyncStart(){
        if (mSyncStarted){
            return false;
        }
        mSyncStarted = true;
        return true;
    }

    @Override
    public void startSync(String account, Bundle extras) {
        // The account name is not used; the extras alone decide the request.
        startSync(extras);
         
    }

    /**
     * Fills defaults into the caller's bundle and wraps it in a start intent for the contact
     * database. Example: extras holding only force=true give command MULTI_DBS, type CLIENT_ALERT,
     * resume true, retry false, stop-if-no-change false and modes {200}.
     */
    private void startSync(Bundle a_Extras) {
        boolean bSyncWhileRoaming = syncWhileRoaming();
        Intent oIntent = new Intent(ACTION_START_SYNC).putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
                                                .putExtra(SYNC_SERVICE_DATABASES, new int[]{getContactDBId()}); 
        // The bundle is changed in place: resume, roaming and retry are always overwritten, while
        // command, type and the stop flag are set only when absent.
        if (a_Extras!=null){//we check if the parameters already present in extras
            if (a_Extras.getInt(SYNC_CMD, -1)==-1)
                a_Extras.putInt(SYNC_CMD, SYNC_CMD_MULTI_DBS);
            a_Extras.putBoolean(SYNC_SERVICE_RESUME, true);
            a_Extras.putBoolean(SYNC_SERVICE_ROAMING, bSyncWhileRoaming);

            if (a_Extras.getInt(SYNC_TYPE, -1)==-1)
                a_Extras.putInt(SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT);
            a_Extras.putBoolean(SYNC_SERVICE_RETRY_SYNC, false);
            // With no explicit stop flag, force=true turns stop-if-no-change off, otherwise an
            // upload extra decides, and true is the default.
            if (a_Extras.containsKey(SYNC_SERVICE_STOP_IF_NO_CHANGE)==false){
                boolean b = true;
                if (a_Extras.containsKey("force")){
                    b = (!a_Extras.getBoolean("force"));
                } else if (a_Extras.containsKey("upload")){
                    b = a_Extras.getBoolean("upload");
                }
                a_Extras.putBoolean(SYNC_SERVICE_STOP_IF_NO_CHANGE, b);
            }
            // The single-mode int becomes a one-element modes array. putExtras below overwrites it
            // when the bundle already holds a syncmodes array, since SYNC_MODES and
            // SYNC_SERVICE_MODES share that key, and a databases extra in the bundle likewise
            // replaces {2}.
            oIntent.putExtra(SYNC_MODES, new int[]{a_Extras.getInt(SYNC_SERVICE_MODE, 200)});  
            oIntent.putExtras(a_Extras);
        } else{
            oIntent.putExtra(SYNC_MODES, new int[] {200})
            .putExtra(SYNC_SERVICE_RESUME, true)
            .putExtra(SYNC_SERVICE_ROAMING, bSyncWhileRoaming)
            .putExtra(SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT)
            .putExtra(SYNC_SERVICE_RETRY_SYNC, false)
            .putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
        }
        
       // Runs on the calling thread and blocks until the sync ends or is refused.
       startSync( oIntent);
    }
    
    /**
     * Launch a synchronisation
     * @param a_Intent intent containing the sync parameters
     */
    public void startSync(Intent a_Intent){
        // Gatekeeper for every start. Refusals come in this order: already started and not
        // stopping 8219, another request waiting 8219, stop raised during the wait 8197, claim
        // lost 8219, no account 8205, retry too soon 8219, daily quota reached 8219, then the code
        // from canLaunchSync. Every refusal after the claim clears mSyncStarted.
        if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - " + a_Intent.toString());
        
        // Parsed first, so any refusal can echo the request's databases, modes and cookie.
        TSyncParam oSyncParam = getSyncParam(a_Intent);
        
        if (mSyncStopping || !mSyncStarted){
            mSyncStopping = false;
    
            // Replaced before the wait, so while an older sync finishes, notifications built from
            // mSyncParam already carry the new command.
            mSyncParam = oSyncParam;
    
            if (mSyncParam.SyncModes!= null){
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - " + mSyncParam.SyncCmd + " - " + mSyncParam.SyncModes.toString());
            } else{
                if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "startSync - " + mSyncParam.SyncCmd + " - NO SYNC MODES defined");
            }            

            if (!mWaiting){
                waitEndSync();
            } else{
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync already waiting");
                sendSyncCannotStart(oSyncParam, 8219);
    
                return;
            }

            // Checked after the wait: a stop raised while this request waited refuses it with
            // 8197.
            if (mSyncStopping){
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync stopped");
                sendSyncCannotStart(oSyncParam, 8197);
    
                return;
            }
    
            // Another thread may have claimed the start between the checks above and here; only
            // the claim itself is atomic.
            if (!claimSyncStart()){
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync already started");
                sendSyncCannotStart(oSyncParam, 8219);
                return;
            }
            // A battery suspension from an earlier sync no longer applies once a new sync holds
            // the claim.
            mSyncSuspendedBattery = false;

            // checkAccount may also create the account or fix its urls; it returns false only when
            // a recorded contacts account is missing from the device.
            if (!checkAccount()){
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - no account we do nothing");
                mSyncStarted = false;
                
                sendSyncCannotStart(oSyncParam, 8205);
    
                return;
            }
            
            
            //check if retry sync is allow
            if (oSyncParam.RetrySync){
                // Retry syncs are rate-limited. With a 5 minute interval (300000 ms), a retry
                // 120000 ms after the last one is refused, and the time is stamped only when a
                // retry passes.
                if (mLastRetrySyncTime>0 && (System.currentTimeMillis()-mLastRetrySyncTime)<mRetrySyncMinInterval){
                    mSyncStarted = false;
                    sendSyncCannotStart(oSyncParam, 8219);
                    return;
                }
                mLastRetrySyncTime = System.currentTimeMillis();
            }
            
            //check daily sync quota
            if (mMaxNbDaylySync>0){
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - check for daily sync over quota: " + mMaxNbDaylySync);
                // The quota counts started attempts per day. With the default 50, the 51st start
                // of the day is refused, and the counter is bumped before canLaunchSync, so starts
                // refused there still count.
                int iNb = getNbSyncDaily();
                
                if (iNb>=mMaxNbDaylySync){
                    if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync over quota is reached, can not start sync");
                    mSyncStarted = false;
                    sendSyncCannotStart(oSyncParam, 8219);
                    return;
                }
                setNbSyncDaily(iNb+1);
            }

            // Any type other than manual is passed as an automatic sync; oSyncParam and mSyncParam
            // are the same object at this point.
            int iRet = canLaunchSync(oSyncParam.Roaming, mSyncParam.SyncType!=SYNC_TYPE_MANUAL);
                
            if (iRet==0){
                // Listeners hear of the start before the blocking launch, with the request's
                // cookie and item luid so they can match it.
                mContext.sendBroadcast(new Intent(ACTION_SYNC_STARTED)
                                         .putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                                         .putExtra(SYNC_SERVICE_ITEM_LUID, oSyncParam.ItemLuid));
                 
                // Blocks until the engine returns; launchSync clears mSyncStarted on every exit,
                // including exceptions.
                launchSync(mSyncParam);
                
                // A restart request rebroadcasts the same intent once, with RestartSyncAtEnd off
                // so it does not loop and stop-if-no-change on; it then goes through the receiver
                // like any start.
                if ( oSyncParam.RestartSyncAtEnd){
                    if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - RestartSyncAtEnd ");
                    a_Intent.putExtra(SYNC_SERVICE_RESTART_SYNC_AT_END, false);
                    a_Intent.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
                    mContext.sendBroadcast(a_Intent);
                 }
                
            } else{
                if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - cannot launch the sync : " + iRet);
                // terms and conditions not validated: not a real sync start
                if (iRet != 8234) {
                    // Refusals other than 8234 are broadcast with SYNC_TYPE, which lets the
                    // receiver notify on 8227 for a manual sync, and are recorded in sync history
                    // with the current time and the launcher's last sync type.
                    mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, iRet)
                            .putExtra(SYNC_DBS, oSyncParam.DbIds)
                            .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                            .putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                            .putExtra(SYNC_TYPE, oSyncParam.SyncType)
                            .putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));

                    SyncProvider.saveHistory(mContext
                             , 0L
                             , System.currentTimeMillis()
                             , 0L
                             , mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncType()
                             , mSyncParam.SyncType!=SYNC_TYPE_MANUAL
                             , iRet
                             , 0
                             , null
                             , true);
                }

                // The claim is released, and the requested modes still set the launcher's recorded
                // sync type even though nothing ran.
                mSyncStarted = false;
                if (mSyncParam.SyncModes != null)
                    setSyncType(mRemoteSyncManager,mSyncParam.SyncModes, mSyncParam.DbIds);
            }
        } else{
            if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync already started");
            sendSyncCannotStart(oSyncParam, 8219);
        }
    }
    
    /**
     * Runs one sync from start to end on the caller's thread: clears the interrupted mark, fills
     * the headers, takes both locks, unsets the contact and event observers, runs the engine, then
     * sets the observers and schedule again and maps the return code. The finally block releases
     * both locks on every path.
     */
    protected void launchSync(TSyncParam a_SyncParam){
        try{
            int iRet = 0;

            boolean bRet = false;

            // Reset to 0 first; it becomes 1 below only when the engine left the sync suspended.
            PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);
            
            setHttpHeader(a_SyncParam);
            
            // Wake and Wifi lock for entire sync
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchSync Acquire WakeLock " + mWakeLock.toString());
            mWakeLock.acquire();
                
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchSync Acquire WifiLock " + mWifiLock.toString());
            mWifiLock.acquire();

            // Both observers are unset during the engine run and set again once it returns.
            SyncContactObserver.unsetObserver(mContext);
            SyncEventsManager.unsetObserver(mContext);
            
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "startSync - multi databases");
            
            // Recorded before the run, so a network or battery callback during the sync can find
            // the parameters to resume.
            mOngoingSyncParam = a_SyncParam;
            
            iRet = startSync(a_SyncParam);
           
            //check if sync has been suspended or use have stopped sync
            if ( (mSyncSuspended || mSyncStopping) && SyncLauncher.isSuspended()){
                PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 1);
                PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncHasMediaDb", hasMediaDb(a_SyncParam.DbIds));
            }
            
            // 8206 and 8232 become 8218, the code canLaunchSync uses for no connectivity, when the
            // device is not on Wi-Fi, so the blacklist branch below only runs on Wi-Fi.
            if ((iRet == 8206 || iRet == 8232) && !PhoneStateManager.isWifiNetWork(mContext)){
                iRet = 8218;
            }
 
            // 8209, logged as BAD_AUTHENTICATION by startSync(TSyncParam), asks for a new login
            // unless MSISDN authentication is used, and forces backup mode 1 with the reminder on
            // when another mode was set.
            if (iRet == 8209 && !AUTH_MSISDN){
            	showSimpleNotification(mContext.getString(R.string.message_authentification_failed), 
            			new Intent(ACTION_EDIT_LOGIN));

            	//Rollback to offline backup
            	if (PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1) 
            			!= 1){
					PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
					PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", true);
				}

            } else if (iRet == 8223){
            	// 8223 sets firstLaunch back to true, so isFirstUse holds again and canLaunchSync
            	// keeps returning 8228 until first use is done again; backup mode goes to 1 and
            	// the reminder off.
            	PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
            	PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
            	PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
	        } else if (iRet == 8229){
	        	// 8229 opens the token-expired screen; FLAG_ACTIVITY_NEW_TASK is needed to start
	        	// an activity from a context that is not an activity.
	        	Intent i = new Intent(SyncManager.ACTION_VIEW_MESSAGE_TOKEN_EXPIRED);
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	mContext.startActivity(i); 
			}
            

            SyncContactObserver.setObserver(mContext);
            SyncEventsManager.setObserver(mContext);
            //reinitialize last sync process
            SyncScheduleManager.resetSchedule(mContext, false);
            
            // A zero engine result is refined by the last error recorded for the sync, where 404
            // and 500 still count as success; bRet reflects only the engine result.
            if (iRet == 0){
                iRet = mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();
                
                if (iRet==404
                        || iRet == 500){
                    iRet = 0;
                }
                
                bRet = true;
            }
            
            // Delete-on-export is one-shot: once a sync that used it ends with 0 or 8225, the
            // setting is turned off and stored.
            if ((iRet==0 || iRet == 8225) && a_SyncParam.DeleteOnExport){
                mDeleteOnExport = false;
                PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "deleteOnExport", false);
            }
            
            // Account-level outcomes: 8206 disables auto sync and sets the blacklisted status,
            // 8221 disables it and resets app status, 8210 disables auto sync but keeps the
            // account syncable, and 8215 records a critical new version.
            if (iRet == 8206){
                enableAutoSync(false, false);
                SyncAppStatusManager.setBlacklistedStatus(mContext);
            } else if (iRet == 8221){
                enableAutoSync(false,false);  
                SyncAppStatusManager.reset(mContext);
            } else if (iRet == 8210){
                //no sync for this user
                if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchSync - UNKNOWN_DEVICE disable auto sync");
                enableAutoSync(false, true);
            } else if (iRet == 8215){
                disableAutoSyncAndReminder();
                setNewVersionAvailable(2);      
            } else if (iRet == 8220){
            	// No text of its own: the history's word for a code without one
            	showSimpleNotification(mContext.getString(R.string.history_status_ko), null);
            } else if (iRet == 8208){
            	showSimpleNotification(mContext.getString(R.string.history_status_ko), null);
            } else if (iRet == 8212){
                // Database-full results post a simple notification whose click sends
                // ACTION_NOTIFICATION_SYNC_RESULT with the code, instead of the default click
                // action.
                showSimpleNotification(mContext.getString(R.string.notification_database_client_full), 
                                       8212, 
                                       ACTION_NOTIFICATION_SYNC_RESULT);                
            } else if (iRet == 8224){
                showSimpleNotification(mContext.getString(R.string.notification_database_server_full),
                                       8224, 
                                       ACTION_NOTIFICATION_SYNC_RESULT);
            }


            if (AppConfig.DEBUG) Log.i("PHONEBACKUP_SRV", TAG + "startSync - sync finished with " 
                                      + (bRet ? "success" : "failure") + " - retCode : " + iRet);
            // 8230 on Wi-Fi asks for Wi-Fi authentication instead of ending normally, so in that
            // case no ACTION_SYNC_TERMINATED is sent.
            if (iRet == 8230
                    && PhoneStateManager.isWifiNetWork(mContext)){
            	mContext.sendBroadcast(new Intent(ACTION_WIFI_AUTH_REQUESTED)
                    .putExtra(PARAM_SOURCE, SOURCE_SYNC)
                    .putExtra(SYNC_COOKIES, a_SyncParam.Cookie));             
            } else{
                // Per-database results come from the launcher's last sync infos, so listResults[i]
                // is the last error of dbIds[i].
                BLastSyncInfos lastSyncInfos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
                int[] dbIds = new int[lastSyncInfos.getNbDatabases()];
                int[] listResults = new int[dbIds.length];
                
                for (int i = 0; i < dbIds.length; i++){
                    dbIds[i] = lastSyncInfos.getDatabase(i).DbId;
                    listResults[i] = lastSyncInfos.getDatabase(i).LastError;
                }
                //If export action, check if we must start new slow sync
                boolean isUpgrade = PreferenceManagerSql.getBoolean(mContext,
                        PreferencesManager.PREFS_NAME, PreferencesManager.SLOW_SYNC_AFTER_EXPORT_MODE_SYNC,false);

                int syncModeAfterExport;
                // The contact mode decides whether a follow-up sync is chained below.
                try{
                    syncModeAfterExport = lastSyncInfos.getSyncMode(getContactDBId());
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG +
                                                 "startSync - sync mode for contact" +
                                                 syncModeAfterExport);

                }catch(SyncException se){
                    // A SyncException here means the contact database had no recorded mode; 201 is
                    // excluded by the condition below, so no follow-up sync starts.
                    syncModeAfterExport = 201;
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG +
                                                 "startSync - exception while determining last " +
                                                 "sync mode for contact, db not selected " +
                                                 "don't start export mode sync");
                }

                boolean bExportModeSyncChoiceEnabled = PreferencesManager.getBoolean(mContext,
                        PreferencesManager.PREFS_NAME,
                        PreferencesManager.ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC,
                        true);

                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                                             "mSyncAction : Last Sync Type for Contact  " +
                                             lastSyncInfos.getLastSyncType() + "isUpgrade :" + isUpgrade);
                // A follow-up sync is chained only once. It needs a contact mode other than 201,
                // the feature enabled in AppConfig and in preferences, no earlier chained sync, a
                // last sync type 0 or 2 (backup or sync per setSyncType), and a result of 0 or
                // 8225.
                if ((syncModeAfterExport != 201)
                    && AppConfig.ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC
                    && bExportModeSyncChoiceEnabled
                    && !isUpgrade
                    && (lastSyncInfos.getLastSyncType()==0
                        || lastSyncInfos.getLastSyncType()==2)
                    && (iRet == 0
                        || iRet == 8225)){
                    int[] modeSyncModes = mContext.getResources().getIntArray(R.array.databasesForSlowSyncAfterExportModeSyncSyncModes);
                    int[] dbIdsSyncModes = mContext.getResources().getIntArray(R.array.databasesForSlowSyncAfterExportModeSync);

                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP",TAG +
                                                 "Starting new sync after export mode sync");
                    // Both flags flip before the broadcast, so the chained sync, when it ends,
                    // does not chain again.
                    PreferencesManager.setBoolean(mContext,PreferencesManager.PREFS_NAME,
                                                    PreferencesManager.ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC,
                                                    false);

                    PreferenceManagerSql.setBoolean(mContext,
                                                      PreferencesManager.PREFS_NAME,PreferencesManager.SLOW_SYNC_AFTER_EXPORT_MODE_SYNC
                                                      ,true);
                    // Without configured arrays it falls back to one database, 2, in mode 205,
                    // which setSyncType classifies as a restore.
                    if (dbIdsSyncModes.length==0 && modeSyncModes.length==0){
                        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "launchAction, no array found for Slow Sync After Export Mode Sync, using server refresh sync");
                        int mode  = 205;
                        dbIdsSyncModes = new int[1];
                        dbIdsSyncModes[0] =  2;
                        modeSyncModes = new int[1];
                        modeSyncModes[0] =  mode;
                    }

                    Intent i = new Intent(SyncManager.ACTION_START_SYNC);
                    i.putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS);
                    i.putExtra(SYNC_SERVICE_DATABASES, dbIdsSyncModes);
                    i.putExtra(SYNC_MODES, modeSyncModes);
                    i.putExtra(SYNC_SERVICE_RESUME, true);
                    i.putExtra(SYNC_SERVICE_ROAMING, a_SyncParam.Roaming);
                    i.putExtra(SYNC_TYPE, SYNC_TYPE_MANUAL);
                    i.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
                    i.putExtra(SYNC_SERVICE_RETRY_SYNC, false);
                    i.putExtra(SYNC_SERVICE_RESTART_SYNC_AT_END, false);
                    // Sent as a broadcast, so the chained request goes through the receiver and
                    // startSync(Intent) on its own thread; the terminated broadcast is not sent
                    // for this run.
                    startSync(mContext, i);
                } else{
                	if (AppConfig.DEBUG)
                		Log.d("PHONEBACKUP",TAG + "do not start new sync after export mode sync , terminate sync and do not allow export mode next time");
                	// Turned off in this branch as well, so the chained sync stays disabled after
                	// any sync that reaches here until the preference is enabled again.
                	PreferencesManager.setBoolean(mContext,PreferencesManager.PREFS_NAME,
							PreferencesManager.ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC,
							false);

	                // posted like the states, so that the end comes after them
	                final Intent terminated = new Intent(ACTION_SYNC_TERMINATED)
	                                    .putExtra(SYNC_OK, bRet)
	                                    .putExtra(SYNC_LIST_DB, dbIds)
	                                    .putExtra(SYNC_LIST_RESULTS, listResults)
	                                    .putExtra(SYNC_RET_ERROR, iRet)
	                                    .putExtra(SYNC_DBS, a_SyncParam.DbIds)
	                                    .putExtra(SYNC_MODES, a_SyncParam.SyncModes)
	                                    .putExtra(SYNC_COOKIES, a_SyncParam.Cookie)
	                                    .putExtra(SYNC_TYPE, a_SyncParam.SyncType)
	                                    .putExtra(SYNC_SERVICE_RETRY_ALLOWED, a_SyncParam.RetryAllowed);
	                mHandler.post(new Runnable() {
	                    public void run() {
	                        mContext.sendBroadcast(terminated);
	                    }
	                });
                }
            }            
            //Hide Sync notification 
            hideNotification(mContext, false);
            
            // Cleared only after all result handling above; until then isSyncing() still reports
            // true.
            mSyncStarted = false;
        } catch (Exception ex){
            // Any exception ends the run with a terminated broadcast marked failed, sent directly
            // rather than posted, and without per-database results.
            Log.e("PHONEBACKUP_SRV", TAG + "launchSync failed exception", ex);
            mSyncStarted = false;
            mContext.sendBroadcast(new Intent(ACTION_SYNC_TERMINATED)
                                    .putExtra(SYNC_OK, false)
                                    .putExtra(SYNC_DBS, a_SyncParam.DbIds)
                                    .putExtra(SYNC_MODES, a_SyncParam.SyncModes)
                                    .putExtra(SYNC_COOKIES, a_SyncParam.Cookie)
                                    .putExtra(SYNC_TYPE, a_SyncParam.SyncType)
                                    .putExtra(SYNC_SERVICE_RETRY_ALLOWED, a_SyncParam.RetryAllowed));
        } finally{
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchSync Release WakeLock " + mWakeLock.toString());
            mWakeLock.release();
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchSync Release WifiLock " + mWifiLock.toString());
            mWifiLock.release();
        }
    }
    
    /**
     * Critical updates (type 2) open ForceUpdateActivity when AppConfig enables that screen;
     * otherwise a VIEW intent targets the configured download url or, when it is empty, a market
     * search for this package. Types other than 1 and 2 build the intent but show nothing.
     */
    private void showNewVersionNotification(int a_NewVersionType) {
      if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNewVersionNotification");
      Intent intent = null;
      if (AppConfig.ENABLE_FORCE_UPDATE_SCREEN
      		&& a_NewVersionType==2){
    	  intent = new Intent(mContext, ForceUpdateActivity.class);
      } else{
	      intent = new Intent(Intent.ACTION_VIEW);
	      
	      if (PACKAGE_DOWNLOAD_URL != null && PACKAGE_DOWNLOAD_URL.length() > 0){
	          intent.setData(Uri.parse(PACKAGE_DOWNLOAD_URL));
	      } else {
	          intent.setData(Uri.parse("market://search?q=pname:" + mContext.getPackageName()));
	      }
      }

      switch (a_NewVersionType){
          // optional update
          case 1:
              showSimpleNotification(mContext.getString(R.string.update_available_text), intent);
              break;
          // critical update
          case 2:
              showSimpleNotification(mContext.getString(R.string.update_critical_text), intent);    	
              break;
          default:
              break;
      }
    }
    
    public int getModificationNb(){
        
        // Counts pending changes of the contact database only, through its PIM connector
        // parameters, without starting a sync.
        TPimConnectorParameters oParam = new TPimConnectorParameters(mContext, null, mConnectorFactory.getXmlParameters(getContactDBId()));
        return SyncLauncher.getNumberOfChanges(mContext, mConnectorFactory, oParam, getContactDBId());
    }
    
    @Override
    public int stopSync() { 
        // Interface form: stops without forcing the connection closed and always reports 0.
        stopSync(false);
        return 0;
    }

    /**
     * Launch the sync with the server  (multiple databases)
     * @param a_SyncParam sync parameters
     * @return the sync return code
     */
    protected int startSync(TSyncParam a_SyncParam){
        // Records the sync type, builds one connector parameter per database and runs the engine;
        // a missing or empty database or mode array gives 8194 without reaching the engine.
        int iRet;
        
        if (a_SyncParam.DbIds != null && a_SyncParam.DbIds.length != 0){
            if (a_SyncParam.SyncModes != null && a_SyncParam.SyncModes.length != 0){
                
                setSyncType(mRemoteSyncManager,a_SyncParam.SyncModes, a_SyncParam.DbIds);

                // new ConnectorParameters
                Object[] netConnectorParameters = getConnectorParams(a_SyncParam);
                String[][] guids = null;
                // Only the first mode is checked. For 2001 or 2003, guids come from PhotoGuids or
                // VideoGuids per database, and when both lists are null or empty the method
                // returns -1 without starting.
                if((a_SyncParam.SyncModes[0] == 2001)||(a_SyncParam.SyncModes[0] == 2003)) {
                    guids = getGuids(a_SyncParam.DbIds, a_SyncParam.PhotoGuids, a_SyncParam.VideoGuids);
                    if((a_SyncParam.PhotoGuids == null || a_SyncParam.PhotoGuids.length ==0) && (a_SyncParam.VideoGuids == null || a_SyncParam.VideoGuids.length ==0)) {
                        if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "startSync - guids is null, won't sync");
                        return -1;
                    }
                }                
                // Resume and SuspendAllowed are passed negated; the network type, Wi-Fi token flag
                // and proxy flag are read fresh for each start.
                iRet = mRemoteSyncManager.startSync(a_SyncParam.DbIds, a_SyncParam.SyncModes
                                                    , netConnectorParameters
                                                    , guids
                                                    , false
                                                    , a_SyncParam.StopIfNoChange
                                                    , a_SyncParam.Detach
                                                    , mLight
                                                    , !a_SyncParam.Resume
                                                    , !a_SyncParam.SuspendAllowed
                                                    , PhoneStateManager.getNetWorkType(mContext)
                                                    , isWifiAuthByToken()
                                                    , isProxyUsed());
                // mSyncSuspended becomes true on 8196 or 8233, keeps its value on 8197 and is
                // cleared on any other code; launchSync and networkConnected read it.
                if (iRet == 8196 || iRet == 8233){
                    mSyncSuspended = true;
                } else if (iRet != 8197){
                    mSyncSuspended = false;
                }  
                saveLastFileUploadTime(a_SyncParam, iRet);
                
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "startSync - return " + iRet);

                if (iRet == 8210){
                    Log.e("PHONEBACKUP_SRV", TAG + "startSync failed - UNKNOWN_DEVICE");
                } else if (iRet == 8209){
                    Log.e("PHONEBACKUP_SRV", TAG + "startSync failed - BAD_AUTHENTICATION");
                }
 
                
                // A progress runnable still queued for the current instance is dropped once the
                // engine has returned.
                mHandler.removeCallbacks(mManageEventThread);
                
                //Hide Sync notification 
                hideNotification(mContext, false);

            } else{
                iRet = 8194;
            }
        } else{
            iRet = 8194;
        }
        return iRet;
    }    

    /**
	 * Save the last time files has been synchronized to the server.
	 */
	private void saveLastFileUploadTime(TSyncParam aSyncParam,
			int a_RetCode) {
		// Only a fully successful run stamps times, and only for media whose ids were sent and
		// whose database (4096 for photos, 8192 for videos) recorded no error; the times go to the
		// preflastsync store.
		if (a_RetCode==0){
			long now = System.currentTimeMillis();
			BLastSyncInfos infos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
    		
			if (aSyncParam.PhotoIds!=null && aSyncParam.PhotoIds.length>0 && infos.getLastError(4096)==0){
				PreferenceManagerSql.setLong(mContext, "preflastsync", "photo", now);
			}
			if (aSyncParam.VideoIds!=null && aSyncParam.VideoIds.length>0 && infos.getLastError(8192)==0){
				PreferenceManagerSql.setLong(mContext, "preflastsync", "video", now);
			}
		}
	}


	/**
     * Call by Sync during the synchronisation
     * a_nSyncState Synchronisation state
     * a_sParam Type of the string of the database
     * a_lParam1 This field may get several informations depending on the state value
     * a_lParam2 This field may get several informations depending on the state value
     * a_lParam3 This field may get several informations depending on the state value
     * a_lParam4 This field may get several informations depending on the state value
     * @return always true
     */
    @Override
    public boolean event(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4){
        // Called by the engine and copies the arguments into a runnable posted to mHandler, so
        // eventThread runs on the handler's thread. The runnable is refilled only when its last
        // run has finished; otherwise a new one is made so values waiting in the queue are not
        // overwritten.
        if (mHandler != null && mManageEventThread!=null){
          
            // Optimisation to avoid object creation
            if (mManageEventThread.mFinished){
                mManageEventThread.mFinished = false;
            } else{
                // The replaced runnable stays queued and still runs; only the newest one is
                // tracked for removeCallbacks.
                mManageEventThread = new ManageEventThread();
            }
            mManageEventThread.mnSyncState = a_nSyncState;
            mManageEventThread.mnDbId = a_nDbId;
            mManageEventThread.msParam = a_sParam;
            mManageEventThread.mlParam1 = a_lParam1;
            mManageEventThread.mlParam2 = a_lParam2;
            mManageEventThread.mlParam3 = a_lParam3;
            mManageEventThread.mlParam4 = a_lParam4;
            
            mHandler.post(mManageEventThread);
            
        }
        return true;
    }
    
    /**
     * Turns one engine state into an ACTION_SYNC_STATE broadcast, sent for every state, and
     * updates the progress notification unless the native adapter is in use. For states 4 and 5,
     * a_lParam3 is the current item, a_lParam1 the current size and a_lParam2 the total; for 12
     * and 13, a_lParam1 is the item count and a_lParam3 the database id.
     */
    public boolean eventThread(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4){
        StringBuilder strTitle = new StringBuilder(200);
        boolean bSilentMode = false;
        // Silent mode leaves the progress notification untouched, but the state broadcast is still
        // sent.
        if (mUseNatifSyncAdapter && mSyncAdapterInterfaces!=null){
            bSilentMode = true;
        }
        
        Intent i = new Intent(ACTION_SYNC_STATE);
        i.putExtra(SYNC_STATE, a_nSyncState);
        
        switch (a_nSyncState){
        
            // Send the Sync progress
            case 4:
                if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam = " + a_sParam + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                if (!bSilentMode){
                    // Title example: a contact send with item name a.vcf reads as the sending
                    // text, the contact label, then (a.vcf).
                    strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_sending), a_nDbId));
                    if (a_sParam!=null)
                        strTitle.append(" (").append(a_sParam).append(")");
                    if (mMyNotificationProgressBar != null) {
                        // The notification is posted again only when setProgression returns true.
                        if (mMyNotificationProgressBar.setProgression(strTitle, a_lParam3, a_lParam1, a_lParam2)) {
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar.getNotification());
                        }
                    } else{
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                    } 
                    
                }
                break;
                
            // Receive the Sync progress
            case 5:
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.RECEIVING_ITEMS - a_sParam = " + a_sParam + "; a_lParam1 = " + a_lParam1 + "; a_lParam2 = " + a_lParam2);
                
                if (!bSilentMode){
                    strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_receiving), a_nDbId));
                    if (a_sParam!=null)
                        strTitle.append(" (").append(a_sParam).append(")");
                    if (mMyNotificationProgressBar != null){
                        if (mMyNotificationProgressBar.setProgression(strTitle, a_lParam3, a_lParam1, a_lParam2)){
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar.getNotification());
                        }
                    } else{
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;
            
            //Sync is suspending    
            case 6:
                // States 6, 7 and 21 post the progress notification through showNotification,
                // creating it on the first call.
                if (!bSilentMode)
                    showNotification(mContext.getString(R.string.sync_sync_suspending));
                break;
            //sync is suspended after a suspend 
            case 7:
                if (!bSilentMode)
                    showNotification(mContext.getString(R.string.sync_suspended));
                break;
            
            // Sync started
            case 21:
                if (!bSilentMode)
                    showNotification(mContext.getString(R.string.service_sync_started));
                break;

            // New version available
            case 22:
                // State 22 shows the optional update notification (type 1) and records the type
                // and current version.
                setNewVersionAvailable();
                break;
            
            // Token must be renewed
            case 23:
                // State 23 posts an auto-cancelling notification that opens the Wi-Fi settings
                // screen.
                showSimpleNotification(mContext.getString(R.string.sync_renew_token), new Intent("android.settings.WIFI_SETTINGS"));

                break;
            // Server global quota
            case 24:
                // State 24 only forwards a_lParam2 as SIZE, with no notification change.
                i.putExtra(SIZE, a_lParam2);
                break;

                // Update the item count after the Send
            case 12:
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                i.putExtra(DATABASE_ID, a_lParam3);
                if (!bSilentMode){
                    if (mMyNotificationProgressBar != null){
                        mMyNotificationProgressBar.setItemCount(a_lParam1);
                        // With a zero count the item count is stored, but the text and the posted
                        // notification stay as they were.
                        if (a_lParam1>0){
                            mMyNotificationProgressBar.updateText(getTextSyncNotification(mContext.getString(R.string.sync_sending), a_nDbId));
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar.getNotification());
                        }
                    }else{
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;
                
            // Update the item count after the Receive
            case 13:
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                i.putExtra(DATABASE_ID, a_lParam3);
                if (!bSilentMode){
                    if (mMyNotificationProgressBar != null){
                        mMyNotificationProgressBar.setItemCount(a_lParam1);
                        if (a_lParam1>0){
                            mMyNotificationProgressBar.updateText(getTextSyncNotification(mContext.getString(R.string.sync_receiving), a_nDbId));
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar.getNotification());
                        }
                    } else{
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;
                
            // Finalizing the sync
            case 14:
                if (!bSilentMode){
                    if (mMyNotificationProgressBar != null) {
                        // Finalizing replaces the text only; the progress values set by earlier
                        // states stay.
                        mMyNotificationProgressBar.updateText(mContext.getString(R.string.sync_finalizing));
                        mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar.getNotification());
                    } else{
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;

            default:
                break;
        }     
        // Sent for every state, including those with no case, which carry only SYNC_STATE.
        mContext.sendBroadcast(i);

        return true;
    }
    
    
    /**
     * Check if the sync account is defined, if not it creates it using the configured
     * account login and password
     */
    protected boolean checkAccount() {
        // Makes sure account 0 exists and matches the configuration, then checks the contacts
        // account 1. Creation first stores the server urls in preferences, so the preference
        // fallback in getServerUrl sees them. For an existing account at most one empty url is
        // fixed per call: the server url, otherwise the Wi-Fi url.
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (oSyncAccount==null){
            String accountLogin = mAccountLogin;
            String accountPassword = mAccountPassword;
            PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);
            PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "syncserverurlwifi", SYNC_SERVER_WIFI_URL);
            oSyncAccount = new TVoxSyncAccount(accountLogin,
                                               accountPassword,
                                               getSyncServerUrl(),
                                               getSyncServerUrlWifi(),
                                               getSyncOccUrl(),
                                               getSyncOccWifiUrl(),
                                               getContactDBName(),
                                               SYNC_WHILE_ROAMING,
                                               SYNC_OVER_WIFI,
                    						   false);
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "checkAccount - create account");
            oSyncAccount.create(mContext); 
            PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", SYNC_WHILE_ROAMING);
            
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
        } else if (oSyncAccount.SyncServerUrl == null || oSyncAccount.SyncServerUrl.length() == 0){
            oSyncAccount.SyncServerUrl = getSyncServerUrl();
            oSyncAccount.save(mContext);
        } else if (oSyncAccount.SyncServerUrlWifi == null || oSyncAccount.SyncServerUrlWifi.length() == 0){
            oSyncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
            oSyncAccount.save(mContext);
        } 
        // The Wi-Fi choice always follows the configured SYNC_OVER_WIFI, overriding any earlier
        // value in the account.
        if (oSyncAccount.SyncWhileWifi != SYNC_OVER_WIFI){
            oSyncAccount.SyncWhileWifi = SYNC_OVER_WIFI;
            oSyncAccount.save(mContext);
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "syncoverwifi", SYNC_OVER_WIFI);
        }
        
        // The OCC urls of account 0 are forced to the configured values on every check.
        updateConfigurationAPIUrl();
        
        // Check for Contact AbAccount
        TVoxSyncAccount oSyncAccountAB =TVoxSyncAccount.getDefault(mContext, 1);
        if (oSyncAccountAB!=null && oSyncAccountAB.Username!=null && oSyncAccountAB.Label!=null){
            ContactAccount oContactAccount = ContactAccountFactory.createEmpty(mContext);
            oContactAccount.name=oSyncAccountAB.Username;
            oContactAccount.type=oSyncAccountAB.Label;
            
            // A recorded contacts account missing from the device sends ACTION_ENABLE_AUTO_SYNC;
            // the receiver reads its absent autosync and syncable extras as false and turns both
            // off, and startSync(Intent) refuses with 8205.
            if (oContactAccount.exist()==false){
                mContext.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC).putExtra(PARAM_VALUE,false));
                return false;
            }
          }
          
        return true;
    }
    
    /**
     * Set the login, the password and the url of the sync account, creating it if needed.
     * @param a_Login login that user has provided to the application.
     * @param a_Password user provided password
     * @param a_Url sync server url
     */
    protected void setAccountSettings(String a_Login, String a_Password, String a_Url) {
        // Null arguments leave existing fields unchanged. When no account exists, one is created
        // with the configured server url if a_Url is null.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setAccountSettings() - login = " + a_Login + " url = " + a_Url);
        
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if ( oSyncAccount != null)
        {
            if (a_Login != null)
                oSyncAccount.Username = a_Login;
            if (a_Password != null)
                oSyncAccount.Password = a_Password;
            if (a_Url != null)
                oSyncAccount.SyncServerUrl = a_Url;
            oSyncAccount.save(mContext);
        }
        else
        {
            oSyncAccount = new TVoxSyncAccount(a_Login, a_Password, a_Url != null ? a_Url : getSyncServerUrl(), getSyncServerUrlWifi(),
                                               getSyncOccUrl(),
                                               getSyncOccWifiUrl(),
                                               getContactDBName(), SYNC_WHILE_ROAMING, SYNC_OVER_WIFI,false);
            oSyncAccount.create(mContext); 
        }
    }
    
    /**
     * this method check if the synchronization can run
     * @param a_bRoaming true if user allows launching sync while roaming
     * @param a_bAutoSync true if synchronization is inited by the system
     * @return error code, 0 if the sync can run
     */    
    public int canLaunchSync(boolean a_bRoaming, boolean a_bAutoSync){
        // Returns the first failing check in this order: terms not validated 8234, first use 8228
        // (the initial value), SIM swapped 8221, bad battery 8227, no connectivity 8218, Wi-Fi
        // without permission 8217, roaming without permission 8216, otherwise 0.
        int iRet = 8228;
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "canLaunchSync");

        boolean bTermAndCondition = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "termsValidation", false);
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "canLaunchSync : bTermAndCondition" + bTermAndCondition );
        if (!bTermAndCondition){
        	iRet = 8234;
        }else if (isFirstUse()){
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - isFirstUse");
            // First use only triggers the app-status request or the first use screen, plus an
            // optional user notice, and leaves the initial 8228 as the result.
            if (mbModeAppStatus) {
                //get app status
                mContext.sendBroadcast(new Intent("com.dalvato.syncappstatusmanager.phonebackup.actiongetappstatus"));            
            } else {
                //launch first use screen
                mContext.sendBroadcast(new Intent("com.dalvato.SyncFirstUseManager.phonebackup.SYNC_FIRST_USE"));
            }
            if (mNotifyUserOnSyncError){
                showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use)
                                     , 8228);
                if (mUiFromService!=null)
                    mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sync_first_use_toast)
                                        , Toast.LENGTH_SHORT);
            }
        } else if (mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()){
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - SIM has been swapped");
            if (mNotifyUserOnSyncError){
                showSimpleNotification(mContext.getResources().getString(R.string.sim_swap)
                        , 8221);
                if (mUiFromService!=null)
                    mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sim_swap_toast)
                                        , Toast.LENGTH_SHORT);
            }
            iRet =  8221;
        } else{
            // Once the terms, first use and SIM checks pass, any shown simple notification is
            // cleared before the battery and network checks.
            hideSimpleNotification();
            
                if (mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()){
                 if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - Battery level is too low");
                 iRet = 8227;
              } else if (!mPhoneStateShareObject.getConnected()){
                  if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - No Connectivity");
                  iRet = 8218;
              } else if (syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext) || a_bRoaming || !mPhoneStateShareObject.getRoaming()){
                  if (!syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext)){    
                      if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - Wifi is activated");
                      iRet =  8217;
                  } else{
                      if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "canLaunchSync = true");
                      iRet = 0;
                  }
              } else{
                  if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "canLaunchSync - NetWork is roaming");
                  iRet = 8216;
             }
        }

        return iRet;
    }

    /**
     * Remove the local mapping for the list of DBs 
     */
    public void cleanMapping(int[] a_DbIds){
        // Removes the local mapping only for the given ids; the overload without arguments covers
        // all declared databases.
        mRemoteSyncManager.removeMapping(a_DbIds);
    }
    
    /**
     * Remove persistent information
     */
    public void cleanPersistentInfos(){
        mRemoteSyncManager.cleanPersistentInfos();
    }
    
    /**
     * Remove the local mapping for all the declared databases
     */
    public void cleanMapping(){
        mRemoteSyncManager.removeMapping(mConnectorFactory.getDeclaredDbIds());
    }

    /**
     * Remove local mapping and sync information, optionally reset the server urls
     */
    private void resetSyncInfos(boolean a_ResetUrl){
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "resetSyncInfos");
        
        // Flags are reset first, then the clean runs on its own thread through the receiver, so
        // the url reset below may finish before it.
        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);
        PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);
        
        cleanService(mContext);
        
        if (a_ResetUrl){
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "resetSyncInfos + resetUrl");
            // The account urls are reset to the resource value, or the stored preference, as
            // chosen by getServerUrl and getServerUrlWifi.
            TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
            
            oSyncAccount.SyncServerUrl = SyncManager.getServerUrl(mContext);
            oSyncAccount.SyncServerUrlWifi = SyncManager.getServerUrlWifi(mContext);
            oSyncAccount.save(mContext);
        }
    }

    private String getTextSyncNotification(String strResourcePrefix, int a_nDbId) {
        StringBuilder strTitle = new StringBuilder(200);
        // Example: for a sending prefix and the contact id the title is the prefix, a space and
        // the contact label; for any other database it is the prefix alone.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getTextSyncNotification a_nDbId "+a_nDbId);
        if (a_nDbId == getContactDBId()) {
            strTitle.append(mContext.getText(R.string.service_sync_contact));
        }

        if (!TextUtils.isEmpty(strResourcePrefix)) {
        	if (!TextUtils.isEmpty(strTitle)){
        		strTitle.insert(0, strResourcePrefix + " ");
        	}else{
        		strTitle.append(strResourcePrefix);
        	}
        }
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getTextSyncNotification strTitle "+strTitle);
        
        return strTitle.toString();
    }
    
    
    /**
     * Indicates if the synchronisation is on going or not.
     * @return true if synchronisation is on going, false in the other case.
     */
    public boolean isSyncing() {
        // A sync being stopped already counts as not syncing, so callers stop seeing it as running
        // as soon as a stop is requested.
        return (mSyncStarted && !mSyncStopping);
    }
    
    /**
     * Indicates if the synchronisation is on going or not.
     * @return true if synchronisation is on going, false in the other case.
     */
    public static boolean isSyncing(Context aContext) {
        // Reads the account's syncing flag, which create resets to false.
        return TVoxSyncAccount.isSyncing(aContext);
    }
    
    @Override
    public void networkSwitch() {
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "networkSwitch");
         // A network switch is handled like a new connection, applying the Wi-Fi, media and
         // roaming rules again.
         networkConnected();    
    }
    
    @Override
    public void networkDisConnected() {
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "networkDisConnected");
        // Marks the sync suspended before the stop broadcast, so the next networkConnected can
        // resume it.
        if (isSyncing()){
            mSyncSuspended = true;
            stopSync(mContext, true);
        }
    }

    @Override
    public void networkConnected() {
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "networkConnected");

        // Stops a running sync when the new network is not allowed: Wi-Fi without permission, a
        // network other than Wi-Fi while the last sync had media databases, or roaming without
        // permission. A sync suspended earlier is resumed only if none of these applied, and the
        // suspended flag is cleared either way.
        boolean bWifi = false;
        boolean bRoaming = false;
        if (PhoneStateManager.isWifiNetWork(mContext)){
            if (!syncOverWifi()){
                if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "networkConnected WIFI network stop the sync");
                stopSync(mContext, true);
                bWifi = true;
            }
        } else{
            // mOngoingSyncParam stays set after a sync ends, so this test also runs with nothing
            // syncing; the stop broadcast is then ignored by the receiver, but bWifi still blocks
            // a resume.
            if (mOngoingSyncParam!=null){
                if (hasMediaDb(mOngoingSyncParam.DbIds)){
                    if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "networkConnected no WIFI network whereas media db selected stop the sync");
                    stopSync(mContext, true);
                    bWifi = true;
                }
            }
        }
            
        // Roaming is taken from the phone state share object, so this check is skipped until
        // onStart has set it.
        if (!syncWhileRoaming() && mPhoneStateShareObject!=null && mPhoneStateShareObject.getRoaming()){
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "networkConnected Roaming network stop the sync");
            stopSync(mContext, true);
            bRoaming = true;
        }
        
        if (mSyncSuspended){
            if (!bWifi && !bRoaming){
                resumeLastSync();
            }
            mSyncSuspended = false;
        }

    }
    
    @Override
    public void batteryLevelBad() {
        // The battery flag, not mSyncSuspended, records this stop, so only batteryLevelGood
        // resumes it.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "batteryLevelBad");
    	
        if (isSyncing()) {
            if (mSyncCaresBatteryLevel){
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "batteryLevelBad stopping current sync");
                mSyncSuspendedBattery = true;
                stopSync(false);
            } else{
                if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "batteryLevelBad no setting stop sync when battery is low");
            }
        }  else{
                if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "batteryLevelBad no current sync");
            }
        }

    @Override
    public void batteryLevelGood() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "batteryLevelGood");
        // Resumes only a sync this component stopped for battery, when nothing is running and
        // battery care is still on; the flag is cleared after the resume broadcast.
        if (mSyncSuspendedBattery && !isSyncing() && mSyncCaresBatteryLevel){
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "batteryLevelGood resume the last sync");
            resumeLastSync();
            mSyncSuspendedBattery = false;
        } else{
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "batteryLevelGood no current sync or not previously suspended");
        }
        
    }

    @Override
    public List getDatabaseComponents() {
        // The sync provider is the only database component this service contributes to the
        // container.
        ArrayList components = new ArrayList(1);
        components.add(new SyncProvider());
        return components;
    }

    /**
     * Build the HTTP headers sent with the sync request
     */
    protected void setHttpHeader(TSyncParam a_SyncParam) {
        // Example: a scheduled sync of databases {2, 4096} where only 4096 has never synced gives
        // x-vox-syncmode scheduled, x-vox-db-names contact,photo and x-vox-first-sync photo;
        // addSpecificHttpHeader then lets a subclass add more.
        if (mHttpHeaders == null) {
            mHttpHeaders = new HashMap();
        } else {
            mHttpHeaders.clear();
        }
        String strSyncMode = SYNC_MODE_MANUAL;
        switch (a_SyncParam.SyncType) {
            case SYNC_TYPE_SCHEDULED:
                strSyncMode = SYNC_MODE_SCHEDULED;
                break;
            case SYNC_TYPE_CLIENT_ALERT:
                strSyncMode = SYNC_MODE_CLIENT_ALERT;
                break;
            case SYNC_TYPE_SERVER_ALERT:
                strSyncMode = SYNC_MODE_SERVER_ALERT;
                break;
            default:
                break;
        }
        mHttpHeaders.put("x-vox-syncmode", strSyncMode);
        mHttpHeaders.put("x-vox-db-names", getDatabasesAsString(a_SyncParam.DbIds));
        String strFirstSyncDbs = getFirstSyncDatabasesAsString(a_SyncParam.DbIds);
        if (strFirstSyncDbs != null) {
            mHttpHeaders.put("x-vox-first-sync", strFirstSyncDbs);
        }
        addSpecificHttpHeader(a_SyncParam);
    }

    /**
     * Get the comma separated names of the given databases
     */
    public String getDatabasesAsString(int[] a_DBId) {
        // Null for a null or empty array; unknown ids appear as undefined, and ids 4 and 4096 both
        // appear as photo.
        String strRet = null;
        if (a_DBId != null && a_DBId.length != 0) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < a_DBId.length; i++) {
                buffer.append(getDatabaseName(a_DBId[i]));
                if (i < a_DBId.length - 1) {
                    buffer.append(",");
                }
            }
            if (buffer.length() > 0) {
                strRet = buffer.toString();
            }
        }
        return strRet;
    }

    /**
     * Get the comma separated names of the given databases doing their first sync
     */
    public String getFirstSyncDatabasesAsString(int[] a_DBId) {
        // The comma goes before each name after the first, because databases that are skipped here
        // would otherwise leave a trailing comma; null when none is in its first sync.
        String strRet = null;
        if (a_DBId != null && a_DBId.length != 0) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < a_DBId.length; i++) {
                if (mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_DBId[i])) {
                    if (buffer.length() > 0) {
                        buffer.append(",");
                    }
                    buffer.append(getDatabaseName(a_DBId[i]));
                }
            }
            if (buffer.length() > 0) {
                strRet = buffer.toString();
            }
        }
        return strRet;
    }

    /**
     * Returns the live map that setHttpHeader rewrites before each launch.
     */
    public Map getHeaders() {
        return mHttpHeaders;
    }
    
    /**
     * Exposes this manager to other service components through the share object map; every method
     * delegates to the outer instance or reads its fields.
     */
    public class SyncShareObject extends ShareObject implements SyncState {
        /** 
         * @param a_strName Name of the shared object
         * @param a_object Object provided by the service
         */
        public SyncShareObject(String a_strName, Object a_object){
            super(a_strName, a_object);
        }
        
        /**
         * Check if the synchronisation can run
         * @param a_bRoaming true if user allows launching sync while roaming
         * @param a_bAutoSync true if synchronization is inited by the system
         * @return 0 if the synchronisation can run, other values for other cases
         */
        @Override
        public int getCanLaunchSync(boolean a_bRoaming, boolean a_bAutoSync){
            return SyncManager.this.canLaunchSync(a_bRoaming, a_bAutoSync);
        }
        
       /**
        * Get the nb of modified elements
        * @return the nb of modified elements
        */
       @Override
       public int getModificationNumber(){
           return SyncManager.this.getModificationNb();
       }
       
       /**
        * Check if the synchronisation is running
        * @return true if the synchronisation is running, else false.
        */
       @Override
       public boolean getSyncing(){
           return SyncManager.this.isSyncing();
       }
       
       /**Convert a String to the DbId 
        */
       @Override
       public int getDBIdEx(String a_DbName){
    	   return  SyncManager.this.getDBId(a_DbName);
       }
        
       /**Convert a DbId to String 
        */  
       @Override
       public String getDBNameEx(int  a_DbId){
    	   return SyncManager.this.getDBName(a_DbId);
       }
        
       /**
        * get the sync server url
        */
       @Override
       public String getSyncServerUrlEx(){
           return SyncManager.this.getSyncServerUrl();
       }
       /**
        * get the sync server url in wifi
        */
       @Override
       public String getSyncServerUrlWifiEx(){
           return SyncManager.this.getSyncServerUrlWifi();
       }

       /** get the api occ url
        */
       public String getSyncOccUrlEx(){
           return SyncManager.this.getSyncOccUrl();
       }
       /** get the api occ for wifi
        */
       public String getSyncOccWifiUrlEx(){
           return SyncManager.this.getSyncOccWifiUrl();
       }

        
       /**
        *Hide the notification 
        */
       @Override
       public void hideUINotification(){
    	   SyncManager.this.hideNotification();
       }
       
       /**
        * Show the notification
        * @param msg text to be displayed
        */
       @Override
       public void showUINotification(String msg, Intent intent){
    	   SyncManager.this.showSimpleNotification(msg, intent);
       }

       public void showUINotification(String msg, Intent intent, int id){
    	   SyncManager.this.showSimpleNotification(msg, intent, id);
       }
       
       /**
        * Check the Account
        */
       @Override
       public boolean checkAccountSettings(){
           return SyncManager.this.checkAccount();
       }
       
       /**
        * clean all the mapping in the list
        * @param a_DbIds list of the DB to clean
        */
       @Override
       public void cleanMappingForDbs(int[] a_DbIds){
           SyncManager.this.cleanMapping(a_DbIds);
       }
       
       /**
        * is is native sync adapter
        */
       @Override
       public boolean isNatifSyncAdapter(){
           return mUseNatifSyncAdapter;
       }
       
       /**
        * Get the wifi authentication token
        */
       @Override
       public String getWifiTokenValue(){
           // Null when the launcher is missing; otherwise whatever auth token the launcher's sync
           // infos hold.
           String strRet = null;
           if (mRemoteSyncManager != null) {
               strRet = mRemoteSyncManager.getSyncInfos().getAuthToken();
           } else {
               Log.e("PHONEBACKUP",
                        TAG + "getClientID mRemoteSyncManager NULL");
           }
           return strRet;
       }
       
       @Override
       public void setWifiTokenValue(String a_TokenValue){
            if (mRemoteSyncManager != null) {
                mRemoteSyncManager.getSyncInfos().setAuthToken(a_TokenValue);
            } else {
                Log.e("PHONEBACKUP",
                         TAG + "setWifiTokenValue mRemoteSyncManager NULL");
            }
       }
       
      /**
        * Get Client ID
        */
       @Override
       public String getClientID(){
           // Null on an IOException from the device id lookup or when the launcher is missing.
           String strRet = null;
           if (mRemoteSyncManager != null) {
            try {
                strRet = mRemoteSyncManager.getSyncInfos().getDeviceId();
            } catch (IOException e) {
                Log.e("PHONEBACKUP", TAG + "getClientID IOException"+e.getMessage());
                e.printStackTrace();
            }
           } else {
               Log.e("PHONEBACKUP", TAG + "getClientID mRemoteSyncManager NULL");
           }
           return strRet;
       }
       
       /**
        * Check if the user allows Wifi
        */        
        @Override
        public boolean syncOverWifiEx() {
            return SyncManager.this.syncOverWifi();
        }
        
        /**
        * Check if the user allows Roaming
        */
        @Override
        public boolean syncWhileRoamingEx() {
            return SyncManager.this.syncWhileRoaming();
        }
        /**
         * getProductName
         */
        @Override
        public String getProductName() {
        	return SyncManager.this.mProductLine;
        }
        @Override
        public String getProductLanguage(){
        	return  SyncManager.this.mProductLanguage;
        }
    }

    /**
     * Methods of SyncShareObject outside this interface, such as getSyncOccUrlEx,
     * getSyncOccWifiUrlEx and the three-argument showUINotification, are only reachable through
     * the class itself.
     */
    public interface SyncState {
        boolean checkAccountSettings();

        void cleanMappingForDbs(int[] a_DbIds);

        int getCanLaunchSync(boolean a_bRoaming, boolean a_bAutoSync);

        String getClientID();

        int getDBIdEx(String a_DbName);

        String getDBNameEx(int a_DbId);

        int getModificationNumber();

        String getProductLanguage();

        String getProductName();

        String getSyncServerUrlEx();

        String getSyncServerUrlWifiEx();

        boolean getSyncing();

        String getWifiTokenValue();

        void hideUINotification();

        boolean isNatifSyncAdapter();

        void setWifiTokenValue(String a_TokenValue);

        void showUINotification(String msg, Intent intent);

        boolean syncOverWifiEx();

        boolean syncWhileRoamingEx();
    }

    /**
     * Get a text description of a data base.
     * @param a_DbId Data base id
     */
    private String getDatabaseName(int a_DbId) {
        // Names used in the x-vox headers; 4 and 4096 share photo, and 16, 16384 and 32768 share
        // list.
        String strRet;
        switch (a_DbId){
            case 2:
                strRet = "contact";
                break;
                
            case 4:
                strRet = "photo";
                break;
                
            case 8:
                strRet = "folder";
                break;
                
            case 16:
            case 16384:
            case 32768:
                strRet = "list";
                break;
                
            case 32:
                strRet = "socialnetwork";
                break;
                
            case 64:
                strRet = "sms";
                break;
                
            case 128:
                strRet = "apps";
                break;
                
            case 4096:
                strRet = "photo";
                break;
    
            case 8192:
                strRet = "video";
                break;
                
            default:
                strRet = "undefined";
                break;
        }
        return strRet;
    }
    
    protected int getContactDBId(){
       // Returns 2; the same id appears as a literal in isLastContactSyncOk, getConnectorParams,
       // getDatabaseName and the fallback of the chained sync, which an override of this method
       // does not reach.
       return 2; 
    }

    protected String getContactDBName(){
        return getDBName(2); 
    }
    protected String getDBName(int a_DbId) {
		// Database names and ids come from the connector factory set in create, so these two fail
		// before create has run.
		return  mConnectorFactory.getDatabaseName(a_DbId);
	}

    protected int getDBId(String a_DbName) {
    	return  mConnectorFactory.getDatabaseId(a_DbName);
	}
       
    protected String getSyncServerUrl() {
        return getServerUrl(mContext);
    }        
    
    public static String getServerUrl(Context a_Context) {
        // Precedence: a non-empty resource string, else the syncserverurl preference, defaulting
        // to the configured static url.
        String strRet = a_Context.getResources().getString(R.string.sync_server_url);
        if (TextUtils.isEmpty(strRet)){
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "getServerUrl - set from AppConfig");
            strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);
        }
        
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getServerUrl - strRet " + strRet);

        return strRet;
    } 

    
    protected String getSyncServerUrlWifi() {
        return getServerUrlWifi(mContext);
    }        
    
    public static String getServerUrlWifi(Context a_Context) {
        // Three levels: resource, then the Wi-Fi preference, then the mobile url preference; with
        // no Wi-Fi url anywhere, Wi-Fi syncs use the mobile url.
        String strRet = a_Context.getResources().getString(R.string.sync_server_url_wifi);
        if (TextUtils.isEmpty(strRet)){
            strRet  = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurlwifi", SYNC_SERVER_WIFI_URL);
            if(TextUtils.isEmpty(strRet) ) { // Default value for WifiUrl is the same as Url if not provided
            	strRet  = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncserverurl", SYNC_SERVER_URL);            	
            }
        }
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getServerUrlWifi - strRet " + strRet);
        return strRet;
    }
    
    protected String getSyncOccUrl()
    {
        return getOccUrl(mContext);
    }        
    
    public static String getOccUrl(Context a_Context)
    {
        // Same precedence as getServerUrl, using the OCC resource and the syncoccurl preference.
        String strRet = a_Context.getResources().getString(R.string.sync_occ_url);
        if (TextUtils.isEmpty(strRet))
        {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "getOccUrl - set from AppConfig");
            strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncoccurl", SYNC_OCC_URL);
        }

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getOccrUrl - strRet " + strRet);
        return strRet;
    }

    protected String getSyncOccWifiUrl()
    {
        return getOccWifiUrl(mContext);
    }        
    
    public static String getOccWifiUrl(Context a_Context)
    {
        // Falls back like getServerUrlWifi: the Wi-Fi OCC preference, then the mobile OCC url.
        String strRet = a_Context.getResources().getString(R.string.sync_occ_wifi_url);

        if (TextUtils.isEmpty(strRet))
        {
            strRet = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncoccwifiurl", SYNC_OCC_WIFI_URL);
            if(TextUtils.isEmpty(strRet) ) { // Default value for WifiUrl is the same as Url if not found
                strRet  = PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "syncoccurl", SYNC_OCC_URL);            	
            }
        }

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getServerUrlWifi - strRet " + strRet);
        return strRet;
    }
    
    /**
     * check if sync over wifi in authorized 
     * @return boolean
     */
    protected boolean syncOverWifi() {
        return syncOverWifi(mContext);
    }
    /**
     * check if sync over wifi in authorized 
     * @return boolean
     */
    public static boolean syncOverWifi(Context a_Context) {
        // An existing account's flag wins; the preference and then the static value are used only
        // when account 0 does not exist, and checkAccount keeps the account flag equal to the
        // configured one.
        boolean bRet = SYNC_OVER_WIFI;
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
        if (oSyncAccount != null){
            bRet = oSyncAccount.SyncWhileWifi;
        } else{
            bRet = PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "syncoverwifi", bRet);
        }
        return bRet;
    }
    
    /**
     * Override this method if you want that synchronisation automatically
     * starts on contact database modification (Add, Modify).
     * @return true if synchronisation automatically starts when a contact is
     * added or modified, else false. 
     */
    protected boolean isSynclaunchedOnContactModification() {
            // Subclasses return true to make ACTION_CONTACT_MODIFIED start a contact sync.
            return false;
        }

        /*******************************************************************************************
         * Check if it is the first use
         * @return true if the first launch is not done or the terms are not validated
         ******************************************************************************************/
    protected boolean isFirstUse() {
    	// True while firstLaunch is unset or true, and also when the terms are not validated;
    	// false when there is no context.
    	boolean firstuse = false;
    	if (mContext != null) {
            firstuse = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);

	 		if (!firstuse){
	    	 	 boolean bTermAndCondition = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "termsValidation", false);    	 	 
	    	 	 if (bTermAndCondition == false)	    		 
	    	 	 	firstuse = true;	    	 	 
	 		}
    	}
 		
        return firstuse;
    }
    
    
    /**
     * Add specific HTTP headers 
     */
    protected void addSpecificHttpHeader(TSyncParam syncParam) {     
    }

    public static void enableSyncable(Context a_Context, boolean a_Syncable) {
        // Auto sync is turned on only when the synconceperday preference is 0, which is also its
        // default.
        int frequency = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_UI_NAME, "synconceperday", 0);
        enableAutoSync(a_Context, frequency == 0, a_Syncable);
    }

    public static void enableAutoSync(Context a_Context, boolean a_AutoSync, boolean a_Syncable) {
        if (a_Context != null) {
            // A null context sends nothing; otherwise the receiver applies the flags on a new
            // thread.
            a_Context.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC)
                    .putExtra(PARAM_AUTOSYNC, a_AutoSync).putExtra(PARAM_SYNCABLE, a_Syncable));
        }
    }
    
    /**
     * Holds the arguments of one engine event; mFinished tells event() that this instance has run
     * and may be refilled.
     */
    private class ManageEventThread implements Runnable{
        int         mnSyncState;
        int         mnDbId;
        String      msParam;
        long        mlParam1;
        long        mlParam2;
        long        mlParam3;
        long        mlParam4;
        boolean     mFinished;
        
        @Override
        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
            
            // Set after eventThread returns, so an instance is never refilled while its current
            // values are still waiting to run.
            mFinished = true;
        }
    }
    
    /**
     * This class contains all the parameters for a sync request
     * @see SyncManager#getSyncParam(Intent)
     */
    public class TSyncParam{
        public int SyncCmd;
        public long Cookie;
        public int[] DbIds;
        public int[] SyncModes;
        public int Count;
        public boolean Resume;
        public boolean SuspendAllowed;
        public boolean Roaming;
        public boolean StopIfNoChange;
        public long[] PhotoIds;
        public long[] VideoIds;
        public String FolderName;
        public String FolderGuid;
        public String ItemName;
        public String ItemLuid;
        public String[] PhotoGuids;
        public String[] VideoGuids;
        public boolean ExcludePhotos;
        public boolean ExcludeVideos;
        public int StartPos;
        public int Width;
        public int Height;
        public int Page;
        public int NbItemPerPage;
        public int MediaType;
        public int SyncType;
        public boolean RetrySync;
        public boolean RetryAllowed;
        public boolean Detach;
        public boolean RestartSyncAtEnd;
        public boolean DeleteOnExport;
        
        /**
         * Default Constructor
         * @param a_Intent Intent from which all the parameters come from
         */
        public TSyncParam(Intent a_Intent){
            // Reads each field from extras with defaults: command SYNC_CMD_CONTACT, media type -1,
            // type manual, suspend and retry allowed true, others false, 0 or null. DeleteOnExport
            // always starts false and only getConnectorParams sets it.
            SyncCmd         = a_Intent.getIntExtra(SYNC_CMD, SYNC_CMD_CONTACT);
            Cookie          = a_Intent.getLongExtra(SYNC_COOKIES, 0);
            DbIds           = a_Intent.getIntArrayExtra(SYNC_SERVICE_DATABASES);
            SyncModes       = a_Intent.getIntArrayExtra(SYNC_SERVICE_MODES);
            Count           = a_Intent.getIntExtra(SYNC_SERVICE_COUNT, 0);
            Resume          = a_Intent.getBooleanExtra(SYNC_SERVICE_RESUME, false);
            SuspendAllowed  = a_Intent.getBooleanExtra(SYNC_SERVICE_SUSPEND_ALLOWED, true);
            Roaming         = a_Intent.getBooleanExtra(SYNC_SERVICE_ROAMING, false);
            StopIfNoChange  = a_Intent.getBooleanExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
            PhotoIds        = a_Intent.getLongArrayExtra(PHOTO_IDS);
            VideoIds        = a_Intent.getLongArrayExtra(VIDEO_IDS);
            FolderName      = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_NAME);
            FolderGuid      = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_GUID);
            ItemName        = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_NAME);
            ItemLuid        = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_LUID);
            PhotoGuids      = a_Intent.getStringArrayExtra(PHOTO_GUIDS);
            VideoGuids      = a_Intent.getStringArrayExtra(VIDEO_GUIDS);
            ExcludePhotos   = a_Intent.getBooleanExtra(EXCLUDE_PHOTOS, false);
            ExcludeVideos   = a_Intent.getBooleanExtra(EXCLUDE_VIDEOS, false);
            StartPos        = a_Intent.getIntExtra(SYNC_SERVICE_START_POS, 0);
            Width           = a_Intent.getIntExtra(SYNC_SERVICE_WIDTH, 0);
            Height          = a_Intent.getIntExtra(SYNC_SERVICE_HEIGHT, 0);
            Page            = a_Intent.getIntExtra(SYNC_SERVICE_PAGE, 0);
            NbItemPerPage   = a_Intent.getIntExtra(SYNC_SERVICE_NB_ITEM_PER_PAGE, 0);
            MediaType       = a_Intent.getIntExtra(SYNC_SERVICE_MEDIA_TYPE, -1);
            // SYNC_SERVICE_SYNC_TYPE and SYNC_TYPE are the same key, synctype, so a type put under
            // SYNC_TYPE by senders lands here.
            SyncType        = a_Intent.getIntExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_MANUAL);
            RetrySync       = a_Intent.getBooleanExtra(SYNC_SERVICE_RETRY_SYNC, false);
            RetryAllowed    = a_Intent.getBooleanExtra(SYNC_SERVICE_RETRY_ALLOWED, true);
            Detach          = a_Intent.getBooleanExtra(SYNC_SERVICE_DETACH, false);
            RestartSyncAtEnd= a_Intent.getBooleanExtra(SYNC_SERVICE_RESTART_SYNC_AT_END, false);
            DeleteOnExport = false;
            
        }
    }

    /**
     * Get the sync parameter set in the intent
     * @param a_Intent intent containing the sync parameters
     * @return the intent parameters in a TSyncParam
     */
    public TSyncParam getSyncParam(Intent a_Intent){
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getSyncParam");

        // A resume request without databases is completed from the stored suspend infos before
        // parsing, so the resulting param carries the suspended databases and modes.
        boolean bResume = a_Intent.getBooleanExtra(SYNC_SERVICE_RESUME, false);
        if (bResume && a_Intent.getIntArrayExtra(SYNC_SERVICE_DATABASES)==null){
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getSyncParam: resume is enabled");
        	setResumeDbAndSyncMode(a_Intent);
        }
        return new TSyncParam(a_Intent);    
    }
    
    protected void setResumeDbAndSyncMode(Intent a_Intent){
        // Each stored byte array holds a database id followed by its sync mode, read as two
        // big-endian ints by DataInputStream.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setResumeDbAndSyncMode");
        
        ArrayList<Integer>  listDbIds = new ArrayList<Integer>();
        ArrayList<Integer>  listSyncModes = new ArrayList<Integer>();

        BSuspendInfos suspendInfos = new BSuspendInfos(mContext);
        suspendInfos.load();
        if (suspendInfos.alreadyExist()){
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setResumeDbAndSyncMode: resume infos exist");

            Vector data = suspendInfos.getByteArrays();
            if (data != null){
    
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                        "setResumeDbAndSyncMode: reading resume info, number of db="
                        + data.size());
    
                byte[] byteArray;
                DataInputStream dataInput;
              
                    // Iterate on the suspended databases
                for (Enumeration suspendedDatabasesEnum = data.elements(); suspendedDatabasesEnum
                        .hasMoreElements();){
                    byteArray = (byte[])suspendedDatabasesEnum.nextElement();
                    dataInput = new DataInputStream(new ByteArrayInputStream(byteArray));
                    try{
                        // A failed read leaves the two lists unequal, or shorter, and then the
                        // intent is not changed at all.
                        listDbIds.add(new Integer(dataInput.readInt()));
                        listSyncModes.add(new Integer(dataInput.readInt()));
    
                    } catch (IOException e){
                        Log.e("PHONEBACKUP", TAG +
                                "setResumeDbAndSyncMode: IOException while reading suspended info",
                                e);
                    } finally{
                        try{
                            dataInput.close();
                        } catch (IOException e){
                            Log.e("PHONEBACKUP",TAG +
                                    "setResumeDbAndSyncMode: IOException while closing suspended info",e);
                        }
                    }
                }
            
                // The intent is only changed when at least one entry was read fully and every
                // entry gave both values.
                if ((listDbIds.size() > 0) && (listDbIds.size() == listSyncModes.size())){
                    int[] dbIds = new int[listDbIds.size()];
                    int[] syncModes = new int[dbIds.length];
                                
                    for (int i = 0; i < dbIds.length; i++){
                        dbIds[i] = listDbIds.get(i);
                        syncModes[i] = listSyncModes.get(i);
                    }
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG
                            + "setResumeDbAndSyncMode: # of db to resume = " + dbIds.length);
    
                    if (dbIds.length>0){
                        a_Intent.putExtra(SYNC_SERVICE_DATABASES, dbIds);
                        a_Intent.putExtra(SYNC_SERVICE_MODES, syncModes);
                    }
                }
            } else
                Log.w("PHONEBACKUP", TAG +
                        "setResumeDbAndSyncMode: no resume data");
    
        } else
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                        "setResumeDbAndSyncMode: no resume info");

    }
    
    protected void setNewVersionAvailable(){
        setNewVersionAvailable(1);
    }
    
    protected void setNewVersionAvailable(int a_NewVersionType){
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "setNewVersionAvailable - new version type: " + a_NewVersionType);

        // Shows the notification, stores the type under newversion and records the current
        // versionName as oldversionnumber; a failed package lookup is only logged.
        showNewVersionNotification(a_NewVersionType);
        
        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "newversion", a_NewVersionType);
                
        try{
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            PreferenceManagerSql.setString(mContext, PreferencesManager.PREFS_NAME, "oldversionnumber", packageInfo.versionName);
        } catch(Exception ex){
            Log.e("PHONEBACKUP_SRV", TAG + "new available version", ex);
        }
        
    }

    protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParam){
        // Hook called once in create; a subclass can return another factory, which then supplies
        // database names, ids and XML parameters.
        return new BConnectorFactory(a_ConfigParam);
    }

    protected Object[] getConnectorParams(TSyncParam a_SyncParam){

        // One entry per database, in DbIds order. It can rewrite SyncModes and DeleteOnExport on
        // the param it is given, and it reads SyncModes[i] for each database, so that array must
        // be at least as long as DbIds.
        Object[] netConnectorParameters = new Object[a_SyncParam.DbIds.length];
        long size = 0;
        String[] filesGuids = null;
        boolean excludeFiles = false;
        
        for (int i = 0; i < a_SyncParam.DbIds.length; i++){
            boolean firstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync( a_SyncParam.DbIds[i] );
            TFileId[] filesIds = null;
            int mediaType = -1;
                
            switch (a_SyncParam.DbIds[i]){
                case 2:
                    // Contact sync with delete-on-export: any mode that is not an import is
                    // replaced by 203 and the flag set on the param, then the case falls through
                    // to the shared connector creation.
                    if (mDeleteOnExport
                            && ! PARSERENUM.SyncMode.isImportMode(a_SyncParam.SyncModes[i])){
                        a_SyncParam.SyncModes[i] = 203;
                        a_SyncParam.DeleteOnExport = true;
                    }
                    //no break
                case 2048:                    
                    netConnectorParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i]
                                                                                              , mContext
                                                                                              , null
                                                                                              , a_SyncParam.DeleteOnExport
                                                                                              , mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
                    break;

                case 8:
                    netConnectorParameters[i] = new TFolderParameters(mContext
                                                                        , a_SyncParam.MediaType
                                                                        , mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
                    break;

                case 16:
                case 16384:
                case 32768:
                    // Mode 2003 uses a plain file param. Other modes build a get request from the
                    // paging, item and thumbnail fields, and mode 205 adds fixed database
                    // parameters, with no body for media type 1.
                    if (a_SyncParam.SyncModes[i]==2003){
                    	netConnectorParameters[i] = new TFileParams(mContext, null, null, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
                    } else{
                        TGetParameters param = new TGetParameters();
                        param.Extensions = TFileParams.getExtensions(a_SyncParam.MediaType); 
                        
                        param.FolderGuid = a_SyncParam.FolderGuid;
                        param.ItemLuid    = a_SyncParam.ItemLuid;
                        param.Start      = a_SyncParam.StartPos;
                        param.Number     = a_SyncParam.Count;
                        param.Width      = a_SyncParam.Width;
                        param.Height     = a_SyncParam.Height;
                        param.Context    = mContext;
                        if (a_SyncParam.SyncModes[i]==205){
                            param.DbParameters = "?hierachical=false&mapping=false&server-mapping=false";
                            if (a_SyncParam.MediaType==1){
                                param.NoBody = true;
                            }
                        }
                        
                        // 16384 takes the photo size cap and 32768 the video cap; 16 keeps the
                        // SizeMax default of TGetParameters.
                        if (a_SyncParam.DbIds[i]==16384){
                            param.SizeMax = MAX_PHOTO_SIZE;
                        } else if (a_SyncParam.DbIds[i]==32768){
                            param.SizeMax = MAX_VIDEO_SIZE;
                        }
                        
                        netConnectorParameters[i] = param;
                        
                    }
                    break;

                case 4:
                case 4096:
                case 8192:
                    
                    //set ids list
                    if (a_SyncParam.DbIds[i]==4){
                        mediaType = a_SyncParam.MediaType;
                        filesIds = getFileIds(a_SyncParam.PhotoIds
                                                     , a_SyncParam.VideoIds);
                    } else if (a_SyncParam.DbIds[i]==4096){    
                        mediaType = 4;
                        filesIds = getFileIds(a_SyncParam.PhotoIds
                                                     , null);                    
                        filesGuids = a_SyncParam.PhotoGuids;
                        excludeFiles = a_SyncParam.ExcludePhotos;
                        size = MAX_PHOTO_SIZE;
                    } else if (a_SyncParam.DbIds[i]==8192){    
                        mediaType = 2;
                        filesIds = getFileIds(null
                                                     , a_SyncParam.VideoIds);                            
                        filesGuids = a_SyncParam.VideoGuids;
                        excludeFiles = a_SyncParam.ExcludeVideos;
                        size = MAX_VIDEO_SIZE;
                    }                    

                    // Export builds an upload param from ids, import a download param from guids,
                    // and 2001 a folder param; any other mode leaves the entry null.
                    if (PARSERENUM.SyncMode.isExportMode(a_SyncParam.SyncModes[i])){
                        netConnectorParameters[i] = new TFileParams(mContext
                                                                       , mediaType
                                                                       , filesIds
                                                                       , mFilesUploaderEvent
                                                                       , mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
                    } else if (PARSERENUM.SyncMode.isImportMode(a_SyncParam.SyncModes[i])){
                        netConnectorParameters[i] = new TFileParams(mContext, mediaType, filesGuids
                                        , excludeFiles, mMediaStoreDirectory, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]),size);
                    } else if (a_SyncParam.SyncModes[i] == 2001){
                        netConnectorParameters[i] = new TFileParams(mContext, a_SyncParam.FolderGuid, a_SyncParam.FolderName, mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));                                    
                    }
                    
                    break;
                case 65536:
                    if (a_SyncParam.SyncModes[i]==2003){
                        TConversationConnectorParameters param = new TConversationConnectorParameters();
                        param.context = mContext;
                        netConnectorParameters[i] = param;
                    } else{
                        TConversationConnectorParameters param = new TConversationConnectorParameters();
                        param.context = mContext;
                        param.page = a_SyncParam.Page;
                        param.nbItemPerPage = a_SyncParam.NbItemPerPage;
                        // Only the folder name favorites turns on the favourite filter for
                        // conversations.
                        param.filterFavorite = "favorites".equals(a_SyncParam.FolderName);
                        
                        netConnectorParameters[i] = param;                        
                    }
                    break;
                case 131072:{
                    if (a_SyncParam.SyncModes[i]==2003){
                        TSmsCacheConnectorParameters param = new TSmsCacheConnectorParameters();
                        param.context = mContext;
                        netConnectorParameters[i] = param;
                    } else{
                        TSmsCacheConnectorParameters param = new TSmsCacheConnectorParameters();
                        param.context = mContext;
                        param.page = a_SyncParam.Page;
                        param.nbItemPerPage = a_SyncParam.NbItemPerPage;
                        // For 131072 the folder name field carries the conversation ids filter.
                        param.filterConversationIds = a_SyncParam.FolderName;
                        netConnectorParameters[i] = param;                        
                    }
                    break;
                }
                default:    
                    // Any other database gets a generic connector parameter flagged with whether
                    // it syncs for the first time.
                    netConnectorParameters[i] = BConnectorFactory
                        .newConnectorParameter(a_SyncParam.DbIds[i]
                                                   , mContext
                                                   , null
                                                   , firstSync
                                                   , mConnectorFactory.getXmlParameters(a_SyncParam.DbIds[i]));
                    break;
            }
        }
        return netConnectorParameters;
    }

    /**
     * Get file Ids from photoIds & videoIds
     * @param a_PhotoIds
     * @param a_VideoIds
     * @return : file Ids
     */
    private TFileId[] getFileIds(long[] a_PhotoIds, long[] a_VideoIds){
        // Photo ids come first with type 4, then video ids with type 2. Example: photos {10, 11}
        // and videos {20} give (10,4), (11,4), (20,2). When both are null the result is null and
        // the uploader is not started.
        TFileId[] filesIds = null;
        
        if ((a_PhotoIds != null) || (a_VideoIds != null)){
            if (a_PhotoIds == null) {
                mFilesUploaderEvent.start(null, a_VideoIds);
                filesIds = new TFileId[a_VideoIds.length];
                for (int i = 0; i < filesIds.length; i++){
                    filesIds[i] = new TFileId(a_VideoIds[i], 2);
                }
                
            } else if (a_VideoIds == null) {
                mFilesUploaderEvent.start(a_PhotoIds, null);
                filesIds = new TFileId[a_PhotoIds.length];
                for (int i = 0; i < filesIds.length; i++){
                    filesIds[i] = new TFileId(a_PhotoIds[i], 4);
                }

            } else {
                mFilesUploaderEvent.start(a_PhotoIds, a_VideoIds);
                filesIds = new TFileId[a_VideoIds.length + a_PhotoIds.length];
                for (int i = 0; i < filesIds.length; i++){
                    if (i < a_PhotoIds.length){
                        filesIds[i] = new TFileId(a_PhotoIds[i], 4);
                    } else{
                        filesIds[i] = new TFileId(a_VideoIds[i - a_PhotoIds.length], 2);
                    }
                }
            }
        }
        
        return filesIds;
    }
    
    /**
     * Get guids
     * @param a_DbIds
     * @param a_PhotoGuids
     * @param a_VideoGuids
     * @return guids per database
     */
    private String[][] getGuids(int[] a_DbIds, String[] a_PhotoGuids, String[] a_VideoGuids){
        // Databases 4, 16, 65536 and 131072 take the photo guids, or the video guids when the
        // photo guids are null; 4096 and 8192 take their own list; other ids stay null.
        String[][] ids = new String[a_DbIds.length][];
        for (int i = 0; i < a_DbIds.length; i++){
            switch (a_DbIds[i]){
                case 4: 
                case 16:
                case 65536:
                case 131072:
                    ids[i] = a_PhotoGuids;
                    if (ids[i] == null){
                        ids[i] = a_VideoGuids;
                    }
                    break;
                case 4096: 
                    ids[i] = a_PhotoGuids;
                    break;
                case 8192: 
                    ids[i] = a_VideoGuids;
                    break;
                default:
                    break;
            }

        }
        return ids;
    }
    
    
    private boolean hasMediaDb(int[] a_DbIds){
        // True as soon as one id is 4, 4096 or 8192; a null array gives false.
        if (a_DbIds!=null){
            for (int i=0; i<a_DbIds.length; i++){
                switch (a_DbIds[i]){
                    case 4: 
                    case 4096: 
                    case 8192: 
                    {
                        return true;
                    }
                    default:
                        break;
                }
            }
        }
        
        return false;
       
    }
    
    protected void setSyncType(BSyncLauncher a_SyncLauncher, int[] a_SyncModes, int[] a_DbIds){
        // A backup mode (202, 203, 207, 208) wins at once with type 0; a restore-type mode (204,
        // 205, 209, 210) gives type 1, named browsing for databases 16, 16384 or 32768 and restore
        // otherwise; with neither, the type stays sync, 2. Example: modes {205, 202} end as
        // backup, 0. a_DbIds must be at least as long as a_SyncModes.
        String strSyncType = SYNC_TYPE_SYNC;
        int iSyncType = 2;
        
        for (int i=0; i<a_SyncModes.length; i++){
            if (a_SyncModes[i]!=204 && a_SyncModes[i]!=205
                    && a_SyncModes[i]!=209 && a_SyncModes[i]!=210){
                if (a_SyncModes[i]==202 || a_SyncModes[i]==203 
                        || a_SyncModes[i]==207 || a_SyncModes[i]==208){
                    strSyncType = SYNC_TYPE_BACKUP;
                    iSyncType = 0;
                    break;
                }
            } else{
                if (a_DbIds[i]!=16 
                        && a_DbIds[i]!=16384
                        && a_DbIds[i]!=32768){
                    strSyncType = SYNC_TYPE_RETORE;    
                } else{
                    strSyncType = SYNC_TYPE_BROWSING;
                }
                iSyncType = 1;
            }
        }

        a_SyncLauncher.getSyncInfos().setSyncType(strSyncType);
        a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
    }

    /**
     * true if user allows launching sync while roaming
     * @return true if user allows launching sync while roaming
     */
    private boolean syncWhileRoaming() {
        return syncWhileRoaming(mContext);
    }
    
    /**
     * true if user allows launching sync while roaming
     * @return true if user allows launching sync while roaming
     */
    public static boolean syncWhileRoaming(Context a_Context) {
        boolean bRet = false;
        
        // Allowed only if the roaming preference, defaulting to the configured value, is on and
        // the system data roaming setting is 1; a missing setting counts as off.
        bRet = PreferenceManagerSql.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "roaming", SYNC_WHILE_ROAMING);
        if (bRet){
            boolean bRoaming = false;
            long lDataRoaming = 0;
            try{
                lDataRoaming = Settings.Secure.getLong(a_Context.getContentResolver(), Settings.Secure.DATA_ROAMING);
            } catch (Settings.SettingNotFoundException e){
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "syncWhileRoaming", e);
            }
            bRoaming = (lDataRoaming==1L ? true : false);
                    
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "syncWhileRoaming = " + bRoaming);
            bRet = bRoaming;
        } else{
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "syncWhileRoaming = false");
        }
        
        return bRet;
    }
    
    public static boolean syncBackupProduct(Context a_Context) {
        // These static getters answer from the preferences written by create, falling back to the
        // static value; a null context gives a fixed default instead.
        if (a_Context != null) {
            return PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "backpupproduct", BACKUP_PRODUCT);
        } else {
            return false;
        }
    }

    public static boolean syncAuthMsisdn(Context a_Context) {
        if (a_Context != null) {
            return PreferencesManager.getBoolean(a_Context, PreferencesManager.PREFS_NAME, "authmsisdn", AUTH_MSISDN);
        } else {
            return false;
        }
    }
    
    public static String syncPackageDownloadUrl(Context a_Context) {
        if (a_Context != null) {
            return PreferencesManager.getString(a_Context, PreferencesManager.PREFS_NAME, "packagedownloadurl", PACKAGE_DOWNLOAD_URL);
        }   
        else {
            return "";
        }   
    }
    public static long syncMaxPhotoSize(Context a_Context) {
        if (a_Context != null){
            return PreferencesManager.getLong(a_Context, PreferencesManager.PREFS_NAME, "maxphotosize", MAX_PHOTO_SIZE);
        } else {
            return MAX_PHOTO_SIZE;
        }
    }
    public static long syncMaxVideoSize(Context a_Context) {
        if (a_Context != null){
            return PreferencesManager.getLong(a_Context, PreferencesManager.PREFS_NAME, "maxvideosize", MAX_VIDEO_SIZE);
        } else {
            return MAX_VIDEO_SIZE;
        }
    }
    
    /**
     * Enable the account sync 
     * @param a_bAutoSync true if the account is enable for sync
     * @param a_bSyncable true if the account is syncable
     */
    private void enableAutoSync(boolean a_bAutoSync, boolean a_bSyncable){
        if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "enableAutoSync - AutoSync = " + a_bAutoSync  + " - Syncable = " + a_bSyncable);
	    // Applies only to the contacts account 1; with no such account nothing changes.
	    TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
	    if (oSyncAccount!=null) {
		    mAccount = ContactAccountFactory.createEmpty();
		    mAccount.name = oSyncAccount.Username;
		    mAccount.type = oSyncAccount.Label;
		    if (mAccount!=null){
		        mAccount.enableAutoSync(a_bAutoSync);            
		        mAccount.enableSyncable(a_bSyncable);
		    }
	    }
    }

    /**
     * get the user agent
     * @param a_Context context
     * @return user agent
     */
    public String getUserAgent(Object a_Context){
        String strRet = null;
        if ("phonebackup".equals("mydigit") && a_Context!=null){
            strRet = getUserAgentForMyDigit("SyncClient", ((Context)a_Context));
        } else{
            strRet = getUserAgent("SyncClient");
        }
        return strRet; 
    }
    
    /**
     * return the default user agent
     */
    public static String getUserAgent(String a_AppName){
        // Format is BRAND/MODEL/FINGERPRINT/RELEASE/appName, for example ending in /SyncClient
        // when called from getUserAgent.
        StringBuilder sbRet = new StringBuilder(500);
        sbRet.append(Build.BRAND)
            .append('/')
            .append(Build.MODEL)
            .append('/')
            .append(Build.FINGERPRINT)
            .append('/')
            .append(Build.VERSION.RELEASE)
            .append('/')
            .append(a_AppName);
        return sbRet.toString();
        
    }
    
    /**
     * return the user agent for the MyDigit
     */
    public static String getUserAgentForMyDigit(String a_AppName, Context a_Context){
        // Builds the prefix, app name, version, model and release, then the network kind: WIFI, 2G
        // for GPRS or EDGE, 3G for UMTS, else UNKNOWN. A failed package lookup leaves only the
        // prefix; any other exception appends UNKNOWN.
        StringBuilder sbRet = new StringBuilder(320);
        sbRet.append("BYTEL/");

        PackageManager oPackageManager = a_Context.getPackageManager();
        try {
            try {
                PackageInfo oPackageInfo = oPackageManager.getPackageInfo(a_Context.getPackageName(), 0);

                sbRet.append(a_Context.getResources().getString(R.string.app_name))
                    .append('/').append(oPackageInfo.versionName)
                    .append('/').append(Build.MODEL)
                    .append('/').append(Build.VERSION.RELEASE)
                    .append('/');

                // Get network info
                boolean bDone = false;
                ConnectivityManager mgrConn = (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo oNetworkInfo = mgrConn.getActiveNetworkInfo();
                if (oNetworkInfo!=null){
                    // Get network type
                    String strNetwork = oNetworkInfo.getTypeName();
                    if (strNetwork.compareTo("WIFI")==0){
                        bDone = true;
                        sbRet.append("WIFI");
                    } else if (strNetwork.compareTo("MOBILE")==0){
                        // Get mobile type
                        TelephonyManager mgrTel = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
                        int iType = mgrTel.getNetworkType();
                        switch (iType){
                        // 2G Networks
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                bDone = true;
                                sbRet.append("2G");
                                break;
                        // 3G Networks
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                bDone = true;
                                sbRet.append("3G");
                                break;                              
                            default:
                                break;
                        }                   
                    }
                }
                if (!bDone){
                    sbRet.append("UNKNOWN");
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getUserAgent ", e);
            } catch (Exception e) {
                Log.e("PHONEBACKUP_SRV", TAG + "getUserAgent ", e);
                sbRet.append("UNKNOWN");
            }
        } catch (Throwable t){
        }

        return sbRet.toString();
        
    }

    /**
     * Get the configuration information.
     * @return true if proxy management is enabled, else false
     */
    public boolean isProxyManagementEnabled(){
        return mProxyManagementEnabled;
    }
    
    /**
     * Is Proxy used
     * @return is Proxy used
     */
    public boolean isProxyUsed(){
        return mUseProxy;
    }
    
    /**
     * Get the configuration information.
     * @return the maximum number of retries in case of failure
     */
    public int getConnectionReties(){
    	return mConnectionRetries;
    }
    
    /**
     * Get the configuration information.<br>
     * @return the maximum size of a request
     */
    public int getMaxSize(){
    	return mMaxMsgSize;  
    }
    
    /**
     * Get the configuration information.<br>
     * @return the maximum size of a request in WiFi
     */
    public int getMaxSizeWifi(){
    	return mMaxMsgSizeWifi;  
    }
    
    /**
     * Get the configuration information.
     * @return the retry delay in case of failure
     */
    public int getRetryDelay(){
    	return mRetryDelay;
    }
    
    /**
     * Get the configuration information.
     * @return true if cookies are enabled, else false
     */
    public boolean areCookiesEnabled(){
    	return mCookiesEnabled;  
    }
    
    /**
     * Get if Wifi authentificatioon support Token
     * @return if authentication with token
     */
    public boolean isWifiAuthByToken() {
    	return mWifiAuthByToken;
    }
   
    /**
     * The counter lives under a key built from today's date. When the remembered date differs,
     * that older day's counter is removed, and today's key has no entry yet, so the count starts
     * at 0.
     */
    private int getNbSyncDaily() {

        // Create date key
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());
        String sKey = DateTools.dateToUTCWithoutHS(calReminder.getTime());
        // Get date in preferences
        String sLastSyncDate = PreferencesManager.getString(mContext, PreferencesManager.PREFS_NAME, "LastSyncLaunchedDate", sKey);
        // If dates are different, reset counter
        if (!TextUtils.isEmpty(sLastSyncDate) && !sLastSyncDate.equalsIgnoreCase(sKey)) {
            PreferencesManager.remove(mContext, PreferencesManager.PREFS_NAME, sLastSyncDate);
        }
        // Get last number of sync computed today
        return PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, sKey, 0);
    }
    
    private void setNbSyncDaily(int a_NbSync) {

        // Create date key
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The date is stored alongside the count, so the next getNbSyncDaily can remove this day's
        // counter once the date changes.
        String sKey = DateTools.dateToUTCWithoutHS(cal.getTime());

        PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "LastSyncLaunchedDate", sKey);
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, sKey, a_NbSync);
    }
    
  
    public void updateConfigurationAPIUrl() {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                "updateConfigurationAPiUrl called");
        // Forces account 0's OCC urls to the configured statics and saves the account even when
        // nothing changed; without the account nothing happens.
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (oSyncAccount!=null) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                    "updateConfigurationAPiUrl called occUrl : " + oSyncAccount.SyncOccUrl
                                + "syncoccwifi : " + oSyncAccount.SyncOccWifiUrl);
        	if(oSyncAccount.SyncOccUrl == null || !oSyncAccount.SyncOccUrl.equals(SYNC_OCC_URL)) {
        		oSyncAccount.SyncOccUrl = SYNC_OCC_URL;
        	}
        	if(oSyncAccount.SyncOccWifiUrl == null || !oSyncAccount.SyncOccWifiUrl.equals( SYNC_OCC_WIFI_URL)) {
        		oSyncAccount.SyncOccWifiUrl = SYNC_OCC_WIFI_URL;
        	}
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                    "Updated Url's SyncOccUrl :" + oSyncAccount.SyncOccUrl
                                  + "\n SyncOccWifiUrl :" + oSyncAccount.SyncOccWifiUrl);

            oSyncAccount.save(mContext);
        }
    }
    
    public void disableAutoSyncAndReminder()
    {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG +
                "preference replacing SQL disableAutoSyncAndReminder **************");
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "disableAutoSyncAndReminder in Sync Manager");
    	// Writes three preferences only: the OCC reminder notification hidden, backupmode 1 and
    	// reminder off; the account's sync settings are not touched.
    	PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "OccReminderNotifHide", true);
        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
        PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
    }

}
