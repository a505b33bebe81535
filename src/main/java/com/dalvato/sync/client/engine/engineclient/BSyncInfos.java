package com.dalvato.sync.client.engine.engineclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.ITransportParams;

import java.io.IOException;
import java.util.UUID;

/**
 * The state of a launcher: its session settings, the result of the last session and what is kept
 * between sessions (device id, tokens, nonce, the anchors of each database).
 */
public class BSyncInfos {

    /** Preferences of the sync client */
    private static final String PREFS = "syncinfos";

    private final Context mContext;
    private final int mDefaultTimeout;
    private final BLastSyncInfos mLastSyncInfos = new BLastSyncInfos();
    private ITransportParams mHttpParams;
    private boolean mWifi;
    private String mSyncType;

    public BSyncInfos(Context a_Context, int a_ConnectionTimeout) {
        mContext = a_Context;
        mDefaultTimeout = a_ConnectionTimeout;
    }

    public Object getContext() {
        return mContext;
    }

    public boolean isWifi() {
        return mWifi;
    }

    public void setWifi(boolean a_Wifi) {
        mWifi = a_Wifi;
    }

    public ITransportParams getHttpParams() {
        return mHttpParams;
    }

    public void setHttpParams(ITransportParams a_HttpParams) {
        mHttpParams = a_HttpParams;
    }

    /** @return the connect and read timeout (ms) of the current network */
    public int getConnectionTimeout() {
        if (mHttpParams == null) {
            return mDefaultTimeout;
        }
        return mWifi ? mHttpParams.getConnectionTimeoutWifi() : mHttpParams.getConnectionTimeout();
    }

    /** @return the largest message (bytes) of the current network */
    public int getMaxMsgSize() {
        if (mHttpParams == null) {
            return 10000;
        }
        return mWifi ? mHttpParams.getMaxSizeWifi() : mHttpParams.getMaxSize();
    }

    /** @return the result of the last session, never null */
    public BLastSyncInfos getLastSyncInfos() {
        return mLastSyncInfos;
    }

    /** @param a_SyncType "sync", "backup", "restore" or "browsing" */
    public void setSyncType(String a_SyncType) {
        mSyncType = a_SyncType;
    }

    /** @return true when the database has never ended a session (no anchor) */
    public boolean isDatabaseFirstSync(int a_DbId) {
        return getLastAnchor(a_DbId) == 0;
    }

    /** @return the Wi-Fi authentication token, or null */
    public String getAuthToken() {
        return PreferencesManager.getString(mContext, PREFS, "authtoken", null);
    }

    public void setAuthToken(String a_Token) {
        PreferencesManager.setString(mContext, PREFS, "authtoken", a_Token);
    }

    /** @return the nonce of the MD5 authentication given by the server, or null */
    public String getNonce() {
        return PreferencesManager.getString(mContext, PREFS, "nonce", null);
    }

    public void setNonce(String a_Nonce) {
        PreferencesManager.setString(mContext, PREFS, "nonce", a_Nonce);
    }

    /**
     * @return the id of this device (the source of the messages): the platform's id, or one made
     * once and kept
     */
    public String getDeviceId() throws IOException {
        String id = PreferencesManager.getString(mContext, PREFS, "deviceid", null);
        if (id == null) {
            id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = "IMEI:" + (id != null ? id : UUID.randomUUID().toString());
            PreferencesManager.setString(mContext, PREFS, "deviceid", id);
        }
        return id;
    }

    /** @return the anchor of the last session the database ended, 0 when none */
    public long getLastAnchor(int a_DbId) {
        long anchor = 0;
        Cursor cursor = mContext.getContentResolver().query(Sync.LastSyncInf.CONTENT_URI,
                new String[] {Sync.LastSyncInf.LAST_END_SYNC}, Sync.LastSyncInf.DB_ID + "=?",
                new String[] {Integer.toString(a_DbId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                anchor = cursor.getLong(0);
            }
            cursor.close();
        }
        return anchor;
    }

    /** Keeps the start and the anchor of the session the database has just ended. */
    public void setAnchors(int a_DbId, long a_Start, long a_End) {
        ContentValues values = new ContentValues();
        values.put(Sync.LastSyncInf.LAST_START_SYNC, a_Start);
        values.put(Sync.LastSyncInf.LAST_END_SYNC, a_End);
        String[] args = new String[] {Integer.toString(a_DbId)};
        if (mContext.getContentResolver().update(Sync.LastSyncInf.CONTENT_URI, values, Sync.LastSyncInf.DB_ID + "=?", args) == 0) {
            values.put(Sync.LastSyncInf.DB_ID, a_DbId);
            mContext.getContentResolver().insert(Sync.LastSyncInf.CONTENT_URI, values);
        }
    }

    /** Forgets the anchors of the databases, so that their next session is a first one. */
    public void removeAnchors(int[] a_DbIds) {
        for (int i = 0; a_DbIds != null && i < a_DbIds.length; i++) {
            mContext.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI, Sync.LastSyncInf.DB_ID + "=?",
                    new String[] {Integer.toString(a_DbIds[i])});
        }
    }

    /** Forgets what is kept between sessions apart from the mapping: tokens and nonce. */
    public void clean() {
        PreferencesManager.setString(mContext, PREFS, "authtoken", null);
        PreferencesManager.setString(mContext, PREFS, "nonce", null);
    }
}
