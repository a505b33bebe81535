package com.dalvato.service.sync;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * Keeps the application status the sync server gave: none, or blacklisted after a sync refused
 * with error 8206.
 */
public class SyncAppStatusManager {

    private static final String TAG = "SyncAppStatusManager - ";

    /** No status known: the application may sync */
    public static final int APP_STATUS_NONE = 0;
    /** The server refused this application */
    public static final int APP_STATUS_BLACKLISTED = 1;

    private SyncAppStatusManager() {
    }

    /**
     * Forgets the stored status, which is read again from the server.
     * @param a_Context the context
     */
    public static void reset(Context a_Context) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "reset");
        PreferenceManagerSql.setInt(a_Context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_APP_STATUS, APP_STATUS_NONE);
        PreferenceManagerSql.setBoolean(a_Context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_READ_APPSTATUS, false);
    }

    /**
     * Stores that the server refused this application.
     * @param a_Context the context
     */
    public static void setBlacklistedStatus(Context a_Context) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setBlacklistedStatus");
        PreferenceManagerSql.setInt(a_Context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_APP_STATUS, APP_STATUS_BLACKLISTED);
        PreferenceManagerSql.setBoolean(a_Context, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_READ_APPSTATUS, true);
    }
}
