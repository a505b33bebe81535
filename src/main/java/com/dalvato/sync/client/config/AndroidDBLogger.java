package com.dalvato.sync.client.config;

import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * The sync client's log: debug lines while AppConfig.DEBUG is on, errors always.
 */
public class AndroidDBLogger {

    protected static final String TAG = "PHONEBACKUP_SYNC";

    public static void debug(String a_Message) {
        if (AppConfig.DEBUG) Log.d(TAG, a_Message);
    }

    public static void debug(Throwable a_Throwable) {
        if (AppConfig.DEBUG) Log.d(TAG, "", a_Throwable);
    }

    public static void error(Throwable a_Throwable) {
        Log.e(TAG, "", a_Throwable);
    }
}
