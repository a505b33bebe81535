/*
 * Stores and reads the app's settings in named Android SharedPreferences files through static
 * helpers. Every helper opens its file with MODE_MULTI_PROCESS, which makes Android recheck the
 * file on disk when it is opened. Writes go through a fresh Editor and commit() on each call. The
 * generic typed getters and setters, isPresent and remove take the file name and key from the
 * caller and are static synchronized, so they take turns on the class lock. The roaming,
 * data-connection and battery helpers are fixed to the PREFS_NAME file, and they and clear() do
 * not take that lock.
 */
package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences manager.
 * 
 */
public class PreferencesManager {

    /**
     * Key names only; the file each one lives in is chosen by the caller of the generic accessors
     * below.
     */
    public static final String PREFS_FIRST_LAUNCH = "firstLaunch";
    public static final String PREFS_TERMS_VALIDATED = "termsValidation";
    public static final String PREFS_DELETE_ON_EXPORT = "deleteOnExport";

    /**
     * Distinct int codes from 0 to 4; because UNKNOWN is 0, a caller reading with getInt and a
     * default of 0 gets UNKNOWN for a value that was never stored.
     */
    public static final int SIM_MCC_UNKNOWN = 0;
    public static final int SIM_MCC_FR = 1;
    public static final int SIM_MCC_UK = 2;
    public static final int SIM_MCC_ES = 3;
    public static final int SIM_MCC_OTHER = 4;

    /**
     * Unlike most keys here, this file name and key are not final, so reassigning them at runtime
     * changes which file or entry every later caller reaches.
     */
    public static String PREFS_UI_NAME = "UISettings";
    public static String PREFS_APP_UPGRADED = "appupgraded";

    /**
     * Frequency codes below are 0 and 1, so a getInt default of 0 reads a missing value as
     * FREQUENCY_NONE.
     */
    public static final String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";

    public static final int FREQUENCY_NONE = 0;
    public static final int FREQUENCY_ONCE_PER_DAY = 1;

    /**
     * Also not final; the same reassignment caveat as PREFS_UI_NAME applies.
     */
    public static String PREFS_SRV_NAME = "SRVSettings";
    public static String PREFS_SRV_SIM_NUMBER = "SimNumber";

    /**
     * File name that every fixed-file helper near the end of the class reads and writes.
     */
    public static String PREFS_NAME = "Settings";

    /**
     * Preferences Key to get the current msisdn
     */
    public static final String PREFS_MSISDN = "msisdn";

    /**
     * Preferences Key to get the current sync server URL
     */
    public static final String PREFS_SYNC_SERVER_URL = "syncserverurl";

    /**
     * Preferences key to know if sync over Wifi
     */
    public static final String PREFS_SYNC_OVER_WIFI = "syncoverwifi";

    /**
     * Preferences Key to get the current sync server URL for WIFI
     */
    public static final String PREFS_SYNC_SERVER_URL_WIFI = "syncserverurlwifi";

    /**
     * Preferences Key to get the current sync occ URL
     */
    public static final String PREFS_SYNC_OCC_URL = "syncoccurl";

    /**
     * Preferences Key to get the current sync occ WIFI URL
     */
    public static final String PREFS_SYNC_OCC_WIFI_URL = "syncoccwifiurl";

    /** Last Sync Time **/
    public static final String PREFS_LAST_SYNC = "preflastsync";
    
    /** Last refresh accounts **/
    public static final String PREFS_LAST_REFRESH_ACCOUNTS = "lastrefreshaccount";

    /** Flag to know if user has ever launched client before **/
    public static final String PREFS_NEVER_LAUNCHED = "neverlaunched";

    /** Multimedia Db activation/deactivation state **/
    public static final String PREFS_MULTIMEDIA_DEACTIVATION = "multimediadeactivated";
    /**
     * Its text differs from the private SYNC_ROAMING key ("SyncRoaming"), so the two are separate
     * entries even within the same file.
     */
    public static final String PREFS_ROAMING = "roaming";

    /**
     * Key text is stored on disk as written; editing any key string leaves values saved under the
     * old text unreachable.
     */
    public static final String PREFS_WIFI_DEACTIVATED = "wifideactivated";

    /**
     * Hour, minute and combined time are three independent entries; nothing here keeps them
     * consistent with each other.
     */
    public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
    public static final String PREFS_SCHEDULE_MIN = "scheduleminute";
    public static final String PREFS_SCHEDULE_TIME = "scheduletime";
    /**
     * Retry bookkeeping keys; their types are fixed by whichever typed setter first writes them.
     */
    public static final String PREFS_SRV_RETRY_COUNT = "retrycount";
    public static final String PREFS_SRV_RETRY_MODES = "retrymodes";
    public static final String PREFS_SRV_RETRY_DBS = "retrydbs";
    public static final String PREFS_SRV_RETRY_TIME = "retrytime";
    public static final String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";
    /**
     * AppStatus and ReadAppStatus are separate keys; the tab at line end is outside the string and
     * has no effect.
     */
    public static final String PREFS_SRV_APP_STATUS = "AppStatus";	
    public static final String PREFS_SRV_READ_APPSTATUS = "ReadAppStatus";	

    /** Flag to check if user exists **/
    public static final String PREFS_USER_EXISTS = "userExists";

    /**
     * Reminder and report flags each have a paired delay key.
     */
    public static final String PREFS_REMINDER = "reminder";
    public static final String PREFS_REMINDER_DELAY = "reminderdelay";
    public static final String PREFS_REPORT = "report";
    public static final String PREFS_REPORT_DELAY = "reportdelay";
    /**
     * The old version number and the new-version code are separate keys.
     */
    public static final String PREFS_OLD_VERSION_NB = "oldversionnumber";
    public static final String PREFS_NEW_VERSION = "newversion";
    // 0 = none, 1 = available, 2 = critical
    public static final int PREFS_NEW_VERSION_NONE = 0;
    /**
     * Codes stored under PREFS_NEW_VERSION, ordered so that a higher value means a more urgent
     * update.
     */
    public static final int PREFS_NEW_VERSION_AVAILABLE = 1;
    public static final int PREFS_NEW_VERSION_CRITICAL = 2;
    // using to prompt every n changes option
    public static final String PREFS_PROMPT_CHANGES = "popupAfterNChanges";

    /**
     * Key under which a time value for the last alarm is kept.
     */
    public static final String PREFS_LAST_ALARM_TIME = "lastalarmtime";
    
    /**
     * Separate database selections are kept for manual sync, auto-sync and restore.
     */
    public static final String PREFS_DBS_SELECTION = "dbsselection";
    public static final String PREFS_DBS_SELECTION_AUTOSYNC = "dbsselectionautosync";
    public static final String PREFS_DBS_SELECTION_RESTORE = "dbsselectionrestore";
    /**
     * Holds one of the PREFS_BACKUP_MODE_* codes 1 to 5 declared below; 0 matches none of them.
     */
    public static final String PREFS_BACKUP_MODE = "backupmode";
    public static final String PREFS_DBS_AT_CHANGES = "dbsatchanges";
    /**
     * The OLD and new day keys have different texts, so values saved under the old keys stay apart
     * from the new ones.
     */
    public static final String PREFS_OLD_SYNC_DAYOFWEEK = "autosyncdayofweek";
    public static final String PREFS_OLD_SYNC_DAYOFMONTH = "autosyncdayofmonth";    
    public static final String PREFS_SYNC_DAYOFWEEK = "autonewsyncdayofweek";
    public static final String PREFS_SYNC_DAYOFMONTH = "autonewsyncdayofmonth";
    /**
     * Pairs with PREFS_INTERRUPT_* (0 or 1); PREFS_INTERRUPTED_BY holds PREFS_INTERRUPTED_BY_* (0,
     * 1 or 2).
     */
    public static final String PREFS_SYNC_INTERRUPTED = "syncinterrupted";
    public static final String PREFS_INTERRUPTED_BY = "syncinterruptedby";
    public static final String PREFS_SYNC_LAST = "synclastaction";
    /**
     * The key text is used exactly as spelled; correcting it would orphan existing stored values.
     */
    public static final String PREFS_SYNC_BACKUP_PRODUCT = "backpupproduct";    
    public static final String PREFS_SYNC_AUTH_MSISDN = "authmsisdn";
    /**
     * Key for a renew-token entry.
     */
    public static final String PREFS_RENEW_TOKEN = "renewtoken";    

    /**
     * Key for the media-database presence flag.
     */
    public static final String PREFS_SYNC_HAS_MEDIA_DB = "syncHasMediaDb";
    
    /**
     * Photo and video size limits are kept under separate keys.
     */
    public static final String PREFS_SYNC_MAX_PHOTO_SIZE = "maxphotosize";
    public static final String PREFS_SYNC_MAX_VIDEO_SIZE = "maxvideosize";

    /**
     * Key for the package download URL.
     */
    public static final String PREFS_SYNC_PACKAGE_DOWNLOAD_URL = "packagedownloadurl";

    /**
     * Key for the auto-sync setting.
     */
    public static final String PREFS_AUTO_SYNC = "AutoSync";

    /**
     * Intended home of the SIM_MCC_* codes declared above.
     */
    public static final String PREFS_SIM_MCC = "simmcc";

    /**
     * Key for the SIM swap entry.
     */
    public static final String PREFS_SIM_SWAP = "SimSwap";

    /**
     * Key for whether the first-use contact source notification is shown.
     */
    public static final String SHOW_FIRST_USE_CONTACTSOURCE_NOTIFICATION = "FirstUseContactSourceNotification";
    /**
     * Looks like a file name rather than a key; the two SETTINGS_ constants that follow are keys
     * used alongside it.
     */
    public static final String PREFS_CONTACT_IMPORT_NAME = "ContactImportManagerSettings";
	public static final String SETTINGS_PROCESS_STATUS = "ContactImportManagerProcessStatus";
	public static final String SETTINGS_INVISIBLE_FOR_SYNC = "ContactImportManagerInvisibleForSync";

    /**
     * Not final, like the other non-final names above.
     */
    public static String SLOW_SYNC_AFTER_EXPORT_MODE_SYNC = "slowSyncAfterExportModeSync";
    public static String ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC = "enableslowSyncAfterExportModeSync";
    /**
     * Two separate hide flags for the reminder notification.
     */
    public static final String PREFS_OCC_REMINDER_NOTIF_HIDE = "OccReminderNotifHide";
    public static final String PREFS_OCC_HIDE_NOTIFICATION = "HideNotificationAfterPopUp";
    /**
     * Key for the remind-later time.
     */
    public static final String PREFS_REMIND_LATER_TIME = "remindlatertime";
    /**
     * Key for whether the last SMS sync failed.
     */
    public static final String PREFS_LAST_SMS_SYNC_FAILED = "lastsmssyncfailed";

    // Backup manual mode
    public static final int PREFS_BACKUP_MODE_MANUAL = 1;
    // Backup daily mode
    public static final int PREFS_BACKUP_MODE_DAILY = 2;
    // Backup weekly mode
    public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
    // Backup monthly mode
    public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
    // Backup at changes
    public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;


    /**
     * Preferences no interruption, previous sync had been finished
     */
    public static final int PREFS_INTERRUPT_NONE = 0;
    /**
     * Preferences interruption set, previous sync has been interrupted
     */
    public static final int PREFS_INTERRUPT_SYNC = 1;

    /**
     * Preferences interruption set by User
     */
    public static final int PREFS_INTERRUPTED_BY_USER = 1;
    /**
     * Preferences interruption set by SyncEngine
     */
    public static final int PREFS_INTERRUPTED_BY_ENGINE = 2;
    
    /**
     * Preferences interruption set by no one
     */
    public static final int PREFS_INTERRUPTED_BY_NO_ONE = 0;
    
    /** Preferences name to define VoxWS account locking status **/
    public static final String PREFS_VOXWS_ACCOUNT_LOCKED = "voxwsaccountlocked";

    
    /**
     * Lock time and attempt count are kept next to the locked flag; nothing in this class updates
     * them together.
     */
    public static final String PREFS_VOXWS_ACCOUNT_LOCKED_TIME = "voxwsaccountlockedtime";

    /**
     * Key for the number of lock attempts.
     */
    public static final String PREFS_VOXWS_ACCOUNT_LOCKED_ATTEMPT = "voxwsaccountlockedattempt";
    
    // API constants
    public static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
    /**
     * Sunday-first values 1 to 7, equal to java.util.Calendar.SUNDAY through Calendar.SATURDAY.
     */
    public static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
    public static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
    public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
    public static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
    public static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
    public static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;
    
    /**
     * Stimulation types
     */
    // Stimulation is not set
    public static final int PREFS_STIMULATION_NONE = 0;

    // Stimulation when user a never used UI before
    public static final int PREFS_STIMULATION_NEVER_USED = 1;

    // Stimulation for User with no usage recently
    public static final int PREFS_STIMULATION_NON_USAGE = 2;

    // Stimulation for user inactivity
    public static final int PREFS_STIMULATION_USER_INACTIVITY = 3;
    

    /**
     * Value "coredb".
     */
    public static final String PREFS_COREDB_NAME = "coredb";

    /** for multimedia data Type **/
    public static final String PARAM_LAST_PHOTO_SYNC = "photo";
    /**
     * Short type names, "photo" and "video", rather than preference keys.
     */
    public static final String PARAM_LAST_VIDEO_SYNC = "video";
    /** Account flag **/
    public static final String PREFS_ACCOUNT_EXIST = "accountExist";

    // Misc
    public static final String FIRST_SYNC = "firstsync";
    /**
     * Key for the date of the last sync launch.
     */
    public static final String LASTSYNC_LAUNCHED_DATE = "LastSyncLaunchedDate";

    /**
     * Lets a caller tell a stored value from a missing one; for example, getBoolean with default
     * false returns false both for a stored false and for no entry, while this returns true only
     * in the first case.
     */
    public static synchronized boolean isPresent(final Context a_Context,
            final String a_PrefsName, final String a_Key)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        return settings.contains(a_Key);
    }

    /**
     * Returns the default only when the key is absent; SharedPreferences throws ClassCastException
     * if the key holds another type.
     */
    public static synchronized boolean getBoolean(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final boolean a_DefaultValue)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(a_Key, a_DefaultValue);
    }

    /**
     * For example, reading a never-written key with default PREFS_BACKUP_MODE_MANUAL returns 1; a
     * key written with setLong cannot be read here.
     */
    public static synchronized int getInt(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final int a_DefaultValue)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        return settings.getInt(a_Key, a_DefaultValue);
    }

    /**
     * Each key must be read with the type it was written with; an int written by setInt is not
     * widened to long.
     */
    public static synchronized long getLong(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final long a_DefaultValue)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        return settings.getLong(a_Key, a_DefaultValue);
    }

    /**
     * The default may be null, so callers can pass null to detect absence.
     */
    public static synchronized String getString(final Context a_Context,
            final String a_PrefsName, final String a_Key,
            final String a_DefaultValue)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        return settings.getString(a_Key, a_DefaultValue);
    }

    /**
     * commit() writes to disk on the calling thread and returns only after the write.
     */
    public static synchronized void setBoolean(final Context a_Context,
            final String a_PrefsName, final String a_Key, final boolean a_Value)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(a_Key, a_Value);
        editor.commit();
    }

    /**
     * Same pattern as setBoolean: a fresh editor, one put, then a synchronous commit.
     */
    public static synchronized void setInt(final Context a_Context,
            final String a_PrefsName, final String a_Key, final int a_Value)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(a_Key, a_Value);
        editor.commit();
    }

    /**
     * Same pattern as setBoolean, storing a long.
     */
    public static synchronized void setLong(final Context a_Context,
            final String a_PrefsName, final String a_Key, final long a_Value)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong(a_Key, a_Value);
        editor.commit();
    }

    /**
     * Passing null as the value removes the key, as SharedPreferences treats putString(key, null)
     * like remove(key).
     */
    public static synchronized void setString(final Context a_Context,
            final String a_PrefsName, final String a_Key, final String a_String)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(a_Key, a_String);
        editor.commit();
    }

    /**
     * Remove all values from a SharedPreferences file
     * 
     * @param a_Context
     * @param a_PrefsName
     *            The name of the SharedPreferences
     */
    public static void clear(final Context a_Context, final String a_PrefsName)
    {
        // A null context makes this a no-op, whereas the synchronized accessors dereference the
        // context directly.
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(a_PrefsName, Context.MODE_MULTI_PROCESS).edit();
            // Clears only the named file; other preference files are untouched.
            editor.clear();
            editor.commit();
        }
    }

    // Synchronisation allowed while roaming
    private static final String SYNC_ROAMING = "SyncRoaming";

    /**
     * Defaults to false, so roaming sync stays off until it is set explicitly.
     */
    public static boolean isSyncWhileRoaming(final Context a_Context)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(SYNC_ROAMING, false);
    }

    /**
     * Not synchronized; it uses the same file as the generic accessors when they are called with
     * PREFS_NAME.
     */
    public static void setSyncWhileRoaming(final Context a_Context,
            final boolean a_SyncRoaming)
    {
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(SYNC_ROAMING, a_SyncRoaming);
            // Changing the roaming choice resets both popup flags in the same commit, so the
            // roaming popup state starts over after every change.
            editor.putBoolean(ROAMING_POPUP_VALIDATED, false);
            editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, false);
            editor.commit();
        }
    }

    // Roaming popup validated by the user
    private static final String ROAMING_POPUP_VALIDATED = "RoamingPopupValidated";

    /**
     * Defaults to false when the popup flag was never written or was reset by setSyncWhileRoaming.
     */
    public static boolean isRoamingPopupValidated(final Context a_Context)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(ROAMING_POPUP_VALIDATED, false);
    }

    /**
     * Writes only the validated flag; the roaming choice itself is left as it is.
     */
    public static void setRoamingPopupValidated(final Context a_Context,
            final boolean a_RoamingPopupValidated)
    {
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(ROAMING_POPUP_VALIDATED, a_RoamingPopupValidated);
            editor.commit();
        }
    }

    // Use data connection when Wifi is off
    private static final String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";

    /**
     * Defaults to true, so mobile data is used while Wi-Fi is off unless it has been turned off.
     */
    public static boolean isUseDataConnectWhenWifiOff(final Context a_Context)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(USE_DATACONNECT_WIFIOFF, true);
    }

    /**
     * Writes only this flag in PREFS_NAME.
     */
    public static void setUseDataConnectWhenWifiOff(final Context a_Context,
            final boolean a_DataConnect)
    {
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(USE_DATACONNECT_WIFIOFF, a_DataConnect);
            editor.commit();
        }
    }

    // Sync status while roaming
    private static final String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";

    /**
     * Defaults to true when no value has been stored.
     */
    public static boolean isSyncStatusWhenRoaming(final Context a_Context)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(SYNC_STATUS_ROAMING, true);
    }

    /**
     * Writes only this flag in PREFS_NAME.
     */
    public static void setSyncStatusWhenRoaming(final Context a_Context,
            final boolean a_StatusRoaming)
    {
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(SYNC_STATUS_ROAMING, a_StatusRoaming);
            editor.commit();
        }
    }

    // Contact synchronisation when roaming
    private static final String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";

    // Synchronisation stopped when battery is low
    private static final String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";

    /**
     * Defaults to true, so sync stops on low battery unless this is set to false.
     */
    public static boolean isStopSyncWhenBatteryLow(final Context a_Context)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(STOP_SYNC_BATTERY_LOW, true);
    }

    /**
     * Writes only this flag in PREFS_NAME.
     */
    public static void setStopSyncWhenBatteryLow(final Context a_Context,
            final boolean a_StopSyncBattery)
    {
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(STOP_SYNC_BATTERY_LOW, a_StopSyncBattery);
            editor.commit();
        }
    }

    // Roaming popup must not be prompted again
    private static final String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";

    /**
     * Defaults to false; setSyncWhileRoaming also writes it back to false.
     */
    public static boolean isRoamingPopupDontPrompt(final Context a_Context)
    {
        final SharedPreferences settings = a_Context.getSharedPreferences(
                PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getBoolean(ROAMING_POPUP_DONT_PROMPT, false);
    }

    /**
     * Writes only this flag in PREFS_NAME.
     */
    public static void setRoamingPopupDontPrompt(final Context a_Context,
            final boolean a_RoamingPopupDontPrompt)
    {
        if (a_Context != null) {
            final SharedPreferences.Editor editor = a_Context
                    .getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(ROAMING_POPUP_DONT_PROMPT,
                    a_RoamingPopupDontPrompt);
            editor.commit();
        }
    }

    /**
     * Remove a property
     * 
     * @param a_Context
     * @param a_PrefsName
     * @param a_Key
     */
    public static synchronized void remove(final Context a_Context,
            final String a_PrefsName, final String a_Key)
    {
        // Removing a key that is absent still commits and leaves the file unchanged; later reads
        // of the key return the caller's default.
        final SharedPreferences settings = a_Context.getSharedPreferences(
                a_PrefsName, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(a_Key);
        editor.commit();
    }
}
