package com.dalvato.service.impl;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Parses a SyncML DS 1.2 server alerted notification (package #0): the header (128-bit digest,
 * 10-bit version, 2-bit ui-mode, 1-bit initiator, 27 bits for future use, 16-bit session id,
 * 8-bit server identifier length, server identifier) and the body (4-bit number of syncs, 4 bits
 * for future use, then per sync: 4-bit sync type, 4 bits for future use, 24-bit content type,
 * 8-bit server URI length, server URI). Each sync alerted becomes a TSyncParam. The digest is
 * MD5(B64(MD5(server identifier:password)):nonce:B64(MD5(the notification after the digest))),
 * over the account's password and the nonce the last authentication left.
 */
public class BSanParser {

    private static final String TAG = "BSanParser - ";

    /** Size of the header before the server identifier */
    private static final int HEADER_SIZE = 24;

    /**
     * One sync the server asks for.
     */
    public static class TSyncParam {
        /** 200 + the sync type: 206 two-way to 210 refresh from server */
        public int SyncMode;
        /** The server URI of the database */
        public String ServerUri;
    }

    /** The syncs of the last notification parsed, null when it could not be read */
    public TSyncParam[] SyncParams;

    private final Context mContext;

    public BSanParser(Context a_Context) {
        mContext = a_Context;
    }

    /**
     * Reads a notification into SyncParams.
     * @param a_SyncState the state of the sync the notification is for
     * @param a_Data the notification
     * @return true if the notification could be read and its digest is the account's
     */
    public boolean parse(Object a_SyncState, byte[] a_Data) {
        SyncParams = null;
        if (a_Data == null || a_Data.length < HEADER_SIZE) {
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "parse, notification too short");
            return false;
        }
        int version = ((a_Data[16] & 0xFF) << 2) | ((a_Data[17] & 0xFF) >> 6);
        int serverIdLength = a_Data[23] & 0xFF;
        int pos = HEADER_SIZE + serverIdLength;
        if (pos >= a_Data.length) {
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "parse, no body");
            return false;
        }
        String serverId = new String(a_Data, HEADER_SIZE, serverIdLength, Charset.forName("UTF-8"));
        if (!Arrays.equals(Arrays.copyOf(a_Data, 16), digest(serverId, Arrays.copyOfRange(a_Data, 16, a_Data.length)))) {
            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "parse, wrong digest");
            return false;
        }
        int numSyncs = (a_Data[pos++] & 0xFF) >> 4;
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "parse version " + version + " server " + serverId + " syncs " + numSyncs);

        TSyncParam[] syncParams = new TSyncParam[numSyncs];
        for (int i = 0; i < numSyncs; i++) {
            // sync type and future use, content type, URI length
            if (pos + 5 > a_Data.length) {
                return false;
            }
            TSyncParam param = new TSyncParam();
            param.SyncMode = 200 + ((a_Data[pos] & 0xFF) >> 4);
            int uriLength = a_Data[pos + 4] & 0xFF;
            pos += 5;
            if (pos + uriLength > a_Data.length) {
                return false;
            }
            param.ServerUri = new String(a_Data, pos, uriLength, Charset.forName("UTF-8"));
            pos += uriLength;
            syncParams[i] = param;
        }
        SyncParams = syncParams;
        return true;
    }

    /** @return the digest of a notification from a server, or null without an account */
    private byte[] digest(String a_ServerId, byte[] a_Notification) {
        TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, TVoxSyncAccount.TYPE_VOXSYNC_ACCOUNT);
        if (account == null) {
            return null;
        }
        String nonce = new BSyncInfos(mContext, 0).getNonce();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String password = account.Password != null ? account.Password : "";
            String secret = Base64.encodeToString(md5.digest((a_ServerId + ":" + password).getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
            String notification = Base64.encodeToString(md5.digest(a_Notification), Base64.NO_WRAP);
            md5.update((secret + ":").getBytes(Charset.forName("UTF-8")));
            md5.update(nonce != null ? Base64.decode(nonce, Base64.NO_WRAP) : new byte[0]);
            md5.update((":" + notification).getBytes(Charset.forName("UTF-8")));
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
