/*
 * Turns sync progress broadcasts into Handler messages for the UI. onReceive checks the intent
 * action, reads its extras, fills a Bundle under the MESSAGE_* keys together with a step text
 * loaded from string resources, and sends it to the Handler given to the constructor. Sync-state
 * broadcasts with an unmapped state, or item-count states reporting zero items, return early and
 * send nothing. Every other path sends one message, including an action that no branch matches.
 * The sync type given at construction only changes which suspending text is shown.
 */
package com.dalvato.phonebackup.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

/*################################################################
# File      :  SyncObserver.java
# Content   :  Observe sync progress message and pass them to user UI
# 			   via handler message.
###################################################################*/
public class SyncObserver extends BroadcastReceiver {
    private static final String TAG = "SyncObserver - ";

    /**
     * Values for the syncType constructor argument; onReceive compares them only when it picks the
     * suspending text for state 6.
     */
    public final static int         SYNC_TYPE_BACKUP  = 0x01;
    public final static int         SYNC_TYPE_RESTORE = 0x02;
    public final static int         SYNC_TYPE_2WAY    = 0x03;
    private        Runnable         mUpdateResults;                           // callback to update Ui
    private        Handler          mHandler;                                 // handler for Ui update
    /**
     * Bundle keys the receiving Handler reads from Message.getData(); a key is absent when the
     * branch taken does not set it, so readers must allow for missing values.
     */
    public static final String      MESSAGE_SYNC_STEP      = "SyncStep";      // synchronisation step
    public static final String      MESSAGE_ITEM_CURRENT   = "ItemCurrent";   // synchronisation item currently sync
    public static final String      MESSAGE_ITEM_NAME      = "ItemName";      // synchronisation item name
    public static final String      MESSAGE_ITEMS_COUNT    = "ItemsCount";    // synchronisation items count
    public static final String      MESSAGE_SIZE_CURRENT   = "SizeCurrent";   // synchronisation item size currently sync
    public static final String      MESSAGE_SIZE_TOTAL     = "SizeTotal";     // synchronisation total size
    public static final String      MESSAGE_SYNC_ERROR     = "SyncError";     // synchronisation error code
    public static final String      MESSAGE_SYNC_STATUS    = "SyncStatus";    // synchronisation success status
    public static final String      MESSAGE_DATABASE_ID    = "DatabaseId";    // synchronisation currently synchronized database
    /**
     * Context used to load the step strings, kept from construction rather than taken from the
     * onReceive argument.
     */
    private Context                 mContext;
    private int                     mSyncType;

    /**
     * Constructor
     *
     * @param context      application context
     * @param handler      the handler receiving the progress messages
     * @param updateResult the handler callback for Ui update
     * @param syncType     type of synchronization
     */
    public SyncObserver(Context context, Handler handler, Runnable updateResult, int syncType) {
        mContext       = context;
        mSyncType      = syncType;
        mHandler       = handler;
        mUpdateResults = updateResult;
    }

    /**
     * on receive observer
     *
     * @param context application context
     * @param intent  the sync broadcast intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onReceive " + intent.getAction());

        // Stays empty when the matched branch sets no step text, for example an unmatched action
        // or a cannot-start code of 8219, and the empty string is still sent under
        // MESSAGE_SYNC_STEP.
        String  syncStep = "";
        Message msg      = new Message();
        Bundle  b        = new Bundle();
        long    tmp;
        long    currentSize;

        // convert intent to message according to the action we request
        if (intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.syncstate")) {
            // synchronisation state
            int state = intent.getIntExtra("syncstate", -1);
            // A missing syncstate extra reads as -1, which reaches default and returns without a
            // message.
            switch(state) {
                case 0:
                    syncStep = mContext.getString(R.string.sync_intializing);
                    break;
                case 1:
                    syncStep = mContext.getString(R.string.sync_connecting);
                    break;

                case 2:
                    syncStep = mContext.getString(R.string.sync_authenticating);
                    break;

                // Item transfer progress: name, item index and bytes done are always sent, while
                // the total is added only when it is larger than the bytes done.
                case 4:
                    b.putCharSequence(MESSAGE_ITEM_NAME, intent.getStringExtra("itemname"));
                    b.putLong(MESSAGE_ITEM_CURRENT, intent.getLongExtra("currentitem", 0));
                    currentSize = intent.getLongExtra("currentsize", 0);
                    b.putLong(MESSAGE_SIZE_CURRENT, currentSize);
                    tmp = intent.getLongExtra("size", 0);
                    // Example: size 5000 and currentsize 1200 puts a total of 5000; a missing size
                    // reads as 0, so no total key is put.
                    if (tmp > currentSize) {
                        b.putLong(MESSAGE_SIZE_TOTAL, tmp);
                    }

                    syncStep = mContext.getString(R.string.sync_send_item);

                    break;

                // Same extras as state 4, shown with the receive text instead of the send text.
                case 5:
                    b.putCharSequence(MESSAGE_ITEM_NAME, intent.getStringExtra("itemname"));
                    b.putLong(MESSAGE_ITEM_CURRENT, intent.getLongExtra("currentitem", 0));
                    currentSize = intent.getLongExtra("currentsize", 0);
                    b.putLong(MESSAGE_SIZE_CURRENT, currentSize);
                    tmp = intent.getLongExtra("size", 0);
                    if (tmp > currentSize) {
                        b.putLong(MESSAGE_SIZE_TOTAL, tmp);
                    }

                     syncStep = mContext.getString(R.string.sync_receive_item);

                    break;

                // Any mSyncType other than restore or backup, including SYNC_TYPE_2WAY, gets the
                // generic suspending text.
                case 6:
                    if (mSyncType == SYNC_TYPE_RESTORE) {
                        syncStep = mContext.getString(R.string.sync_restore_suspending);
                    } else if (mSyncType == SYNC_TYPE_BACKUP) {
                        syncStep = mContext.getString(R.string.sync_backup_suspending);
                    } else {
                        syncStep = mContext.getString(R.string.sync_sync_suspending);
                    }
                    break;

                case 7:
                    syncStep = mContext.getString(R.string.sync_suspended);
                    break;

                case 11:
                    syncStep = mContext.getString(R.string.sync_checking_differences);
                    break;

                case 12:
                    // The long itemcount is narrowed to int before the test; only a non-zero count
                    // sends the count, database id and total size with the send text.
                    if ( (int) intent.getLongExtra("itemcount", 0) != 0) {
                        b.putInt(MESSAGE_ITEMS_COUNT, (int) intent.getLongExtra("itemcount", 0));
                        b.putInt(MESSAGE_DATABASE_ID,  (int) intent.getLongExtra("databaseid", 0));

                        syncStep = mContext.getString(R.string.sync_send_item);

                        b.putLong(MESSAGE_SIZE_TOTAL, intent.getLongExtra("size", 0));
                    } else {
                        // A zero or missing item count sends no message at all.
                        return;
                    }
                    break;

                // Receive-side twin of state 12, using the receive text.
                case 13:
                    if ( (int) intent.getLongExtra("itemcount", 0) != 0) {
                        b.putInt(MESSAGE_ITEMS_COUNT, (int) intent.getLongExtra("itemcount", 0));
                        b.putInt(MESSAGE_DATABASE_ID,  (int) intent.getLongExtra("databaseid", 0));

                        syncStep = mContext.getString(R.string.sync_receive_item);

                        b.putLong(MESSAGE_SIZE_TOTAL, intent.getLongExtra("size", 0));
                    } else {
                        return;
                    }
                    break;

                case 14:
                    syncStep = mContext.getString(R.string.sync_finalizing);
                    break;

                case 18:
                    syncStep = mContext.getString(R.string.sync_checking_differences);
                    break;

                // States not listed, such as 3 or 8, are dropped without a message.
                default:
                    return;
            }
        } else if (intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.syncterminated")) {
            // sync operation ended
            // retrieve synchronisation success and error code
            b.putBoolean(MESSAGE_SYNC_STATUS, intent.getBooleanExtra("syncok", true));
            // Missing extras default to success true and error code 0.
            b.putInt(MESSAGE_SYNC_ERROR, intent.getIntExtra("syncretcode", 0));
            syncStep = mContext.getString(R.string.sync_terminated);
        } else if (intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.synccannotstart")) {
            // sync operation has not started
            int errorCode = intent.getIntExtra("syncretcode", 0);

            // every code except 8219 is reported as a failure
            if (errorCode != 8219) {
                // The incoming code is replaced by the fixed code 8196, with a false status and
                // the forbidden text.
                b.putInt(MESSAGE_SYNC_ERROR, 8196);
                b.putBoolean(MESSAGE_SYNC_STATUS, false);
                syncStep = mContext.getString(R.string.sync_forbidden);
            }
            // putInt on an existing key overwrites it, so for 8217 the bundle ends with error 8217
            // while keeping the false status and forbidden text set just above; for 8219 neither
            // block runs.
            if (errorCode == 8217) {
                b.putInt(MESSAGE_SYNC_ERROR, errorCode);
            }
        } else if (intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.wifiauthrequested")) {
            // The sync ended asking for the Wi-Fi authentication, which the screen handles as
            // "authentication needed"
            b.putInt(MESSAGE_SYNC_ERROR, 8232);
            // Status is forced to false, so this ending is reported as an unsuccessful sync with
            // code 8232.
            b.putBoolean(MESSAGE_SYNC_STATUS, false);
            syncStep = mContext.getString(R.string.sync_terminated);
        }

        // Step text is written last so every sent message carries it, even when it is empty.
        b.putString(MESSAGE_SYNC_STEP, syncStep);
        msg.setData(b);
        // The Message has what 0 and no callback, so the Handler can tell messages apart only by
        // the Bundle contents; it is handled on the Handler's own thread.
        mHandler.sendMessage(msg);

    }
}
