package com.dalvato.service.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.BEventsManager;

/**
 * Keeps the events journal of the process: while set, the SMS journal imports the new messages
 * and follows the SMS store. The sync unsets it during its own work.
 */
public class SyncEventsManager {

    private static final String TAG = "SyncEventsManager - ";

    private static BEventsManager sEventsManager;

    private SyncEventsManager() {
    }

    /**
     * Starts the journal if it is not running; the first import runs on its own thread.
     * @param a_Context the context
     */
    public static void setObserver(Context a_Context) {
        final Context context = a_Context.getApplicationContext();
        // The journal's observers need a Looper: they are built on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sEventsManager == null) {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setObserver");
                    final BEventsManager manager = new BEventsManager(context, true);
                    sEventsManager = manager;
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            manager.open();
                        }
                    }, "SyncEventsManager");
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
            }
        });
    }

    /**
     * Stops the journal.
     * @param a_Context the context
     */
    public static void unsetObserver(Context a_Context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sEventsManager != null) {
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "unsetObserver");
                    sEventsManager.close();
                    sEventsManager = null;
                }
            }
        });
    }
}
