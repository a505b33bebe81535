/*
 * Registers a receiver for ACTION_IMPORT_CLOSE at creation. Each onStart builds a SimContactImport
 * with this object as its listener and runs the query and the import on a "SimImport" thread, and
 * a start is refused while the previous thread is alive. The import calls back the send methods,
 * and each one turns its value into a broadcast limited to this package for the import screen. The
 * close broadcast and onDestroy both cancel the current import through cancelImport.
 */
package com.dalvato.service.sim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

import java.util.Map;

/**
 * Service component importing the SIM card's contacts. Each targeted start runs one import on its
 * own thread and broadcasts its progress to the import screen; the screen's close action cancels it.
 */
public class SimManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener {

    private static final String TAG = "SimManager - ";

    /** Sent by the import screen to stop the import */
    public static final String ACTION_IMPORT_CLOSE = "com.dalvato.phonebackup.SimManager.action.importclose";

    private Context mContext;

    /**
     * The latest import started; it is not cleared when its thread ends.
     */
    private SimContactImport mImport;

    private Thread mThread;

    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "import close");
            cancelImport();
        }
    };

    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
        super.onCreate(a_Manager, a_Parameters, a_ShareObjects);
        mContext = (Context) a_Manager.getContext();
        IntentFilter filter = new IntentFilter(ACTION_IMPORT_CLOSE);
        // Build.VERSION.SDK holds the API level as a string. From level 33 the receiver is
        // registered as not exported.
        if (Integer.parseInt(Build.VERSION.SDK) >= 33) {
            mContext.registerReceiver(mCloseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mCloseReceiver, filter);
        }
    }

    /**
     * Nothing runs when the service starts: only a targeted start imports.
     */
    @Override
    public boolean isStarted() {
        return true;
    }

    /**
     * Starts an import unless one is running.
     */
    @Override
    public synchronized void onStart(Object a_Params) {
        // onStart and cancelImport lock on this object, so a cancel sees either the previous
        // import or the new one, never a pair that is half set.
        if (mThread != null && mThread.isAlive()) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onStart, import already running");
            return;
        }
        // A final local copy, so the thread keeps working on this instance even if mImport is
        // replaced later.
        final SimContactImport simImport = new SimContactImport(mContext, this);
        mImport = simImport;
        mThread = new Thread(new Runnable() {
            public void run() {
                if (simImport.startQuery()) {
                    simImport.invokeImport();
                } else {
                    Log.w("PHONEBACKUP_SRV", TAG + "no SIM card to read");
                    // Without a SIM cursor an end with count 0 is still broadcast, so the screen
                    // receives an end in every case.
                    sendEnd(0);
                }
            }
        }, "SimImport");
        mThread.start();
    }

    @Override
    public void onDestroy() {
        mContext.unregisterReceiver(mCloseReceiver);
        // The thread is not joined, so it may still be running when onDestroy returns.
        cancelImport();
        super.onDestroy();
    }

    private synchronized void cancelImport() {
        if (mImport != null) {
            mImport.cancel();
        }
    }

    private void send(String a_Action, int a_Value) {
        // setPackage keeps the broadcast within this application's own receivers.
        mContext.sendBroadcast(new Intent(a_Action).setPackage(mContext.getPackageName())
                .putExtra(UIImportBroadcastReceiver.EXTRA_VALUE, a_Value));
    }

    public void sendCount(int a_Count) {
        send(UIImportBroadcastReceiver.ACTION_IMPORT_COUNT, a_Count);
    }

    public void sendEnd(int a_Count) {
        send(UIImportBroadcastReceiver.ACTION_IMPORT_END, a_Count);
    }

    /**
     * End of one step of the import.
     */
    public void sendEnd() {
        // This overload sends a step event carrying 0. It differs from sendEnd(int), which sends
        // the final end, and SimContactImport calls this one after its loop.
        send(UIImportBroadcastReceiver.ACTION_IMPORT_STEP, 0);
    }

    public void sendText(int a_StringId) {
        send(UIImportBroadcastReceiver.ACTION_IMPORT_TEXT, a_StringId);
    }

    public void sendItemName(String a_ItemName) {
        // Unlike the other send methods, the item name travels in EXTRA_NAME instead of
        // EXTRA_VALUE.
        mContext.sendBroadcast(new Intent(UIImportBroadcastReceiver.ACTION_IMPORT_ITEM_NAME).setPackage(mContext.getPackageName())
                .putExtra(UIImportBroadcastReceiver.EXTRA_NAME, a_ItemName));
    }

    public void sendProgress(int a_Increment) {
        send(UIImportBroadcastReceiver.ACTION_IMPORT_PROGRESS, a_Increment);
    }
}
