/*
 * Relays import progress broadcasts to an IImportUIListener. The constructor registers for the six
 * import actions, onReceive turns each action into one listener call, and close unregisters the
 * receiver. Values travel in the int extra and in the name extra. The receiver must be closed
 * through the same context it registered with.
 */
package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the progress an importer broadcasts from the service and hands it to the import screen.
 */
public class UIImportBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_IMPORT_COUNT = "com.dalvato.phonebackup.SimManager.action.importcount";
    public static final String ACTION_IMPORT_PROGRESS = "com.dalvato.phonebackup.SimManager.action.importprogress";
    public static final String ACTION_IMPORT_ITEM_NAME = "com.dalvato.phonebackup.SimManager.action.importitemname";
    public static final String ACTION_IMPORT_TEXT = "com.dalvato.phonebackup.SimManager.action.importtext";
    public static final String ACTION_IMPORT_STEP = "com.dalvato.phonebackup.SimManager.action.importstep";
    public static final String ACTION_IMPORT_END = "com.dalvato.phonebackup.SimManager.action.importend";

    /** Extra of count, progress, text and end: an int */
    public static final String EXTRA_VALUE = "value";
    /** Extra of the item name */
    public static final String EXTRA_NAME = "name";

    private final Context mContext;
    private final BImportAbstract.IImportUIListener mListener;

    /**
     * Registers itself until close().
     * @param a_Context the screen
     * @param a_Listener the screen's listener, called on the main thread
     */
    public UIImportBroadcastReceiver(Context a_Context, BImportAbstract.IImportUIListener a_Listener) {
        mContext = a_Context;
        mListener = a_Listener;
        IntentFilter filter = new IntentFilter(ACTION_IMPORT_COUNT);
        filter.addAction(ACTION_IMPORT_PROGRESS);
        filter.addAction(ACTION_IMPORT_ITEM_NAME);
        filter.addAction(ACTION_IMPORT_TEXT);
        filter.addAction(ACTION_IMPORT_STEP);
        filter.addAction(ACTION_IMPORT_END);
        // Build.VERSION.SDK is parsed as a number. From API 33 on, the receiver is registered as
        // not exported, so broadcasts sent by other apps do not reach it.
        if (Integer.parseInt(Build.VERSION.SDK) >= 33) {
            mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, filter);
        }
    }

    /**
     * Stops receiving.
     */
    public void close() {
        // Call this once per construction: a second call throws IllegalArgumentException, because
        // the receiver is no longer registered.
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        String action = a_Intent.getAction();
        // Read for every action, with 0 as the default; the item-name and step actions ignore it.
        int value = a_Intent.getIntExtra(EXTRA_VALUE, 0);
        if (ACTION_IMPORT_COUNT.equals(action)) {
            // onReceive runs on the main thread, so each listener call below does too; any action
            // outside the six is ignored.
            mListener.ImportsetCount(value);
        } else if (ACTION_IMPORT_PROGRESS.equals(action)) {
            mListener.ImportIncrementProgressBy(value);
        } else if (ACTION_IMPORT_ITEM_NAME.equals(action)) {
            mListener.ImportsetItemName(a_Intent.getStringExtra(EXTRA_NAME));
        } else if (ACTION_IMPORT_TEXT.equals(action)) {
            mListener.ImportsetText(value);
        } else if (ACTION_IMPORT_STEP.equals(action)) {
            mListener.ImportStep();
        } else if (ACTION_IMPORT_END.equals(action)) {
            mListener.ImportEnd(value);
        }
    }
}
