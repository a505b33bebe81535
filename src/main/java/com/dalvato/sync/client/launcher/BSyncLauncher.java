package com.dalvato.sync.client.launcher;

import android.content.Context;
import android.text.TextUtils;

import com.dalvato.sync.client.connection.android.BHttpConnection;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSuspendInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The engine on Android: runs a session with the default account's server and credentials,
 * tells its states to a listener, keeps what a stopped session leaves to resume, and writes the
 * session into the history.
 */
public class BSyncLauncher extends SyncLauncher {

    /** Listener of the session states */
    public interface ISyncLauncherEvent {
        /**
         * @param a_State the state (0 initializing, 1 connecting, 2 authenticating, 4/5 sending or
         *        receiving an item, 6/7 suspending or suspended, 11 checking differences, 12/13 items to
         *        send or receive, 14 finalizing, 21 session started)
         * @param a_Param1 items: bytes done; 12/13: number of items
         * @param a_Param2 items: item size; 12/13: total size or count
         * @param a_Param3 items: index of the item; 12/13: database id
         */
        boolean event(int a_State, int a_DbId, String a_Param, long a_Param1, long a_Param2, long a_Param3, long a_Param4);
    }

    private final Context mContext;
    private final ISyncLauncherEvent mListener;
    private boolean mSuspendOnStop = true;

    /**
     * @param a_AuthMD5 MD5 authentication instead of basic
     * @param a_ProductLine "sync" or "backup"
     * @param a_Version the SyncML 1.x version
     * @param a_WhiteMark the product is not branded
     * @param a_ConnectionTimeout the timeout (ms) without transport params
     */
    public BSyncLauncher(Object a_Context, boolean a_AuthMD5, String a_ProductLine, String a_ProductLanguage, int a_Version,
            IConnectorFactory a_Factory, ISyncLauncherEvent a_Listener, boolean a_WhiteMark, int a_ConnectionTimeout) {
        super(new BSyncInfos((Context) a_Context, a_ConnectionTimeout), a_Factory, a_AuthMD5);
        mContext = (Context) a_Context;
        mListener = a_Listener;
        mConfig.PRODUCT_NAME = a_ProductLine;
        mConfig.LANGUAGE = a_ProductLanguage;
        mConfig.VERSION = "1." + a_Version;
        mConfig.CONNECTION_TIME_OUT = a_ConnectionTimeout;
    }

    public BSyncInfos getSyncInfos() {
        return mSyncInfos;
    }

    /**
     * Runs a session and waits for its end.
     * @param a_DbIds the databases, 0 entries are skipped
     * @param a_SyncModes the mode of each database
     * @param a_ConnectorParams the connector parameter of each database
     * @param a_Guids server ids per database, for the modes 2001 and 2003
     * @param a_Reserved false at its caller; the session does not read it
     * @param a_StopIfNoChange end without contacting the server when the device has no change
     * @param a_Light the server drops the mapping at the end
     * @param a_NoResume forget what a stopped session left
     * @param a_NoSuspend a stopped session leaves nothing to resume
     * @param a_NetworkType "wifi", "gprs", "umts"...
     * @param a_WifiAuthByToken on Wi-Fi, send the authentication token that the sync infos keep
     * @return 0, 8225 partial, 8196 network error, 8197 stopped, 8205 no account, 8209 bad login, 8215 new version
     *         required, 8232 authentication needed
     */
    public int startSync(int[] a_DbIds, int[] a_SyncModes, Object[] a_ConnectorParams, String[][] a_Guids, boolean a_Reserved,
            boolean a_StopIfNoChange, boolean a_Detach, boolean a_Light, boolean a_NoResume, boolean a_NoSuspend,
            String a_NetworkType, boolean a_WifiAuthByToken, boolean a_UseProxy) {
        mStop = false;
        mSuspendOnStop = true;
        mConfig.SYNCML_LIGHT = a_Light;
        mSyncInfos.setWifi("wifi".equalsIgnoreCase(a_NetworkType));
        if (a_WifiAuthByToken && mSyncInfos.isWifi() && mSyncInfos.getAuthToken() != null && mSyncInfos.getHttpParams() != null
                && mSyncInfos.getHttpParams().getHeaders() != null) {
            // The token lets the phone in on Wi-Fi: it goes with each message as the WASSUP header
            mSyncInfos.getHttpParams().getHeaders().put("WASSUP", mSyncInfos.getAuthToken());
        }
        BSuspendInfos suspendInfos = new BSuspendInfos(mContext);
        if (a_NoResume) {
            suspendInfos.clear();
            setSuspended(false);
        }
        long start = System.currentTimeMillis();
        event(STATE_INITIALIZING, 0, null, 0, 0, 0);
        event(STATE_SESSION_STARTED, 0, null, 0, 0, 0);
        TVoxSyncAccount.setSyncing(mContext, true);
        int ret;
        try {
            TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, TVoxSyncAccount.TYPE_VOXSYNC_ACCOUNT);
            if (account == null) {
                return NO_ACCOUNT;
            }
            String url = mSyncInfos.isWifi() && !TextUtils.isEmpty(account.SyncServerUrlWifi) ? account.SyncServerUrlWifi
                    : account.SyncServerUrl;
            ret = runSession(a_DbIds, a_SyncModes, a_ConnectorParams, a_Guids, a_StopIfNoChange, url, account.Username, account.Password);
        } finally {
            TVoxSyncAccount.setSyncing(mContext, false);
        }
        ArrayList<TDataBaseParameters> databases = mSyncInfos.getLastSyncInfos().getDatabases();
        if (ret == COMMUNICATION_ERROR || ret == STOPPED) {
            if (mSuspendOnStop && !a_NoSuspend) {
                List<Integer> dbIds = new ArrayList<Integer>();
                List<Integer> modes = new ArrayList<Integer>();
                for (int i = 0; i < a_DbIds.length; i++) {
                    for (TDataBaseParameters db : databases) {
                        if (db.DbId == a_DbIds[i] && db.LastError == ret) {
                            dbIds.add(a_DbIds[i]);
                            modes.add(a_SyncModes[i]);
                        }
                    }
                }
                suspendInfos.save(toArray(dbIds), toArray(modes));
                setSuspended(!dbIds.isEmpty());
                event(STATE_SUSPENDED, 0, null, 0, 0, 0);
            }
        } else if (ret == OK || ret == PARTIAL) {
            suspendInfos.clear();
            setSuspended(false);
        }
        if (ret != OK || getSizeExchanged() > 0) {
            Map headers = mSyncInfos.getHttpParams() != null ? mSyncInfos.getHttpParams().getHeaders() : null;
            boolean auto = headers != null && headers.get("x-vox-syncmode") != null && !"manual".equals(headers.get("x-vox-syncmode"));
            SyncProvider.saveHistory(mContext, 0, start, System.currentTimeMillis() - start,
                    mSyncInfos.getLastSyncInfos().getLastSyncType(), auto, ret, getSizeExchanged(), databases, false);
        }
        return ret;
    }

    /**
     * Stops the running session: it ends with 8197.
     * @param a_ForceCloseConnection abort the request in flight instead of waiting for its answer
     * @param a_Suspend leave what is left to sync for a resume
     */
    public void stopSync(boolean a_ForceCloseConnection, boolean a_Suspend) {
        mSuspendOnStop = a_Suspend;
        event(STATE_SUSPENDING, 0, null, 0, 0, 0);
        stop(a_ForceCloseConnection);
    }

    /** Forgets the mapping and the anchors of the databases: their next session is a first one. */
    public void removeMapping(int[] a_DbIds) {
        BMapping.remove(mContext, a_DbIds);
        mSyncInfos.removeAnchors(a_DbIds);
    }

    /** Forgets what was kept between sessions: the suspend infos, tokens and nonce. */
    public void cleanPersistentInfos() {
        new BSuspendInfos(mContext).clear();
        setSuspended(false);
        mSyncInfos.clean();
    }

    @Override
    protected void event(int a_State, int a_DbId, String a_Param, long a_Param1, long a_Param2, long a_Param3) {
        if (mListener != null) {
            mListener.event(a_State, a_DbId, a_Param, a_Param1, a_Param2, a_Param3, 0);
        }
    }

    @Override
    protected BConnectionManager newConnection() {
        return new BHttpConnection(mSyncInfos, null, new ISyncEvent() {
            public void event(int a_State, int a_DbId, String a_Param) {
                BSyncLauncher.this.event(a_State, a_DbId, a_Param, 0, 0, 0);
            }
        }, mSyncInfos.getHttpParams());
    }

    private static int[] toArray(List<Integer> a_List) {
        int[] array = new int[a_List.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = a_List.get(i);
        }
        return array;
    }
}
