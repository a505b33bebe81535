/*
 * Listens for WAP push broadcasts that carry a SyncML data-sync notification and parses their
 * payload. For each server database that the sync manager recognises, it broadcasts a start-sync
 * request with a translated sync mode. onCreate takes the context and the shared sync object, then
 * registers the receiver; onDestroy unregisters it through close. Each push builds a fresh
 * BSanParser over the shared sync object. The parser's SyncParams feed launchSync, which builds
 * parallel arrays of database ids and modes for the outgoing intent.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSanParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncSanObserver extends BAbstractServiceComponent {

    private static final String ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";

    private static final String TYPE = "application/vnd.syncml.ds.notification";

    private static final String TAG = "SyncSanObserver - ";

    protected Context mContext;

    private SyncManager.SyncShareObject mSyncManager;

    private BSanParser mSanParser;

    private boolean mRegistered;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter already limits action and type; this check repeats both so that
            // only a SyncML notification push reaches the parser.
            if (intent.getAction().equals(ACTION) && intent.getType().equals(TYPE)) {
                byte[] pushData = intent.getByteArrayExtra("data");

                // An absent or empty payload is only logged; nothing is parsed or launched.
                if (pushData !=  null && pushData.length > 0) {
                    mSanParser = new BSanParser(mContext);
                    mSanParser.parse(mSyncManager, pushData);
                    // A sync is launched only when parsing yields at least one sync parameter.
                    if (mSanParser.SyncParams != null && mSanParser.SyncParams.length > 0) {
                        launchSync(mSanParser.SyncParams);
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "no data");
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters config,
    		Map shareObjects) {
        mContext = (Context) serviceManager.getContext();

        // The sync object must be in the shared map under this key, because launchSync reads it
        // for every push.
        mSyncManager = (SyncManager.SyncShareObject) shareObjects.get("SyncShareObject");

        // Registration comes last, so the context and the sync object are set before any push can
        // reach the receiver.
        registerContentObserver();
    }

    public void onUpgrade(int oldversion, int newversion) {
        //no action
    }

    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public Object onBind(Object params) {
        return null;
    }

    @Override
    public List getDatabaseComponents() {
        return null;
    }

    public void onStart(Object params) {
    }

    /**
     * Always reports started, since the receiver is live from onCreate on and onStart does
     * nothing.
     */
    public boolean isStarted() {
        return true;
    }


    protected void registerContentObserver() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "registerContentObserver");
        }

        try {
            IntentFilter filter = new IntentFilter(ACTION, TYPE);
            // Only senders holding the WAP push permission can deliver to this receiver; the null
            // handler makes onReceive run on the main thread.
            mContext.registerReceiver(mBroadcastReceiver, filter,
                    android.Manifest.permission.BROADCAST_WAP_PUSH, null);
            // Set only on success, so when the MIME type is rejected, unregisterContentObserver
            // skips the unregister call.
            mRegistered = true;
        } catch (IntentFilter.MalformedMimeTypeException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG + "registerContentObserver Exception ", e);
            }
        }

    }

    protected void unregisterContentObserver() {
        // The flag stops a second unregister, or an unregister of a receiver that was never
        // registered, which the platform rejects.
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }

    }

    public void close() {
        unregisterContentObserver();
    }


    protected void launchSync(BSanParser.TSyncParam[] syncParams) {
        // Parallel lists: entry k of dbs and entry k of modes describe the same database, so they
        // are only appended together.
        ArrayList<Integer> dbs = new ArrayList<Integer>(syncParams.length);
        ArrayList<Integer> modes = new ArrayList<Integer>(syncParams.length);
        int syncMode = 0;

        for (int i=0; i< syncParams.length; i++) {
            // map the SAN sync mode to the client sync mode
            switch (syncParams[i].SyncMode) {
                case 206:
                    syncMode = 200;
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "2 way sync");
                    }
                    break;
                case 207:
                    syncMode = 202;
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "1 way client");
                    }
                    break;
                case 208:
                    syncMode = 203;
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "client refresh");
                    }
                    break;
                case 209:
                    syncMode = 204;
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "1 way server");
                    }
                    break;
                case 210:
                    syncMode = 205;
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "server refresh");
                    }
                    break;
                // Any SAN mode outside 206 to 210 becomes 0, and the entry is skipped below.
                default:
                    syncMode = 0; // No sync
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "sync mode NOT SUPPORTED");
                    }
                    break;
            }

            if (syncMode != 0) {
                int id = mSyncManager.getDBIdEx(syncParams[i].ServerUri);
                // getDBIdEx returns -1 for a server URI with no local database, and such entries
                // are dropped. For example, params {206, uriA} and {999, uriB}, with uriA mapping
                // to id 3, give dbs [3] and modes [200].
                if (id != -1) {
                    dbs.add(id);
                    modes.add(syncMode);
                } else {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", "SanObserver - Sync database "
                                              + syncParams[i].ServerUri + " Not supported");
                    }
                }
            }
        }

        // When no entry survives, no broadcast is sent.
        if (dbs.size() > 0) {
            int[] databases = new int[dbs.size()];
            int[] syncmodes = new int[modes.size()];
            int j = 0;
            for (int i=0; i<dbs.size(); i++) {
                databases[j] = dbs.get(i);
                syncmodes[j] = modes.get(j);
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "launchSync db : "
                                              + databases[j] + " mode : " + syncmodes[j]);
                }
                ++j;
            }

            // Syncing is enabled through SyncManager before the start request goes out.
            SyncManager.enableSyncable(mContext, true);

            Intent i = new Intent("com.dalvato.sync.client.phonebackup.startsync");
            i.putExtra("synccmd", 1);
            i.putExtra("databases", databases);
            i.putExtra("syncmodes", syncmodes);
            i.putExtra("resume", false);
            // The roaming flag comes from the stored setting; the other extras are fixed values
            // for a push-triggered sync.
            i.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
            i.putExtra("synctype", 3);
            i.putExtra("retrysync", false);
            i.putExtra("stopifnochange", false);
            // The sync engine is reached only through this broadcast, and launchSync returns
            // without waiting for it.
            mContext.sendBroadcast(i);

        } else {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "launchSync nothing to sync");
            }
        }
    }

}
