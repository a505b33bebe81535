package com.dalvato.service.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

/**
 * Counts the changes of the phone's contacts in the "after N changes" backup mode (5). At the
 * AppConfig.AFTER_N_CHANGES-th change it raises popupAfterNChanges, which the main screen shows,
 * and stops counting until it is set again.
 */
public class SyncContactObserver extends ContentObserver {

    private static final String TAG = "SyncContactObserver - ";

    private static SyncContactObserver sObserver;

    private static int sChanges;

    private final Context mContext;

    private SyncContactObserver(Context a_Context) {
        super(new Handler(Looper.getMainLooper()));
        mContext = a_Context;
    }

    /**
     * Starts counting when the backup mode is 5 and AFTER_N_CHANGES is set; the count goes on from
     * where it was.
     * @param a_Context the context
     */
    public static void setObserver(Context a_Context) {
        setObserver(a_Context, false);
    }

    /**
     * Starts counting when the backup mode is 5 and AFTER_N_CHANGES is set.
     * @param a_Context the context
     * @param a_Reset true to count from 0
     */
    public static synchronized void setObserver(Context a_Context, boolean a_Reset) {
        if (a_Reset) {
            sChanges = 0;
        }
        if (sObserver == null && AppConfig.AFTER_N_CHANGES > 0
                && PreferenceManagerSql.getInt(a_Context, PreferencesManager.PREFS_NAME, "backupmode", 1) == 5) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setObserver");
            sObserver = new SyncContactObserver(a_Context.getApplicationContext());
            a_Context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, sObserver);
        }
    }

    /**
     * Stops counting.
     * @param a_Context the context
     */
    public static synchronized void unsetObserver(Context a_Context) {
        if (sObserver != null) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "unsetObserver");
            a_Context.getContentResolver().unregisterContentObserver(sObserver);
            sObserver = null;
        }
    }

    @Override
    public void onChange(boolean a_SelfChange) {
        synchronized (SyncContactObserver.class) {
            if (sObserver != this) {
                return;
            }
            sChanges++;
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onChange " + sChanges + "/" + AppConfig.AFTER_N_CHANGES);
            if (sChanges >= AppConfig.AFTER_N_CHANGES) {
                sChanges = 0;
                PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, PreferencesManager.PREFS_PROMPT_CHANGES, true);
                unsetObserver(mContext);
            }
        }
    }
}
