package com.dalvato.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Utility class to access preferences stored in the preferences table. The list of all
 * preferences is gathered here.
 */
public class PreferenceManagerSql {

	/**
	 * TAG is only a message prefix; every log call in this class uses the tag "PHONEBACKUP".
	 */
	private static final String TAG = "PreferencesManager - ";

    // Common preferences
    public static final String PREFS_NAME = "Settings";

    /**
     * Each key string is the _key stored in the table. Changing a string leaves values saved under
     * the old one unread. Keys only need to be unique within the same main key, e.g. PREFS_NAME.
     */
    public static final String PREFS_LAST_SYNC = "preflastsync";
    public static final String PREFS_FIRST_LAUNCH = "firstLaunch";
    public static final String PREFS_TERMS_VALIDATED = "termsValidation";

    /** Last SIM MCC used to sync */
    public static final String PREFS_SIM_MCC = "simmcc";
    public static final String PREFS_BACKUP_MODE = "backupmode";

    public static final String PREFS_BASE_INSTANT_UPLOAD_DATE = "baseinstantuploaddate";

    public static final String PREFS_COREDB_NAME = "coredb";

    // Settings for Contact Import
    public static final String PREFS_CONTACT_IMPORT_NAME = "ContactImportManagerSettings";

    public static final String PREFS_DONOTREMIND = "doNotRemind";
    public static final String PREFS_DBS_AT_CHANGES = "dbsatchanges";
    public static final String PREFS_DBS_SELECTION = "dbsselection";
    public static final String PREFS_DBS_SELECTION_AUTOSYNC = "dbsselectionautosync";
    public static final String PREFS_DBS_SELECTION_RESTORE = "dbsselectionrestore";

    public static final String PREFS_FIRST_BOOT = "firstboot";

    public static final String PREFS_LAST_INSTANT_UPLOAD_DATE = "lastinstantuploaddate";
    public static final String PREFS_REMIND_LATER_TIME = "remindlatertime";
    public static final String PREFS_USER_CLASS_EARLIER = "UserClassEarlier";

    public static final String PREFS_REPORT_FREQUENCY = "reportfrequency";
    public static final String PREFS_REPORT_TIME = "reporttime";
    public static final String PREFS_REPORT_HOUR = "reporthour";
    public static final String PREFS_REPORT_MIN = "reportminute";
    public static final String PREFS_REPORT_TYPE = "reporttype";
    public static final String PREFS_PROMPT_CHANGES = "popupAfterNChanges";

    public static final int FREQUENCY_NONE = 0;
    public static final int FREQUENCY_ONCE_PER_DAY = 1;

    public static final String PREFS_SYNC_SERVER_URL = "syncserverurl";
    public static final String PREFS_SYNC_SERVER_URL_WIFI = "syncserverurlwifi";
    public static final String PREFS_SYNC_PACKAGE_DOWNLOAD_URL = "packagedownloadurl";

    /**
     * These are separate stored keys from PREFS_OLD_SYNC_DAYOFWEEK and PREFS_OLD_SYNC_DAYOFMONTH
     * ("autonewsync..." against "autosync..."), so a value under one is never read through the
     * other.
     */
    public static final String PREFS_SYNC_DAYOFWEEK = "autonewsyncdayofweek";
    public static final String PREFS_SYNC_DAYOFMONTH = "autonewsyncdayofmonth";
    public static final String PREFS_SCHEDULE_TIME = "scheduletime";
    public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
    public static final String PREFS_SCHEDULE_MIN = "scheduleminute";

    // Days of week
    public static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
    /**
     * Sunday is 1 through Saturday 7, the same numbering as the DAY_OF_WEEK field of
     * java.util.Calendar.
     */
    public static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
    public static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
    public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
    public static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
    public static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
    public static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;
    /**
     * Backup modes run from 1 to 5. These numbers overlap the day values above, so a stored number
     * means nothing without knowing which key it came from.
     */
    public static final int PREFS_BACKUP_MODE_MANUAL = 1;
    public static final int PREFS_BACKUP_MODE_DAILY = 2;
    public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
    public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
    public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;

    public static final String PREFS_FIRST_USE_LOCATE = "firstuselocate";
    public static final String PREFS_FIRST_USE_LOCK_N_WIPE = "firstuselocknwipe";
    public static final String PREFS_HTTP_PACKET_COUNTER = "httppacketcounter";

    /** Phone number to be used to send sms to respond to a locate request */
    public static final String PREFS_PHONE_RESPONSE_NUMBER = "phoneresponsenumber";
    /** Last time an alarm has been set - used to detect no alarm was set */
    public static final String PREFS_LAST_ALARM_TIME = "lastalarmtime";
    /** Flag to denote locate is on */
    public static final String PREFS_LOCATE_ACTIVATED = "locateactivated";
    /** Flag to denote that Phone is locked */
    public static final String PREFS_PHONE_LOCKED = "phonelocked";
    /** Flag to denote that Device compliance check was performed on device */
    public static final String PREFS_DEVICE_COMPLIANCE_CHECKED = "devicecompliancechecked";
    /** Flag to denote the last sync failed due to network error */
    public static final String PREFS_NETWORK_ERROR_FLAG = "networkerrorflag";
    /** Flag to denote SMS sync failed */
    public static final String PREFS_LAST_SMS_SYNC_FAILED = "lastsmssyncfailed";

    /** Flag to know if User Terms & Conditions were accepted. */
    public static final String PREFS_TC_ACCEPTED = "tcAccepted";
    /** Flag to denote lock is on */
    public static final String PREFS_LOCK_ACTIVATED = "lockactivated";

    public static final String PREFS_NEW_VERSION = "newversion";

    /** Flag to denote that Phone is wiped */
    public static final String PREFS_WIPE_ACTIVATED = "wipeactivated";
    /** Flag to denote that Wifi is deactivated */
    public static final String PREFS_WIFI_DEACTIVATED = "wifideactivated";

    public static final String PREFS_RENEW_TOKEN = "renewtoken";

    /** Flag to know Wifi transfer/sync mode
     *  0: Transfer/Sync via 2G/3G and 3G
     *  1: Transfer/Sync via Wifi ONLY
     */
    public static final String PREFS_TRANSFER_MODE_AUTO = "TransferModeAuto";
    public static final int TRANSFER_MODE_ALL = 0;
    public static final int TRANSFER_MODE_WIFI_ONLY = 1;


    public static final String PREFS_SITEMINDER_ENABLED = "siteminderenabled";

    /** Flag to know if the passcode was sent */
    public static final String PREFS_PASSCODE_SENT = "passcodeSent";

    //  sync mode (enabled or not)
    public static final String PREFS_AUTO_SYNC = "AutoSync";

    public static final String PREFS_ROAMING = "roaming";

    // user selection for sync while roaming
    private static final String SYNC_ROAMING = "SyncRoaming";

    // stop sync on battery low
    private static final String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";
    // use cellular data connection when Wifi is off
    private static final String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";
    // when off, won't activate contact sync when roaming
    private static final String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";
    // when off, won't activate status sync when roaming
    private static final String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";


    // disable default popup warning about sync when roaming
    private static final String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";
    // user has already handled popup about roaming (either cancelled or validated)
    // => do not show same popup a second time
    private static final String ROAMING_POPUP_VALIDATED = "RoamingPopupValidated";

    public static final String SETTINGS_PROCESS_STATUS = "ContactImportManagerProcessStatus";
    public static final String SETTINGS_INVISIBLE_FOR_SYNC = "ContactImportManagerInvisibleForSync";

    // status of available space for entire storage
    public static final String PREFS_AVAILABLE_SPACE_ALL = "AvailableSpaceAll";
    /** Used to store last sync time (ms) **/
    public static final String LASTSYNC_DATE ="LastSyncDate";
    /** Used to store last sync time (ms) when the sync was successfully launched**/
    public static final String LASTSYNC_LAUNCHED_DATE ="LastSyncLaunchedDate";
    public static final String LASTSYNC_NB_CONTACT ="LastSyncNbContact";

    public static final String PARAM_LAST_PHOTO_SYNC = "photo";
    public static final String PARAM_LAST_VIDEO_SYNC = "video";

    /** Used to store Timeline Etag **/
    public static final String PREFS_TIMELINE_ETAG       ="TimelineEtag";

    // Sim Swap
    public static final String PREFS_SIM_SWAP            ="SimSwap";
    /** Used to store WebService Msisdn **/
    public static final String PREFS_WEB_SERVICE_MSSIDN  ="WebServiceMsisdn";
    /** Used to store whether the user exists **/
    public static final String PREFS_USER_EXISTS         ="userExists";

    /** Used to store last query to server for renewing tokens/accounts/configurations */
    public static final String PREFS_LAST_REFRESH_ACCOUNTS ="lastrefreshaccount";
    /** Used to store last query to server for renewing thumbnails */
    public static final String PREFS_LAST_TUMB_REFRESH     ="lastthumbrefresh";

    public static final String PREFS_NEVER_LAUNCHED ="neverlaunched";

    public static final String PREFS_SYNC_INTERRUPTED ="syncinterrupted";
    public static final String PREFS_REMINDER ="reminder";
    public static final String PREFS_REMINDER_DELAY ="reminderdelay";

    /** Flag to know last sync DBs **/
    public static final String PREFS_SYNC_LAST = "synclastaction";

	/** Used to store max file size for synchro action **/
	public static final String PREFS_SYNC_MAX_FILE_SIZE = "maxfilesize";

	/** Used to store max photo size for synchronization **/
	public static final String PREFS_SYNC_MAX_PHOTO_SIZE = "maxphotosize";

	/** Used to store max video size for synchronization **/
	public static final String PREFS_SYNC_MAX_VIDEO_SIZE = "maxvideosize";

	// dont remind me flags
	public static final String PREFS_ROAMING_ERROR       = "prefs_roaming_error";

	public static final String PREFS_INTERRUPTED_BY ="syncinterruptedby";

	public static final int PREFS_INTERRUPTED_BY_NO_ONE =0;
	public static final int PREFS_INTERRUPTED_BY_USER =1;
	public static final int PREFS_INTERRUPTED_BY_ENGINE =2;

	public static final String PREFS_ACCOUNT_EXIST = "accountExist";
	public static final String PREFS_SYNC_OVER_WIFI = "syncoverwifi";
	public static final String PREFS_OLD_VERSION_NB = "oldversionnumber";

	// previous values
	public static final String PREFS_OLD_SYNC_DAYOFWEEK = "autosyncdayofweek";
	public static final String PREFS_OLD_SYNC_DAYOFMONTH = "autosyncdayofmonth";

	public static final String PREFS_AUTH_LOCKSTART = "authlockstart";
	public static final String PREFS_AUTH_ATTEMPTS = "authattempts";

	/** Timer data for Voxwebservices account locked. **/
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED = "voxwsaccountlocked";
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED_TIME = "voxwsaccountlockedtime";
	public static final String PREFS_VOXWS_ACCOUNT_LOCKED_ATTEMPT = "voxwsaccountlockedattempt";

	public static final String  PREFS_SYNC_HAS_MEDIA_DB ="syncHasMediaDb";

	// constants for auto sync mechanism
	public static final String PREFS_SRV_NAME = "SRVSettings";

	// the last auto sync retry date
	public static final String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";
	// the set of DBs to be sync
	public static final String PREFS_SRV_RETRY_MODES = "retrymodes";
	public static final String PREFS_SRV_RETRY_DBS   = "retrydbs";
	// the number of fast retry
	public static final String PREFS_SRV_RETRY_COUNT = "retrycount";

	// the retry time
	public static final String PREFS_SRV_RETRY_TIME = "retrytime";


	// UI settings
	public static final String PREFS_UI_NAME = "UISettings";
	// sync once per day
	public static final String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";

	public static final String PREFS_SRV_READ_APPSTATUS ="ReadAppStatus";

	public static final String PREFS_SRV_APP_STATUS ="AppStatus";
	public static final String PREFS_SRV_SIM_NUMBER ="SimNumber";

	/** Copy of server product info */
	public static final String PREFS_SYNC_BACKUP_PRODUCT = "backpupproduct";

	public static final String PREFS_SYNCADAPTER_SYNC_LOGIN    = "syncadaptersynclogin";
	public static final String PREFS_SYNCADAPTER_SYNC_PASSWORD = "syncadaptersyncpassword";

	/** used for syncadapter synced calendar */
	public static final String PREFS_SYNCADAPTER_CALENDAR_ID = "CalendarId";
	public static final String PREFS_SYNCADAPTER_CALENDAR_NAME = "CalendarName";
	public static final String PREFS_SYNCADAPTER_CALENDAR_FIELD1 = "CalendarField1";
	public static final String PREFS_SYNCADAPTER_CALENDAR_FIELD2 = "CalendarField2";

	/** used for syncadapter synced calendar name */
	public static final String PREFS_SYNCADAPTER_CALENDAR = "CalendarSyncAdapter";
	/** Flag for SIM MCC 0: Unknown 1: France 2: UK 3: Spain 4: Other */
	public static final int SIM_MCC_UNKNOWN = 0x0;
	public static final int SIM_MCC_FR      = 0x1;
	public static final int SIM_MCC_UK      = 0x2;
	public static final int SIM_MCC_ES      = 0x3;
	public static final int SIM_MCC_OTHER   = 0x4;
	/** Flag to denote a sync is interrupted */
	public static final int PREFS_INTERRUPT_NONE = 0;
	public static final int PREFS_INTERRUPT_SYNC = 1;

	public static final String PREFS_FULL_RESTORE_ENABLE = "FullRestoreEnable";
	public static final String PREFS_QUICK_RESTORE_ENABLE = "QuickRestoreEnable";

	public static final int PREFS_STIMULATION_NONE       = 0;
	public static final int PREFS_STIMULATION_NEVER_USED = 1;
	public static final int PREFS_STIMULATION_NON_USAGE  = 2;
	public static final int PREFS_STIMULATION_USER_INACTIVITY = 3;

	/**
	 * Check if a value exists in the preferences table for a given key. This check should pass
	 * for a string which is empty as well.
	 *
	 * @param a_PrefsName A key to uniquely identify the associated key/value pair.
	 * @param a_Key       A key to uniquely identify the desired value in preference table.
	 *
	 * @return True if the value exists
	 */
	public static synchronized boolean isPresent(Context a_Context, String a_PrefsName, String a_Key) {
		// Only a missing row (null) counts as absent. A stored empty string counts as present,
		// which is why this compares with null rather than using TextUtils.isEmpty.
		String value = getValue(a_Context, a_PrefsName, a_Key);
		return value != null;
	}

	/**
	 * Read a boolean preference config from preference table.
	 *
	 * @param a_Key
	 *            key id to find value for
	 * @param a_DefaultValue
	 *            default value if key is not defined
	 * @return boolean value
	 */
	static public synchronized boolean getBoolean(Context a_Context, String a_PrefsName, String a_Key, boolean a_DefaultValue) {
		String value = getValue(a_Context, a_PrefsName, a_Key);
		boolean b = a_DefaultValue;
		// A missing or empty value keeps the default. Any other text is false unless it equals
		// "true" ignoring case, e.g. "TRUE" gives true but "1" or "yes" give false.
		if (!TextUtils.isEmpty(value)) {
			if (value.compareToIgnoreCase("true") == 0) {
				b = true;
			} else {
				b = false;
			}
		}
		return b;
	}

	/**
	 * Read a int preference config from preference table.
	 *
	 * @param a_Key key id to find value for
	 * @param a_DefaultValue default value if key is not defined
	 *
	 * @return int Preference value for given key
	 */
	static public synchronized int getInt(Context a_Context, String a_PrefsName, String a_Key, int a_DefaultValue) {
		int i = a_DefaultValue;

		// Check if the key is stored in preference table
		String value = getValue(a_Context, a_PrefsName, a_Key);
		// Empty and unparsable values both keep the default, e.g. "12a" or "3000000000" (above
		// Integer.MAX_VALUE, 2147483647) return a_DefaultValue. The parse failure is logged only
		// in debug builds.
		if (TextUtils.isEmpty(value) == false) {
			try {
				i = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "getInt FAILED exception" + e.getMessage());
				}
			}
		}

		return i;
	}

	/**
	 * Read a long preference config from preference table.
	 *
	 * @param a_Key key id to find value for
	 * @param a_DefaultValue default value if key is not defined
	 *
	 * @return long Preference value for given key
	 */
	static public synchronized long getLong(Context a_Context, String a_PrefsName, String a_Key, long a_DefaultValue) {
		long l = a_DefaultValue;

		String value = getValue(a_Context, a_PrefsName, a_Key);
		// Same rule as getInt: "", "abc" or a number outside the long range return a_DefaultValue.
		if (TextUtils.isEmpty(value) == false) {
			try {
				l = Long.parseLong(value);
			} catch (NumberFormatException e) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "getLong FAILED exception" + e.getMessage());
				}
			}
		}

		return l;
	}

	/**
	 * Read a string preference config from preference table.
	 *
	 * @param a_Key
	 *            key id to find value for
	 * @param a_DefaultValue
	 *            default value if key is not defined
	 * @return String value
	 */
	static public synchronized String getString(Context a_Context, String a_PrefsName, String a_Key, String a_DefaultValue) {

		String value = getValue(a_Context, a_PrefsName, a_Key);
		// Only null is replaced by the default. A stored empty string is returned as "".
		if (value == null) {
			value = a_DefaultValue;
		}
		return value;
	}

	/**
	 * Write a boolean preference config.
	 *
	 * @param a_Key
	 *            key id to write value for
	 * @param a_Value
	 *            value to save
	 */
	public static synchronized void setBoolean(Context a_Context, String a_PrefsName, String a_Key, boolean a_Value) {
		// The value is stored as the text "true" or "false", which is what getBoolean compares
		// against.
		if (a_Value == true) {
			setValue(a_Context, a_PrefsName, a_Key, "true");
		} else {
			setValue(a_Context, a_PrefsName, a_Key, "false");
		}
	}

	/**
	 * Write a int preference config.
	 *
	 * @param a_Key
	 *            key id to write value for
	 * @param a_Value
	 *            value to save
	 */
	public static synchronized void setInt(Context a_Context, String a_PrefsName, String a_Key, int a_Value) {
		// The value is stored as decimal text, e.g. -5 becomes "-5", which getInt parses back to
		// the same number.
		setValue(a_Context, a_PrefsName, a_Key, String.valueOf(a_Value));
	}


	/**
	 * Write a long preference config.
	 *
	 * @param a_Key
	 *            key id to write value for
	 * @param a_Value
	 *            value to save
	 */
	public static synchronized void setLong(Context a_Context, String a_PrefsName, String a_Key, long a_Value) {
		setValue(a_Context, a_PrefsName, a_Key, String.valueOf(a_Value));
	}

	/**
	 * Write a string preference config.
	 *
	 * @param a_PrefsName
	 *            main key of the preference
	 * @param a_Key
	 *            key id to write value for
	 * @param a_String
	 *            value to save
	 */
	public static synchronized void setString(Context a_Context, String a_PrefsName, String a_Key, String a_String) {
		setValue(a_Context, a_PrefsName, a_Key, a_String);
	}

	/**
	 * Erase a preference config.
	 *
	 * @param a_PrefsName
	 *            unique id to find value for
	 */
	public static void clear(Context a_Context, String a_PrefsName) {
		// A null context returns without touching the table. Unlike remove(), this method takes no
		// class lock of its own.
		if (a_Context == null) {
			return;
		}
		delete(a_Context, a_PrefsName);
	}

	/**
	 * Reads under PREFS_NAME. When nothing is stored the answer is false, and the same holds for
	 * the two roaming popup flags below.
	 */
	public static boolean isSyncWhileRoaming(Context a_Context) {
		return getBoolean(a_Context, PREFS_NAME, SYNC_ROAMING, false);
	}

	public static boolean isRoamingPopupValidated(Context a_Context) {
		return getBoolean(a_Context, PREFS_NAME, ROAMING_POPUP_VALIDATED, false);
	}

	public static void setRoamingPopupValidated(Context a_Context, boolean a_RoamingPopupValidated) {
		// A null context makes this a no-op instead of reaching setBoolean.
		if (a_Context == null) {
			return;
		}
		setBoolean(a_Context, PREFS_NAME, ROAMING_POPUP_VALIDATED, a_RoamingPopupValidated);
	}

	public static boolean isRoamingPopupDontPrompt(Context a_Context) {
		return getBoolean(a_Context, PREFS_NAME, ROAMING_POPUP_DONT_PROMPT , false);
	}

	/**
	 * Erase a preference config.
	 *
	 * @param a_Key
	 *            unique id to find value for
	 */
	public static synchronized void remove(Context a_Context, String a_PrefsName, String a_Key) {
		delete(a_Context, a_PrefsName, a_Key);
	}

	/**
	 * Gets the value stored in the preferences for a given key. If the returned string is null,
	 * it means that the value was not found.
	 *
	 * @param a_MainKey A key to uniquely identify the associated key/value pair.
	 * @param a_Key     A key to uniquely identify the desired value in preference table.
	 *
	 * @return The value associated with a_Key or null
	 */
	private static String getValue(Context a_Context, String a_MainKey, String a_Key) {
		String retStr = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "getValue a_MainKey " + a_MainKey+" a_Key "+a_Key);
		}

		// An empty or null main key or key skips the query and returns null. Every getter then
		// falls back to its default and isPresent reports false; nothing is thrown.
		if (TextUtils.isEmpty(a_MainKey)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "getValue INVALID a_MainKey ");
			}
		} else if (TextUtils.isEmpty(a_Key)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "getValue INVALID KEY ");
			}
		} else {
			/* Select by MAINKEY and KEY */
			Cursor cursor = null;
			try {
				cursor = a_Context.getContentResolver().query(
						PreferencesTables.PreferencesData.CONTENT_URI,
						PreferencesTables.PreferencesData.PROJECTION,
						"_mainkey=? AND _key=?",
						new String[] { a_MainKey, a_Key },
						null );

				if (cursor != null) {
					if (AppConfig.DEBUG) {
						if (cursor.getCount() > 1) {
							Log.e("PHONEBACKUP", TAG + "getValue count invalid :" + cursor.getCount());
						}
					}

					// When several rows match, only the first is read; the extra rows are only
					// logged, and only in debug builds. Index 3 depends on the column order of
					// PreferencesData.PROJECTION, so reordering that projection changes which
					// column comes back as the value.
					if (cursor.moveToFirst()) {
						// column 3 holds the value
						retStr = cursor.getString(3);
					}
				}else if (AppConfig.DEBUG) {
					Log.w("PHONEBACKUP", TAG + "getValue cursor null key not found");
				}
			} finally {
				// Runs even when the query or getString throws, so a failing read still closes the
				// cursor.
				if (cursor != null) {
					cursor.close();
				}
			}

			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "getValue KEY " + a_Key + " retStr " + retStr);
			}
		}

		return retStr;
	}

	/**
	 * Sets the value stored in the preferences for a given key. The row is inserted if it
	 * could not be updated.
	 *
	 * @param a_MainKey A key to uniquely identify the associated key/value pair.
	 * @param a_Key     A key to uniquely identify the desired value in preference table.
	 * @param a_Value   The value to store.
	 *
	 */
	private static void setValue(Context a_Context, String a_MainKey, String a_Key, String a_Value) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "setValue a_MainKey " + a_MainKey + "a_Key "+ a_Key);
		}

		// An empty main key or key makes this a no-op: no row is written, the caller is not told,
		// and only debug builds log it.
		if (TextUtils.isEmpty(a_MainKey)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "setValue INVALID a_MainKey ");
			}
		} else if (TextUtils.isEmpty(a_Key)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "setValue INVALID KEY ");
			}
		} else {
			/* Select by MAINKEY and KEY */
			final ContentValues oContentValues = new ContentValues(3);
			// Only _value is updated, so the columns matched in the where clause are left as they
			// are.
			oContentValues.put("_value", a_Value);

			int updated = a_Context.getContentResolver().update(
					PreferencesTables.PreferencesData.CONTENT_URI,
					oContentValues,
					"_mainkey=? AND _key=?",
					new String[] { a_MainKey, a_Key } );

			// Zero rows updated means no row exists yet for this main key and key, so one is
			// inserted. The same ContentValues now also carries _mainkey and _key, so the new row
			// gets all three columns. The class lock held by the public setters stops two callers
			// in this process from both seeing zero and both inserting the same pair.
			if (updated == 0) {
				// If there were no rows updated during update() function call, insert the row
				if (AppConfig.DEBUG) {
					Log.w("PHONEBACKUP", TAG + "setValue update FAILED ");
				}
				oContentValues.put("_mainkey", a_MainKey);
				oContentValues.put("_key", a_Key);
				Uri uri = a_Context.getContentResolver().insert(PreferencesTables.PreferencesData.CONTENT_URI, oContentValues);
				if (uri == null && AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "setValue insert FAILED ");
				}
			}

		}

	}

	/**
	 * Erases a preference config.
	 *
	 * @param a_MainKey A unique key to identify the list of preference value.
	 *
	 */
	private static void delete(Context a_Context, String a_MainKey) {


		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "delete a_MainKey " + a_MainKey);
		}

		// An empty main key is refused, as in setValue, which never writes a row with an empty
		// main key.
		if (TextUtils.isEmpty(a_MainKey)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "delete INVALID a_MainKey ");
			}
		}else {
			/* Select by MAINKEY */
			int deleted = a_Context.getContentResolver().delete(
					PreferencesTables.PreferencesData.CONTENT_URI,
					"_mainkey=?",
					new String[] { a_MainKey } );

			// Zero deleted rows is logged as a failure even when nothing was stored under this
			// main key.
			if (AppConfig.DEBUG) {
				if (deleted == 0) {
					Log.e("PHONEBACKUP", TAG + "delete FAILED ");
				}
			}

		}

	}

	/**
	 * Erases a preference config.
	 *
	 * @param a_MainKey A unique key to identify the list of preference value.
	 * @param a_Key     A unique key to identify the preference value.
	 *
	 */
	private static void delete(Context a_Context, String a_MainKey, String a_Key) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "delete a_MainKey " + a_MainKey);
		}

		if (TextUtils.isEmpty(a_MainKey)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "delete INVALID a_MainKey ");
			}
		} else if (TextUtils.isEmpty(a_Key)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBACKUP", TAG + "delete INVALID KEY ");
			}
		}else {
			/* Select by MAINKEY and KEY */
			int deleted = a_Context.getContentResolver().delete(
					PreferencesTables.PreferencesData.CONTENT_URI,
					"_mainkey=? AND _key=?",
					new String[] { a_MainKey, a_Key } );

			// As in the main-key delete, zero rows also covers a key that was never stored.
			if (AppConfig.DEBUG) {
				if (deleted == 0) {
					Log.e("PHONEBACKUP", TAG + "delete FAILED ");
				}
			}

		}

	}
}
