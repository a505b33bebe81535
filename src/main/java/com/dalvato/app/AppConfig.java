package com.dalvato.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.PowerManager;
import android.util.Log;

import com.orange.phonebackup.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {

	/**
	 * Package name
	 */
	public static final String PACKAGE_NAME = "com.dalvato.phonebackup";
	/**
	 * Company name
	 */
	public static final String COMPANY_NAME = "com.dalvato";
	/**
	 * Custom default Contact account activation flag
	 */
	public static final boolean ENABLE_CUSTOM_DEFAULT_CONTACT_ACCOUNT = false;
	/**
	 * Also the default SYNC_ACCOUNT_NAME, so changing it changes the sync account name unless the
	 * config file sets SyncAccountName.
	 */
	public static final String PRODUCT_NAME = "phonebackup";
	public static final String PRODUCT_LANGUAGE = "en";

    public static final String PRODUCT_LINE_BACKUP = "backup";
    public static final String PRODUCT_LINE_SYNC = "sync";


	public static final int RESULT_QUIT_APP = 10;
	public static final int RESULT_DECLINE_TC = 11;
	public static final int RESULT_DECLINE_RESUME = 12;


	/**
	 * SCREEN_BRIGHT_WAKE_LOCK keeps the screen at full brightness. ACQUIRE_CAUSES_WAKEUP turns the
	 * screen on as soon as the lock is taken, and ON_AFTER_RELEASE keeps it lit a little longer
	 * after the lock is released.
	 */
	public static final int SCREEN_WAKE_LOCK = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP;

	// define time out for service status in msec
	public static final int SERVICE_STATUS_TIMEOUT = 15000;


	/**
	 * Ungrouped/Grouped group(s) export customization.
	 */
	public static final boolean UNGROUPED_VISIBLE = true;

    public static final int MASK_TYPE = 0; //no MCC

    // Sync Adapter
    /**
     * Activate the sync account activity wizard
     */
    public static final boolean SYNC_ADAPTER_LOGIN_ACTIVITY = false;
    // Logging
    /**
     * Logging tag
     */
    public static final String TAG_APP = "PHONEBACKUP";
    /**
     * Logging tag
     */
    public static final String TAG_SRV = "PHONEBACKUP_SRV";


    // Debug flag for file backup and restore over 3G
    public static final boolean DEBUG_ENABLE_FILES_3G = false;

    // Set to true to print debug and verbose log messages
	public static boolean DEBUG = true;
    /**
     * Like DEBUG, this can be overwritten at run time by a Verbose entry in the config resource.
     */
    public static boolean VERBOSE = false;

    /**
     * This is resolved with Class.forName in getSyncAccountIntent(), so it must be a fully
     * qualified class name present in the app.
     */
    public static String SYNCACCOUNT_ACTIVITY_CLASS_NAME = "com.dalvato.phonebackup.SyncAccountStatusWizard";




	/**
	 * Debug flag for APP_STATUS
	 */
	public static final boolean DEBUG_APP_STATUS = false;

	// Enable to test Reminder
	public static final boolean DEBUG_REMINDER = false;

	// Display launch history activity activity
	public static final boolean DEBUG_ACTIVITY = false;
	public static final String DEBUG_ACTIVITY_NAME = "com.dalvato.phonebackup.PhoneBackupActivity";


	public static final byte[] DEBUG_APP_STATUS_DATA = { 0, 0, 0, 1, 2, 0, 0, 0, 1, 'a' };

	public static int DEBUG_APP_STATUS_VALUE	= 1;

	/**
	 * Debug flag for simulation 1 of first use and version compare
	 */
	public static final boolean DEBUG_FIRST_USE = false;

	// Enable to test MCC specific scenario
	public static final boolean DEBUG_SIM_MCC = false;


	/**
	 * Debug flag for simulation 2 of first use and version compare
	 */
	public static final boolean DEBUG_FIRST_USE_STIMULATION = false;

	/**
	 * Debug flag for always remaining in first use version mode.
	 */
	public static final boolean DEBUG_NO_FIRST_USE = false;

	/**
	 * Debug flag always simulating sim change.
	 */
	public static final boolean SIMULATE_SIM_SWAP = false;

	/**
	 * Debug flag always considering that no network is present.
	 */
	public static final boolean DEBUG_NO_NETWORK = false;

	/**
	 * Set to true of you want terms validation screen
	 */
	public static boolean TERMS_VALIDATION = true;

    /**
     * Set to true of you want terms validation screen for FR SIM card
     */
    public static boolean TERMS_VALIDATION_FR_SIMCARD = true;

	/**
	 * Set to true to launch a first synchronization
	 */

	public static boolean LAUNCH_FIRST_SYNC = false;

	/**
	 * Set to true of you want a screen requesting Contact Source choice at
	 * first use when saved contact source have been removed
	 */
	public static boolean FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION = false;
	/**
	 * Set to true to force a Slow Sync after a Synchro in Export Mode
	 */
	public static boolean ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC = false;


	/**
	 * Set to true to display a specific screen for mandatory update
	 */
	public static boolean ENABLE_FORCE_UPDATE_SCREEN = false;


	/**
	 * Set to true to allow local Image folder disable
	 */
	public static boolean ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE = false;

	public static boolean DISABLE_REMAINDER = false;

    public static boolean SHOW_NOTIFICATION = true;

	/**
	 * Set to true to activate SIM changed detection into main activity
	 * 
	 */

	public static boolean LAUNCH_SIM_IMPORT = true;


	/**
	 * Set to N in order to trigger backup notification once every N changes
	 * 0 disables the feature
	 */
	public static int AFTER_N_CHANGES = 0;

    /**
     * Set to true to allow an OCC server URL and a Sync server URL to be entered in SettingsActivity
     */
    public static boolean EDIT_SYNC_URL = false;
    public static boolean EDIT_SYNC_URL_WIFI = false;
    public static boolean EDIT_SYNC_OCC_URL = false;
    public static boolean EDIT_SYNC_OCC_URL_WIFI = false;

    /**
     * Set to true to allow an OCC request
     */
    public static boolean ENABLE_OCC_REQUEST = false;

    /**
     * Set to true Display Settings Option menu
     */
    public static boolean ENABLE_SETTING_OPTION_MENU = false;

    /**
     * Enable popup Complete when synchronization error is a network problem
     */
    public static boolean ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = false;

	/**
	 * Set to true in order to enable MCC specific behaviour
	 */
	public static boolean MCC_SPECIFIC_BEHAVIOUR = false;

	public static boolean ENABLE_BUTTON_WIFI_SETTINGS = false;

    /**
     * Configuring display of sync history (Display Multiple History || Display Complete History)
     */
    public static boolean DISPLAY_MULTIPLE_HISTORY = false;
    public static boolean DISPLAY_COMPLETE_HISTORY = false;
    public static boolean DISPLAY_HISTORY_IN_TABS = false;

	/**
	 * Make first scheduling requiring N+1 detection
	 */
	public static boolean FIRST_SCHEDULE_N_1 = false;


	public static String APP_STATUS_URL = "";

	public static boolean SELECT_DBS_FOR_AUTO_SYNC = false;

    /**
     * Set to true to perform Wifi authentication at launch
     */
    public static boolean CHECK_WIFI_AUTH_AT_LAUNCH = false;
    public static boolean FIRSTUSE_ENABLE_WIFI = false;

    /**
     * Size limit above which a file will generate an alert at BACKUP time.
     * Default value 50*1024*1024 = 50MB
     */
    public static int ALERT_FILE_BACKUP_SIZE = 50 * 1024 * 1024;

    public static int ALERT_PHOTO_RESTORE_COUNT = 15;
    public static int ALERT_VIDEO_RESTORE_COUNT = 5;

    public static int THUMB_PAGE_SIZE = 12;
    public static int THUMB_PAGE_COUNT = 2;

/* **************************************************************************************
    SYNC CONFIGURATION
 **************************************************************************************** */
    /**
     * Define value of the android account name
     */
    public static String SYNC_ACCOUNT_NAME = PRODUCT_NAME;
    /**
     * Define value of the android account type
     */
    public static String SYNC_ACCOUNT_TYPE = PACKAGE_NAME + ".voxsyncadapter";
    /**
     * OCC requests endpoint for synchronization
     */
    public static String SYNC_OCC_URL = "";
    public static String SYNC_OCC_WIFI_URL = "";

    public static boolean SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = true;

    /**
	 * Font activation flag
	 */
	// indicates if the custom font is enabled or not
	public static final boolean FONT_ENABLED = false;

	/**
	 * An instance built this way leaves every static field at its default, because nothing is
	 * parsed.
	 */
	public AppConfig() {

	}

    /**
     * Reads config entries from an XML resource into the static fields through parameter(). Only
     * elements inside a Main element (name matched ignoring case) are applied; everything else in
     * the file is skipped.
     */
    protected void parse(final Resources a_Ressources, final int a_Id) {
        XmlResourceParser parser = a_Ressources.getXml(a_Id);
        int eventType;

        try {
            // discard any markup, look for Main entry
            boolean mainSection = false;
            eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_DOCUMENT) {
                    // NOP
                } else if (eventType == XmlResourceParser.END_DOCUMENT) {
                    // NOP
                } else if (eventType == XmlResourceParser.START_TAG) {
                    // The Main element's own attributes are never applied. A nested Main would
                    // start the section again.
                    if (parser.getName().equalsIgnoreCase("Main")) {
                        mainSection = true;
                    } else if (parser.getAttributeCount() > 0) {
                        // Entries before the first Main opens, or after any Main closes, are
                        // ignored even if they carry a value attribute.
                        if (mainSection) {
                            // Only the first attribute counts, and its name must be exactly
                            // "value", case-sensitive, unlike the element names. An element with
                            // its value in a later attribute is ignored.
                            if (parser.getAttributeName(0).equals("value")) {
                                parameter(parser.getName(), parser.getAttributeValue(0));
                            }
                        }
                    }
                } else if (eventType == XmlResourceParser.END_TAG) {
                    // Any closing Main ends the section, so with nested Main elements, entries
                    // after the inner one closes are dropped.
                    if (parser.getName().equalsIgnoreCase("Main")) {
                        mainSection = false;
                    } // main section
                } // start tag
                // If next() throws, the loop ends early, but fields already set by earlier entries
                // keep their new values.
                eventType = parser.next();
            }
        } catch (IOException e) {
            // Whether this is logged depends on DEBUG as it stands now, which a Debug entry
            // earlier in the same file may already have changed.
            if (DEBUG) Log.e(TAG_APP, "AppConfig ", e);
        } catch (XmlPullParserException e) {
            if (DEBUG) Log.e(TAG_APP, "AppConfig ", e);
        } finally {
            parser.close();
        }
    }

	/**
	 * Parsing writes static fields, so building this instance changes configuration for the whole
	 * process. The last parse wins.
	 */
	public AppConfig(Resources a_Ressources) {
        this();
        // A NumberFormatException from an integer entry is not caught by parse and propagates out
        // of this constructor.
        parse(a_Ressources, R.xml.servicefactory);
    }

	/**
	 * Maps one entry name, matched ignoring case, onto its static field. Unknown names are ignored
	 * silently. Boolean values go through Boolean.parseBoolean, so anything but "true" in any
	 * case, including null or "1", yields false.
	 */
	public void parameter(String a_Name, String a_Value) {

		if (a_Name.equalsIgnoreCase("Debug")) {
            DEBUG = Boolean.parseBoolean(a_Value);

        } else if (a_Name.equalsIgnoreCase("Verbose")) {
            VERBOSE = Boolean.parseBoolean(a_Value);

        } else if (a_Name.equalsIgnoreCase("TermsValidation")) {
			TERMS_VALIDATION = Boolean.parseBoolean(a_Value);
			// Because DEBUG is read here, a Debug entry must come before TermsValidation in the
			// file for this log line to follow it.
			if (DEBUG)
				Log.d(TAG_APP, "-----TERMS_VALIDATION-----" + TERMS_VALIDATION);
        } else if (a_Name.equalsIgnoreCase("TermsValidationForFRSim")) {
            TERMS_VALIDATION_FR_SIMCARD = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("LaunchFirstSync")) {
			LAUNCH_FIRST_SYNC = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ForceFirstUseContactSourceNotification")) {
			FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSlowSyncAfterExportModeSync")) {
			ENABLE_SLOW_SYNC_AFTER_EXPORT_MODE_SYNC = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableForceUpdateScreen")) {
			ENABLE_FORCE_UPDATE_SCREEN = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("LaunchSimImport")) {
			LAUNCH_SIM_IMPORT = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("MccSpecificBehaviour")) {
			MCC_SPECIFIC_BEHAVIOUR = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("AfterNChanges")) {
			// Integer entries use Integer.parseInt. A blank, decimal or out-of-range value throws
			// instead of keeping the default.
			AFTER_N_CHANGES = Integer.parseInt(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditSyncUrl")) {
            if (DEBUG) Log.d(TAG_APP, "@@@@@@@@@edit sync occ url=====" + EDIT_SYNC_OCC_URL);
			EDIT_SYNC_URL = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditSyncUrlWifi")) {
			EDIT_SYNC_URL_WIFI = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditSyncOccUrl")) {
			EDIT_SYNC_OCC_URL = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditSyncOccUrlWifi")) {
			EDIT_SYNC_OCC_URL_WIFI = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSettingsOptionMenu")) {
			ENABLE_SETTING_OPTION_MENU = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableCompletePopupNetworkIssue")) {
			ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableButtonWifiSettings")) {
			ENABLE_BUTTON_WIFI_SETTINGS = Boolean.parseBoolean(a_Value);
            } else if (a_Name.equalsIgnoreCase("DisplayMultipleHistory")) {
                DISPLAY_MULTIPLE_HISTORY = Boolean.parseBoolean(a_Value);
            } else if (a_Name.equalsIgnoreCase("DisplayCompleteHistory")) {
                DISPLAY_COMPLETE_HISTORY = Boolean.parseBoolean(a_Value);
            } else if (a_Name.equalsIgnoreCase("DisplayHistoryInTabs")) {
                DISPLAY_HISTORY_IN_TABS = Boolean.parseBoolean(a_Value);
            } else if (a_Name.equalsIgnoreCase("DelayFirstScheduleN1")) {
			FIRST_SCHEDULE_N_1 = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("SyncAccountName")) {
			// Overrides the default derived from PRODUCT_NAME, giving "phonebackup".
			SYNC_ACCOUNT_NAME = a_Value;
		} else if (a_Name.equalsIgnoreCase("SyncAccountType")) {
			// Overrides the default "com.dalvato.phonebackup.voxsyncadapter", built as
			// PACKAGE_NAME plus the suffix.
			SYNC_ACCOUNT_TYPE = a_Value;
		} else if (a_Name.equalsIgnoreCase("SelectDbsForAutoSync")) {
			SELECT_DBS_FOR_AUTO_SYNC = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("CheckWifiAuthAtLaunch")) {
			CHECK_WIFI_AUTH_AT_LAUNCH = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("FirstUseEnableWifi")) {
            FIRSTUSE_ENABLE_WIFI = Boolean.parseBoolean(a_Value);
                } else if (a_Name.equalsIgnoreCase("AlertFileBackupSize")) {
                    // The value is in bytes and must fit an int, up to 2147483647. For example, 50
                    // MB is written as 52428800.
                    ALERT_FILE_BACKUP_SIZE = Integer.parseInt(a_Value);
                } else if (a_Name.equalsIgnoreCase("AlertPhotoRestoreCount")) {
                    ALERT_PHOTO_RESTORE_COUNT = Integer.parseInt(a_Value);
                } else if (a_Name.equalsIgnoreCase("AlertVideoRestoreCount")) {
                    ALERT_VIDEO_RESTORE_COUNT = Integer.parseInt(a_Value);
                } else if (a_Name.equalsIgnoreCase("ThumbPageSize")) {
                    THUMB_PAGE_SIZE = Integer.parseInt(a_Value);
                } else if (a_Name.equalsIgnoreCase("ThumbPageCount")) {
                    THUMB_PAGE_COUNT = Integer.parseInt(a_Value);
                } else if (a_Name.equalsIgnoreCase("SyncOccUrl")) {
			SYNC_OCC_URL = a_Value;
        } else if (a_Name.equalsIgnoreCase("SyncOccWiFiUrl"))  {
            SYNC_OCC_WIFI_URL = a_Value;
        } else if (a_Name.equalsIgnoreCase("EnableOccRequest")) {
            ENABLE_OCC_REQUEST = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ShowNotification")) {
			SHOW_NOTIFICATION = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableMultimediaDeactivation")) {
			ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("DisableRemainder")) {
			DISABLE_REMAINDER = Boolean.parseBoolean(a_Value);
		}
	}

    /**
     * Never returns null. If the class cannot be loaded, an empty Intent with no component is
     * returned, so callers get an intent that names no activity.
     */
    public static Intent getSyncAccountIntent(final Context a_Context) {
        Intent intent = new Intent();
        try {
            // The class is looked up by name through reflection. Renaming or moving that activity
            // will not fail the build, only this lookup at run time.
            intent = new Intent(a_Context, Class.forName(SYNCACCOUNT_ACTIVITY_CLASS_NAME));
        } catch (ClassNotFoundException e) {
            if (DEBUG) Log.e(AppConfig.TAG_APP, "getMainActivityIntent ClassNotFoundException " + e.getMessage());
            // The stack trace is printed even when DEBUG is false.
            e.printStackTrace();
        }
        return intent;
    }
}
