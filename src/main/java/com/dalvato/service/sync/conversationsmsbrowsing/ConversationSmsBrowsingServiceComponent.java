/*
 * Turns two local broadcast actions into delete-sync requests and reacts to the sync client's
 * status broadcasts by purging rows from the browsing content provider. onCreate reads two config
 * values into static fields and keeps the service manager's context. onStart registers the
 * receiver on that context and onDestroy unregisters it, so onCreate must run before onStart.
 * syncDeletedConversations and syncDeletedSms collect the server ids of rows flagged is_deleted=1
 * and broadcast a startsync intent carrying them. When a later syncterminated broadcast reports
 * success for the same database value, the receiver deletes those flagged rows locally.
 */
package com.dalvato.service.sync.conversationsmsbrowsing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationSmsBrowsingServiceComponent extends BAbstractServiceComponent {

    // Debug
    private static final String TAG = ConversationSmsBrowsingServiceComponent.class.getName() + " - ";

    //Sync Intents
    public static final String ACTION_SYNC_DELETED_CONVERSATIONS = "ACTION_SYNC_DELETED_CONVERSATIONS";
    public static final String ACTION_SYNC_DELETED_SMS = "ACTION_SYNC_DELETED_SMS";


    /**
     * Default of 30 used when the config omits the key; because both fields are static, the values
     * read by the last onCreate are what every caller of the getters sees.
     */
    private static int sSmsExpirationDelay = 30;
    private static int sNbItemPerPage = 30;


    private Context mContext;

    /** Will receive Intent broadcasts */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The main thread runs this callback when registerReceiver gets no handler, so the
            // provider queries and deletes done here and in the sync methods run on it too.
            final String action = intent.getAction();

            if (ACTION_SYNC_DELETED_CONVERSATIONS.equals(action)) {
                // Sync deleted conversations
                syncDeletedConversations(context);
            } else if (ACTION_SYNC_DELETED_SMS.equals(action)) {
                // Sync deleted sms
                syncDeletedSms(context);
            } else if ("com.dalvato.sync.client.phonebackup.syncterminated".equals(action)) {
                // Only the first element of syncmodes and syncdbs is examined. The mode 2003 and
                // the database values 65536 and 131072 are the same values the sync methods below
                // put in their startsync intents, so this branch closes that round trip. A failed
                // sync (syncok false or absent) leaves the flagged rows, so a later
                // ACTION_SYNC_DELETED_* broadcast sends them again.
                final int[] syncModes = intent.getIntArrayExtra("syncmodes");
                if (syncModes.length > 0 && syncModes[0] == 2003) {
                    if (intent.getBooleanExtra("syncok", false)) {
                        final int[] syncDbs = intent.getIntArrayExtra("syncdbs");
                        if (syncDbs.length > 0) {
                            final int syncDb = syncDbs[0];
                            if (syncDb == 65536) {
                                // Successful Delete Sync for conversations
                                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"Delete sync terminated for conversations: purging cache");
                                // Removes only rows already flagged is_deleted=1, i.e. the ones
                                // whose server ids were just sent for deletion.
                                mContext.getContentResolver().delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, 
                                        "is_deleted=1", null);
                            } else if (syncDb == 131072) {
                                // Successful Delete Sync for sms
                                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"Delete sync terminated for sms: purging cache");
                                mContext.getContentResolver().delete(ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.CONTENT_URI, 
                                        "is_deleted=1", null);
                            }
                        }
                    }
                }
            } else if ("com.dalvato.sync.client.phonebackup.syncstate".equals(intent.getAction())) {
                // Both extras default to -1 when absent, which matches none of the compared
                // values, so such a broadcast is ignored.
                final int syncState = intent.getIntExtra("syncstate", -1);
                final long databaseId = intent.getLongExtra("databaseid", -1);
                if (syncState == 13) {
                    if (databaseId == 65536) {
                        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onReceive intent="+intent);
                        // The size extra is a long narrowed to int; a missing extra gives -1 and
                        // does not trigger the purge.
                        final int nbChanges = (int)intent.getLongExtra("size", -1);
                        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "nbChanges=" + nbChanges);
                        // Unlike the delete-sync branch, this removes the unflagged rows
                        // (is_deleted=0) and keeps any still waiting for a delete sync.
                        if (nbChanges == 0) {
                            // No changes reported: purge the previously synced conversations
                            mContext.getContentResolver().delete(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, 
                                    "is_deleted=0", null);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        // An absent key keeps the default; a non-numeric value makes parseInt throw
        // NumberFormatException out of onCreate.
        final String strSmsExpirationDelayT = a_ConfigParams.get("SmsExpirationDelay");
        if (strSmsExpirationDelayT != null) {
            sSmsExpirationDelay = Integer.parseInt(strSmsExpirationDelayT);
        }
        final String strNbItemPerPage = a_ConfigParams.get("NbItemPerPage");
        if (strNbItemPerPage != null) {
            sNbItemPerPage = Integer.parseInt(strNbItemPerPage);
        }

        // onStart, onDestroy and the receiver all use this context, which is why onCreate must
        // come first.
        mContext = (Context)a_ServiceManager.getContext();
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void onStart(Object a_BundleParams) {
        super.onStart(a_BundleParams);

        // Register events
        final IntentFilter intentFilter = new IntentFilter(ACTION_SYNC_DELETED_CONVERSATIONS);
        intentFilter.addAction(ACTION_SYNC_DELETED_SMS);
        intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncterminated");
        intentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstate");

        // Not exported, so other apps cannot send these actions to this receiver.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Unregister events
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public List getDatabaseComponents() {
        List l_Components = new ArrayList(1);
        // A new provider instance is built on every call.
        l_Components.add(new ConversationSmsBrowsingContentProvider());
        return l_Components;
    }

    public static int getSmsExpirationDelay() {
        return sSmsExpirationDelay;
    }

    public static int getNbItemPerPage() {
        return sNbItemPerPage;
    }

    /**
     * Starts a delete sync for the conversations marked as deleted.
     */
    protected void syncDeletedConversations(final Context context) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"syncDeletedConversations");

        // Compute the cookie
        final long cookie = System.currentTimeMillis();

        // Prepare sync intent
        final Intent i = new Intent("com.dalvato.sync.client.phonebackup.startsync");
        i.putExtra("cookies", cookie);
        // These values must stay equal to the ones tested in the syncterminated branch, or the
        // local purge after a successful sync never happens.
        i.putExtra("databases", new int[] {65536});
        i.putExtra("syncmodes", new int[] {2003});

        // Retrieve all the conversation items with is_deleted=1
        final List<String> deletedItemsIds = new ArrayList<String>();
        // Only server_id is projected, so it is read as column 0 below.
        final Cursor deletedItemsCursor = context.getContentResolver().query(ConversationSmsBrowsingContentProvider.ConversationBrowsingColumns.CONTENT_URI, 
                new String[] {"server_id"}, 
                "is_deleted=1", 
                null, null);
        try {
            while (deletedItemsCursor.moveToNext()) {
                deletedItemsIds.add(deletedItemsCursor.getString(0));
            }
        }
        finally {
            if (deletedItemsCursor != null) {
                deletedItemsCursor.close();
            }
        }

        // With nothing flagged the method returns before sendBroadcast, so no sync is started.
        if (deletedItemsIds.size() == 0) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"syncDeletedConversations no items to delete: don't start a sync");
            return;
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"syncDeletedConversations "+deletedItemsIds.size()+" items to delete");
        }

        // Add server ids list to delete into intent extra
        i.putExtra("photoguids", (Serializable) deletedItemsIds.toArray(new String[deletedItemsIds.size()]));

        // Suspend and retry are both disabled for this sync.
        i.putExtra("suspendallowed", false);
        i.putExtra("synctype", 0);
        i.putExtra("retryallowed", false);

        context.sendBroadcast(i);
    }

    /**
     * Starts a delete sync for the sms marked as deleted.
     */
    protected void syncDeletedSms(final Context context) {
        // Same steps as syncDeletedConversations, against the sms URI and database value 131072.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"syncDeletedSms");

        // Compute the cookie
        final long cookie = System.currentTimeMillis();

        // Prepare sync intent
        final Intent i = new Intent("com.dalvato.sync.client.phonebackup.startsync");
        i.putExtra("cookies", cookie);
        i.putExtra("databases", new int[] {131072});
        i.putExtra("syncmodes", new int[] {2003});

        // Retrieve all the sms items with is_deleted=1
        final List<String> deletedItemsIds = new ArrayList<String>();
        final Cursor deletedItemsCursor = context.getContentResolver().query(ConversationSmsBrowsingContentProvider.SmsBrowsingColumns.CONTENT_URI, 
                new String[] {"server_id"}, 
                "is_deleted=1", 
                null, null);
        try {
            while (deletedItemsCursor.moveToNext()) {
                deletedItemsIds.add(deletedItemsCursor.getString(0));
            }
        }
        finally {
            if (deletedItemsCursor != null) {
                deletedItemsCursor.close();
            }
        }

        if (deletedItemsIds.size() == 0) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"syncDeletedSms no items to delete: don't start a sync");
            return;
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"syncDeletedSms "+deletedItemsIds.size()+" items to delete");
        }

        // Add server ids list to delete into intent extra
        i.putExtra("photoguids", (Serializable) deletedItemsIds.toArray(new String[deletedItemsIds.size()]));

        i.putExtra("suspendallowed", false);
        i.putExtra("synctype", 0);
        i.putExtra("retryallowed", false);

        context.sendBroadcast(i);
    }
}
