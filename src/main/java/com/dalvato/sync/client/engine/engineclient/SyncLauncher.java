/*
 * Runs one SyncML session over a set of databases: runSession reads each database's items through
 * its connector and builds its changes against the mapping, then exchangeMessages drives messages
 * through the init, send, receive and map phases until done. Every alert and change sent is kept
 * under a "msgId/cmdId" key, so onStatus can find what each server status answers; onAlert and
 * onSync queue the statuses the next message carries. The server's changes are applied by apply,
 * which writes the connector and the mapping and collects the map entries of new items. Counters
 * go to each database's TDataBaseParameters and progress goes to event. mStop is checked between
 * messages and items, and failed turns the code that ends a session into its result.
 */
package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Base64;

import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.engine.encoder.BSyncMLEncoder;
import com.dalvato.sync.client.engine.parser.BSyncMLParser;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.mapping.android.BMapping;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * The sync engine: one SyncML session over the databases it is given. Package 1 alerts each
 * database with its anchors, package 3 sends the device's changes (found by comparing each item's
 * hash with the mapping), package 4 brings the server's changes, package 5 answers them and maps
 * the new items. Packages larger than the message size travel over several messages.
 */
public abstract class SyncLauncher {

    /** Session results */
    public static final int OK = 0;
    public static final int COMMUNICATION_ERROR = 8196;
    public static final int STOPPED = 8197;
    /** Session result: the device has no account to sync with */
    public static final int NO_ACCOUNT = 8205;
    public static final int BAD_AUTHENTICATION = 8209;
    public static final int NEW_VERSION_REQUIRED = 8215;
    public static final int PARTIAL = 8225;
    public static final int AUTHENTICATION_NEEDED = 8232;

    /** Session states */
    public static final int STATE_INITIALIZING = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_AUTHENTICATING = 2;
    public static final int STATE_SENDING_ITEM = 4;
    public static final int STATE_RECEIVING_ITEM = 5;
    public static final int STATE_SUSPENDING = 6;
    public static final int STATE_SUSPENDED = 7;
    public static final int STATE_CHECKING_DIFFERENCES = 11;
    public static final int STATE_ITEMS_TO_SEND = 12;
    public static final int STATE_ITEMS_TO_RECEIVE = 13;
    public static final int STATE_FINALIZING = 14;
    public static final int STATE_SESSION_STARTED = 21;
    public static final int STATE_NEW_VERSION = 22;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The Meta types of the Cred that credentials() builds.
     */
    private static final String AUTH_BASIC = "syncml:auth-basic";
    private static final String AUTH_MD5 = "syncml:auth-md5";
    /** The Data of the header status's Item when the server announces a new version of the application */
    private static final String NEW_VERSION_OPTIONAL = "optional";
    private static final String NEW_VERSION_CRITICAL = "critical";

    /** Phase of a session: the first message, with the credentials and the alerts */
    private static final int PHASE_INIT = 0;
    /** Phase of a session: the device's changes go out, the server's come back */
    private static final int PHASE_SEND = 1;
    /** Phase of a session: the device asks for the rest of the server's package */
    private static final int PHASE_RECEIVE = 2;
    /** Phase of a session: the map of the items received goes out */
    private static final int PHASE_MAP = 3;
    /** Phase of a session: ended */
    private static final int PHASE_DONE = 4;

    /** The device's mode deleting the server's items of the ids given, run as a one-way sync from the device */
    private static final int DELETE_BY_GUID = 2003;

    /** Whether the last session left suspend infos */
    private static volatile boolean sSuspended;

    protected final BSyncInfos mSyncInfos;
    protected final IConnectorFactory mFactory;
    protected final AppSyncConfig mConfig = new AppSyncConfig();
    /**
     * Set by stop(). Checked before each message, each change sent and each server command
     * applied; each check throws STOPPED.
     */
    protected volatile boolean mStop;
    /**
     * The connection of the running session. It is set in exchangeMessages and cleared in
     * runSession's finally. It is volatile so that stop(), called from another thread, sees it.
     */
    private volatile BConnectionManager mConnection;
    /**
     * The bytes of the last session, copied from the connection in runSession's finally; it stays
     * 0 when no connection was made.
     */
    private long mSizeExchanged;

    /** A device item read at the start of the session */
    private static class TLocalItem {
        String Id;
        /** The content, null for a file: it is read when it is sent */
        byte[] Data;
        /**
         * The bytes of Data, or the file size from getItemSize. Items whose size is negative are
         * not kept by readItems.
         */
        long Size;
        /**
         * CRC32 of Data, compared with the mapping's HashCode. It is 0 for files, since their
         * content is not read at the start.
         */
        int Hash;
    }

    /** A change of the device to send */
    private static class TChange {
        /**
         * Add, Replace or Delete. column() uses it to pick the counter column.
         */
        String Cmd;
        /**
         * For a Delete only Id is set, and for a delete by guid nothing is set, so Size is 0 and
         * Data is null.
         */
        TLocalItem Item;
        /** The server's id of the item a Delete names, or null */
        String Guid;
    }

    /** One database of the session */
    private static class TDatabase {
        int DbId;
        /**
         * The mode the caller asked for; 2003 has already become one-way from client here.
         */
        int Mode;
        /**
         * The mode from the server's Alert, 0 until one arrives. startDatabase then falls back on
         * Mode.
         */
        int Granted;
        String Name;
        /**
         * Anchor of the last session this database ended. It is 0 for a first sync, which turns a
         * two-way alert into a slow one.
         */
        long Last;
        IConnector Connector;
        BMapping Mapping;
        /**
         * Counters and error of this database, as listed in BLastSyncInfos.
         */
        TDataBaseParameters Result;
        List<TLocalItem> Items;
        /** The server's ids of the items to delete (mode 2003), or null */
        String[] Guids;
        List<TChange> Changes = new ArrayList<TChange>();
        /**
         * Index of the first change not yet put in a message. It lets a package span several
         * messages.
         */
        int NextChange;
        /**
         * Count of server commands processed, passed as the progress value of
         * STATE_RECEIVING_ITEM.
         */
        int Received;
        /**
         * (guid, luid) pairs of items added from server commands. They are sent and emptied in the
         * map phase.
         */
        List<String[]> Maps = new ArrayList<String[]>();
        /**
         * False when the database has no connector or the server refused its alert. Inactive
         * databases are skipped by every phase and get no new anchor.
         */
        boolean Active;
    }

    /** A command waiting for the other side's status */
    private static class TSent {
        TDatabase Db;
        TChange Change;
    }

    protected SyncLauncher(BSyncInfos a_SyncInfos, IConnectorFactory a_Factory, boolean a_AuthMD5) {
        mSyncInfos = a_SyncInfos;
        mFactory = a_Factory;
        // Decides what credentials() builds, and whether a refused first message is sent once
        // more.
        mConfig.AUTH_MD5 = a_AuthMD5;
        mConfig.NO_DEVINF = true;
    }

    /** @return true when the last session was stopped or interrupted and can be resumed */
    public static boolean isSuspended() {
        return sSuspended;
    }

    protected static void setSuspended(boolean a_Suspended) {
        sSuspended = a_Suspended;
    }

    /**
     * @return the number of changes of the device since the database's last session
     */
    public static int getNumberOfChanges(Object a_Context, IConnectorFactory a_Factory, Object a_ConnectorParam, int a_DbId) {
        // Uses the same reading and diff as a session, in two-way mode with no Guids and no
        // anchor. E.g. a mapping {a, b, c} and a device {a, b changed, c, d} gives Replace b and
        // Add d, so 2.
        TDatabase db = new TDatabase();
        db.DbId = a_DbId;
        db.Mode = PARSERENUM.SyncMode.TWO_WAY;
        try {
            db.Connector = a_Factory.newConnector(a_DbId, a_ConnectorParam);
            // No connector for the database means nothing to count.
            if (db.Connector == null) {
                return 0;
            }
            db.Mapping = new BMapping((Context) a_Context, a_DbId);
            readItems(db);
            buildChanges(db, db.Mode);
            return db.Changes.size();
        } catch (SyncException e) {
            AndroidDBLogger.debug(e);
            return 0;
        } finally {
            // The connector is closed on every path, including the early return.
            if (db.Connector != null) {
                db.Connector.close();
            }
        }
    }

    /** Tells a state of the session. */
    protected abstract void event(int a_State, int a_DbId, String a_Param, long a_Param1, long a_Param2, long a_Param3);

    /** @return a new connection for the session */
    protected abstract BConnectionManager newConnection();

    /**
     * Runs a session.
     * @param a_Guids the server's ids of the items to delete, per database, for the mode 2003 (may be null)
     * @param a_StopIfNoChange end at once, without contacting the server, when the device has no change
     * @return 0, 8225 (some items failed), 8196 (network), 8197 (stopped), 8209 (bad login), 8215 (new
     *         version required), 8232 (auth needed)
     */
    protected int runSession(int[] a_DbIds, int[] a_SyncModes, Object[] a_ConnectorParams, String[][] a_Guids,
            boolean a_StopIfNoChange, String a_Url, String a_Login, String a_Password) {
        BLastSyncInfos infos = mSyncInfos.getLastSyncInfos();
        // Clears the error and the databases of the last result but keeps its type.
        infos.reset();
        mSizeExchanged = 0;
        // start seeds the session id and is both the next anchor sent and the anchors stored at
        // the end.
        long start = System.currentTimeMillis();
        List<TDatabase> dbs = new ArrayList<TDatabase>();
        int ret;
        try {
            event(STATE_CHECKING_DIFFERENCES, 0, null, 0, 0, 0);
            int changes = 0;
            for (int i = 0; i < a_DbIds.length; i++) {
                // An id of 0 is skipped without shifting i, so modes, params and guids stay read
                // at the same index.
                if (a_DbIds[i] == 0) {
                    continue;
                }
                TDatabase db = new TDatabase();
                db.DbId = a_DbIds[i];
                db.Mode = a_SyncModes[i];
                // 2003 becomes a one-way sync from client whose only changes are Deletes of the
                // given server ids; a null array gives none.
                if (db.Mode == DELETE_BY_GUID) {
                    db.Guids = a_Guids != null && a_Guids[i] != null ? a_Guids[i] : new String[0];
                    db.Mode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
                }
                // The result is created before the connector, so a database with no connector is
                // still reported, with NOT_FOUND.
                db.Result = new TDataBaseParameters(db.DbId, db.Mode);
                infos.add(db.Result);
                dbs.add(db);
                db.Connector = mFactory.newConnector(db.DbId, a_ConnectorParams != null ? a_ConnectorParams[i] : null);
                if (db.Connector == null) {
                    db.Result.LastError = PARSERENUM.Status.NOT_FOUND;
                    continue;
                }
                db.Active = true;
                db.Name = mFactory.getDatabaseName(db.DbId);
                db.Last = mSyncInfos.getLastAnchor(db.DbId);
                db.Mapping = new BMapping((Context) mSyncInfos.getContext(), db.DbId);
                readItems(db);
                buildChanges(db, db.Mode);
                // Counted with the caller's mode. startDatabase rebuilds the changes later with
                // the granted mode.
                changes += db.Changes.size();
            }
            // Here OK is returned before any connection; the finally still closes the connectors.
            if (a_StopIfNoChange && changes == 0) {
                AndroidDBLogger.debug("SyncLauncher - no change, no session");
                return OK;
            }
            // With no active database no message is sent, and the loop below still reports each
            // database's error.
            if (firstActive(dbs) != null) {
                exchangeMessages(dbs, a_Url, a_Login, a_Password, start);
            }
            ret = OK;
            for (TDatabase db : dbs) {
                if (db.Active) {
                    // Both anchors take the session start; the next session alerts it as Last.
                    mSyncInfos.setAnchors(db.DbId, start, start);
                    // After an export mode granted by the server, a connector that asks for it
                    // loses every mapped item, and the mapping loses the entry.
                    if (db.Connector.deleteOnExport() && PARSERENUM.SyncMode.isExportMode(db.Granted)) {
                        for (String id : db.Mapping.getItemIds()) {
                            db.Connector.deleteItem(id);
                            db.Mapping.remove(id);
                        }
                    }
                }
                // PARTIAL in any database makes the session PARTIAL. Other errors only go to the
                // last sync error, where the first one found wins: e.g. NOT_FOUND then PARTIAL
                // gives error NOT_FOUND but result PARTIAL.
                if (db.Result.LastError == PARTIAL) {
                    ret = PARTIAL;
                }
                if (db.Result.LastError != 0 && infos.getLastSyncError() == 0) {
                    infos.setLastSyncError(db.Result.LastError);
                }
            }
        } catch (SyncException e) {
            AndroidDBLogger.debug("SyncLauncher - session ended by " + e.getCode() + " " + e.getMessage());
            // failed() turns the transport or session code into the session result.
            ret = failed(dbs, e.getCode());
        } catch (RuntimeException e) {
            // An unreadable answer or a failing store ends the session like a lost connection
            AndroidDBLogger.error(e);
            // 16 gives COMMUNICATION_ERROR, or STOPPED when the session was stopped.
            ret = failed(dbs, 16);
        } finally {
            for (TDatabase db : dbs) {
                if (db.Connector != null) {
                    db.Connector.close();
                }
            }
            // Read before the connection is dropped, so getSizeExchanged reports this session.
            if (mConnection != null) {
                mSizeExchanged = mConnection.getSizeExchanged();
            }
            mConnection = null;
        }
        return ret;
    }

    /**
     * Ends a session that failed with a transport code (25 401, 26 403, others: communication).
     * @return the session result
     */
    private int failed(List<TDatabase> a_Dbs, int a_Code) {
        int ret;
        // A stop comes first whatever the code, because a stopped connection throws 23 or returns
        // null, which would otherwise look like a network error.
        if (mStop) {
            ret = STOPPED;
        } else if (a_Code == 25 || a_Code == PARSERENUM.Status.INVALID_CREDENTIALS) {
            ret = BAD_AUTHENTICATION;
        } else if (a_Code == 26) {
            ret = AUTHENTICATION_NEEDED;
        } else if (a_Code == NEW_VERSION_REQUIRED) {
            ret = NEW_VERSION_REQUIRED;
        } else {
            ret = COMMUNICATION_ERROR;
        }
        // Only active databases take the session result; one already deactivated keeps its own
        // error.
        for (TDatabase db : a_Dbs) {
            if (db.Active) {
                db.Result.LastError = ret;
            }
        }
        mSyncInfos.getLastSyncInfos().setLastSyncError(ret);
        return ret;
    }

    /** Stops the session; with a_Force the request in flight is aborted. */
    public void stop(boolean a_Force) {
        // Set first, so a connection created afterwards in exchangeMessages is stopped as well.
        mStop = true;
        // Read once into a local, because runSession's finally may clear mConnection at the same
        // time.
        BConnectionManager connection = mConnection;
        if (connection != null) {
            if (a_Force) {
                connection.stop();
            } else {
                // Without force the request in flight finishes; exchange then returns null, which
                // exchangeMessages turns into STOPPED.
                connection._stop = true;
            }
        }
    }

    /** @return the bytes exchanged by the last session */
    protected long getSizeExchanged() {
        return mSizeExchanged;
    }

    private void exchangeMessages(List<TDatabase> a_Dbs, String a_Url, String a_Login, String a_Password, long a_Start)
            throws SyncException {
        String deviceId;
        try {
            // A device id that cannot be read ends the session with 16, a communication error.
            deviceId = mSyncInfos.getDeviceId();
        } catch (IOException e) {
            throw new SyncException(16, e.toString());
        }
        BConnectionManager connection = newConnection();
        mConnection = connection;
        // Passes on a stop that came before this connection existed.
        if (mStop) {
            connection._stop = true;
        }
        String url = a_Url;
        // The session id is the start modulo 1000000: e.g. 5123456 gives 123456.
        String sessionId = Long.toString(a_Start % 1000000L);
        String next = Long.toString(a_Start);
        // The device's answers to the server's commands, as {server MsgID, CmdID, command, local
        // id, server id, code}. They are queued while one answer is read and written at the top of
        // the next message.
        List<String[]> statuses = new ArrayList<String[]>();
        // Maps "msgId/cmdId" to the TDatabase of an alert or the TSent of a change, so onStatus
        // finds what a status answers.
        Map<String, Object> sent = new HashMap<String, Object>();
        int msgId = 0;
        int phase = PHASE_INIT;
        int redirects = 0;
        // Allows a single resend of the init message after an authentication refusal in MD5 mode.
        boolean challenged = false;
        // True once a send message has held every remaining change; only then may the phase move
        // on.
        boolean clientFinal = false;
        event(STATE_CONNECTING, 0, null, 0, 0, 0);
        while (phase != PHASE_DONE) {
            if (mStop) {
                throw new SyncException(STOPPED, "Stopped");
            }
            // Every message, resends included, gets a new MsgID, so the keys in sent never
            // collide.
            msgId++;
            // Only init messages carry credentials. On the resend after a challenge they are
            // rebuilt from the nonce just stored.
            String[] cred = phase == PHASE_INIT ? credentials(a_Login, a_Password) : null;
            BSyncMLEncoder message = new BSyncMLEncoder(sessionId, msgId, url, deviceId, a_Login, cred,
                    mSyncInfos.getMaxMsgSize());
            for (String[] status : statuses) {
                message.status(status[0], status[1], status[2], status[3], status[4], Integer.parseInt(status[5]));
            }
            statuses.clear();
            if (phase == PHASE_INIT) {
                for (TDatabase db : a_Dbs) {
                    if (db.Active) {
                        // A two-way sync with no anchor is alerted as slow. The server's Alert may
                        // grant another mode.
                        int mode = db.Mode == PARSERENUM.SyncMode.TWO_WAY && db.Last == 0 ? PARSERENUM.SyncMode.SLOW : db.Mode;
                        String params = db.Connector instanceof IServerIdConnector
                                ? ((IServerIdConnector) db.Connector).getTargetParameters() : null;
                        // The target carries the connector's parameters after the name. The key
                        // holds the alert's CmdID, so its status can deactivate the database.
                        sent.put(msgId + "/" + message.alert(mode, params != null ? db.Name + params : db.Name, "./" + db.Name,
                                db.Last == 0 ? null : Long.toString(db.Last), next), db);
                    }
                }
                message.setFinal();
            } else if (phase == PHASE_SEND) {
                // addChanges fills the message up to the size limit. Final is set only when
                // nothing is left; otherwise the next send message continues where this one
                // stopped.
                clientFinal = addChanges(message, a_Dbs, msgId, sent);
                if (clientFinal) {
                    message.setFinal();
                }
            } else if (phase == PHASE_RECEIVE) {
                // The NEXT_MESSAGE alert asks the server for the rest of its package, naming the
                // first active database.
                TDatabase db = firstActive(a_Dbs);
                message.alert(PARSERENUM.SyncMode.NEXT_MESSAGE, db.Name, "./" + db.Name, null, null);
            } else {
                // Each database's pending map entries go out in one Map command and are cleared,
                // so each is sent once.
                for (TDatabase db : a_Dbs) {
                    if (db.Active && db.Maps.size() > 0) {
                        message.map(db.Name, "./" + db.Name, db.Maps.toArray(new String[db.Maps.size()][]));
                        db.Maps.clear();
                    }
                }
                message.setFinal();
            }
            byte[] body = message.getBytes();
            byte[] answer = null;
            // Resends the same body after a redirect, up to 3 redirects in the whole session. The
            // new url also serves every later message.
            while (answer == null) {
                try {
                    answer = connection.exchange(url, body);
                    // A null answer means the connection was stopped.
                    if (answer == null) {
                        throw new SyncException(STOPPED, "Stopped");
                    }
                } catch (HttpRedirectException e) {
                    // The server moved: the same message goes to its new address
                    if (++redirects > 3) {
                        throw e;
                    }
                    url = e.getUrl();
                }
            }
            BSyncMLParser parser = new BSyncMLParser(answer);
            int headerStatus = PARSERENUM.Status.OK;
            String newVersion = null;
            // The first pass reads only the header status (CmdRef 0): its code, the new version
            // hint, and a nonce for the next MD5 credentials.
            for (Element command : parser.getCommands()) {
                if ("Status".equals(BSyncMLParser.name(command)) && "0".equals(BSyncMLParser.text(command, "CmdRef"))) {
                    headerStatus = Integer.parseInt(BSyncMLParser.text(command, "Data"));
                    newVersion = BSyncMLParser.text(command, "Item/Data");
                    String nonce = BSyncMLParser.text(command, "Chal/Meta/NextNonce");
                    if (nonce != null) {
                        mSyncInfos.setNonce(nonce);
                    }
                }
            }
            // In MD5 mode the first refusal of the init message resends it with credentials built
            // on the nonce just stored, and the old alert keys are dropped. A later refusal, or
            // one under basic auth, throws INVALID_CREDENTIALS, which failed maps to
            // BAD_AUTHENTICATION.
            if (headerStatus == PARSERENUM.Status.INVALID_CREDENTIALS || headerStatus == PARSERENUM.Status.MISSING_CREDENTIALS) {
                if (phase == PHASE_INIT && !challenged && mConfig.AUTH_MD5) {
                    challenged = true;
                    sent.clear();
                    continue;
                }
                throw new SyncException(PARSERENUM.Status.INVALID_CREDENTIALS, "Authentication refused " + headerStatus);
            }
            // A critical new version ends the session before any command is handled. An optional
            // one is only reported for the init answer.
            if (NEW_VERSION_CRITICAL.equals(newVersion)) {
                throw new SyncException(NEW_VERSION_REQUIRED, "New version required");
            }
            if (NEW_VERSION_OPTIONAL.equals(newVersion) && phase == PHASE_INIT) {
                event(STATE_NEW_VERSION, 0, null, 0, 0, 0);
            }
            String serverMsgId = parser.getHeader("MsgID");
            // The second pass handles statuses, alerts and syncs in the order of the answer; other
            // commands are ignored.
            for (Element command : parser.getCommands()) {
                String name = BSyncMLParser.name(command);
                if ("Status".equals(name)) {
                    onStatus(command, sent);
                } else if ("Alert".equals(name)) {
                    onAlert(command, a_Dbs, serverMsgId, statuses);
                } else if ("Sync".equals(name)) {
                    onSync(command, a_Dbs, serverMsgId, statuses);
                }
            }
            // After the init answer each active database has its granted mode, so its changes are
            // rebuilt before the send phase. Databases deactivated by a refused alert are skipped.
            if (phase == PHASE_INIT) {
                for (TDatabase db : a_Dbs) {
                    if (db.Active) {
                        startDatabase(db);
                    }
                }
                phase = PHASE_SEND;
            } else if (phase == PHASE_SEND || phase == PHASE_RECEIVE) {
                // The phase stays send while the device has changes left. Once all are sent, a
                // final answer leads to the map phase and any other to RECEIVE; RECEIVE repeats
                // until the server's answer is final.
                if (clientFinal) {
                    phase = parser.isFinal() ? PHASE_MAP : PHASE_RECEIVE;
                }
            } else {
                // The answer to the map message ends the session.
                phase = PHASE_DONE;
            }
        }
        event(STATE_FINALIZING, 0, null, 0, 0, 0);
    }

    private static TDatabase firstActive(List<TDatabase> a_Dbs) {
        for (TDatabase db : a_Dbs) {
            if (db.Active) {
                return db;
            }
        }
        return null;
    }

    /** @return the Cred of the first message: basic, or MD5 over the server's nonce */
    private String[] credentials(String a_Login, String a_Password) throws SyncException {
        // A null login or password counts as empty.
        String login = a_Login != null ? a_Login : "";
        String password = a_Password != null ? a_Password : "";
        try {
            if (!mConfig.AUTH_MD5) {
                // Basic: base64 of "login:password".
                return new String[] {AUTH_BASIC, b64((login + ":" + password).getBytes("UTF-8"))};
            }
            String nonce = mSyncInfos.getNonce();
            // With no stored nonce the digest runs over an empty nonce; a challenge from the
            // server then stores one for the resend.
            byte[] nonceBytes = nonce != null ? Base64.decode(nonce, Base64.NO_WRAP) : new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // MD5: b64(md5(b64(md5("login:password")) + ":" + nonce)), where the nonce is taken as
            // its base64-decoded bytes.
            byte[] first = b64(md5.digest((login + ":" + password).getBytes("UTF-8"))).getBytes("UTF-8");
            md5.update(first);
            md5.update((byte) ':');
            md5.update(nonceBytes);
            return new String[] {AUTH_MD5, b64(md5.digest())};
        } catch (UnsupportedEncodingException e) {
            throw new SyncException(16, e.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new SyncException(16, e.toString());
        }
    }

    private static String b64(byte[] a_Bytes) {
        // NO_WRAP keeps the base64 on a single line.
        return Base64.encodeToString(a_Bytes, Base64.NO_WRAP);
    }

    /** Reads the database's items and their hashes. */
    private static void readItems(TDatabase a_Db) throws SyncException {
        a_Db.Items = new ArrayList<TLocalItem>();
        for (String id : a_Db.Connector.getItemIds()) {
            TLocalItem item = new TLocalItem();
            item.Id = id;
            // Files are only sized, not read, so their Hash stays 0. Other items are read whole
            // and hashed.
            if (a_Db.Connector instanceof IFileConnector) {
                item.Size = ((IFileConnector) a_Db.Connector).getItemSize(id);
            } else {
                item.Data = a_Db.Connector.getItem(id);
                item.Size = item.Data != null ? item.Data.length : -1;
            }
            // A negative size means the item went away between listing and reading. It is left
            // out, so buildChanges sends a Delete for it if it is mapped.
            if (item.Size >= 0) {
                item.Hash = item.Data != null ? hash(item.Data) : 0;
                a_Db.Items.add(item);
            }
        }
    }

    /** The changes to send in a mode: the differences with the mapping, or every item. */
    private static void buildChanges(TDatabase a_Db, int a_Mode) {
        // Rebuilt from scratch, so the call in startDatabase replaces the changes counted in
        // runSession.
        a_Db.Changes.clear();
        // Delete by guid sends only Deletes of the given server ids, with no local id, whatever
        // the mode.
        if (a_Db.Guids != null) {
            for (String guid : a_Db.Guids) {
                TChange change = new TChange();
                change.Cmd = "Delete";
                change.Item = new TLocalItem();
                change.Guid = guid;
                a_Db.Changes.add(change);
            }
            return;
        }
        // Import modes send nothing from the device.
        if (PARSERENUM.SyncMode.isImportMode(a_Mode)) {
            return;
        }
        boolean files = a_Db.Connector instanceof IFileConnector;
        // Slow sync, refresh from client and file connectors send every item. Otherwise only
        // unmapped items (Add) or items whose hash differs (Replace) are sent: e.g. mapping {a:10,
        // b:20} and device {a:10, b:21, c:5} give Replace b and Add c.
        boolean all = a_Mode == PARSERENUM.SyncMode.SLOW || a_Mode == PARSERENUM.SyncMode.REFRESH_FROM_CLIENT || files;
        Set<String> present = new HashSet<String>();
        for (TLocalItem item : a_Db.Items) {
            present.add(item.Id);
            BMapping.TEntry entry = a_Db.Mapping.get(item.Id);
            if (entry == null || all || entry.HashCode != item.Hash) {
                TChange change = new TChange();
                change.Cmd = entry == null ? "Add" : "Replace";
                change.Item = item;
                a_Db.Changes.add(change);
            }
        }
        // A mapped id missing on the device becomes a Delete, except in refresh from client and
        // for file connectors. With the example, a mapping entry d with no item gives Delete d.
        if (a_Mode != PARSERENUM.SyncMode.REFRESH_FROM_CLIENT && !files) {
            for (String id : a_Db.Mapping.getItemIds()) {
                if (!present.contains(id)) {
                    TChange change = new TChange();
                    change.Cmd = "Delete";
                    change.Item = new TLocalItem();
                    change.Item.Id = id;
                    a_Db.Changes.add(change);
                }
            }
        }
    }

    /** Prepares a database for the mode the server granted: its changes, and a refresh from the server empties it. */
    private void startDatabase(TDatabase a_Db) throws SyncException {
        // With no mode from the server, Granted takes the mode the caller asked for, not the slow
        // mode alerted for a first sync.
        if (a_Db.Granted == 0) {
            a_Db.Granted = a_Db.Mode;
        }
        a_Db.Result.nSyncTask = a_Db.Granted;
        buildChanges(a_Db, a_Db.Granted);
        // Refresh from server first deletes every device item except files. Successes count in
        // CLIENT and attempts in CLIENT_TOTAL, and the mapping is emptied.
        if (a_Db.Granted == PARSERENUM.SyncMode.REFRESH_FROM_SERVER && !(a_Db.Connector instanceof IFileConnector)) {
            for (TLocalItem item : a_Db.Items) {
                if (a_Db.Connector.deleteItem(item.Id)) {
                    a_Db.Result.ResultsValues[TDataBaseParameters.CLIENT][TDataBaseParameters.DELETED]++;
                }
            }
            a_Db.Result.ResultsValues[TDataBaseParameters.CLIENT_TOTAL][TDataBaseParameters.DELETED] += a_Db.Items.size();
            // With Items empty, apply matches no old item by hash and adds every server item.
            a_Db.Items.clear();
            a_Db.Mapping.clear();
        }
        // Total bytes to send. Deletes count 0 because their item has no size.
        long size = 0;
        for (TChange change : a_Db.Changes) {
            size += change.Item.Size;
        }
        event(STATE_ITEMS_TO_SEND, a_Db.DbId, null, a_Db.Changes.size(), size, a_Db.DbId);
    }

    /**
     * Adds the changes that fit into the message, database by database.
     * @return true when every change has been added
     */
    private boolean addChanges(BSyncMLEncoder a_Message, List<TDatabase> a_Dbs, int a_MsgId, Map<String, Object> a_Sent)
            throws SyncException {
        int maxSize = mSyncInfos.getMaxMsgSize();
        boolean full = false;
        for (TDatabase db : a_Dbs) {
            // Once a message is full, later databases get no Sync in it and keep their NextChange
            // for the next message.
            if (!db.Active || full) {
                continue;
            }
            // The count of changes goes only in a database's first Sync; later messages pass -1.
            a_Message.startSync(db.Name, "./" + db.Name, db.NextChange == 0 ? db.Changes.size() : -1);
            while (db.NextChange < db.Changes.size()) {
                TChange change = db.Changes.get(db.NextChange);
                int itemSize = (int) change.Item.Size;
                // A change waits for the next message when adding it plus 500 bytes of margin
                // would pass maxSize. The exception is a message still at 1000 bytes or less, so
                // an item larger than the limit still goes out. E.g. maxSize 10000, message 6000,
                // item 4000: 10500 > 10000, so the change waits.
                if (a_Message.size() + itemSize + 500 > maxSize && a_Message.size() > 1000) {
                    full = true;
                    break;
                }
                if (mStop) {
                    throw new SyncException(STOPPED, "Stopped");
                }
                boolean delete = "Delete".equals(change.Cmd);
                byte[] bytes = change.Item.Data;
                String[] file = null;
                if (!delete && db.Connector instanceof IFileConnector) {
                    // A file is read now, and travels in base64 with its name and type
                    file = ((IFileConnector) db.Connector).getItemFile(change.Item.Id);
                    bytes = db.Connector.getItem(change.Item.Id);
                }
                // Files travel as base64, other items as UTF-8 text, and a Delete has no data.
                String data = bytes == null ? null : file != null ? b64(bytes) : new String(bytes, UTF8);
                // Files go out with their MIME type, b64 format, local id and file name. Others
                // carry the connector's type (none for a Delete) and, for a delete by guid, the
                // server id.
                int cmdId = file != null ? a_Message.item(change.Cmd, file[1], "b64", null, change.Item.Id, file[0], data)
                        : a_Message.item(change.Cmd, delete ? null : db.Connector.getType(), change.Guid, change.Item.Id, data);
                TSent sent = new TSent();
                sent.Db = db;
                sent.Change = change;
                // Keyed by message and command id so that the server's status finds this change.
                a_Sent.put(a_MsgId + "/" + cmdId, sent);
                // SERVER_TOTAL counts the changes sent. onStatus counts those the server accepted
                // in SERVER.
                db.Result.ResultsValues[TDataBaseParameters.SERVER_TOTAL][column(change.Cmd)]++;
                // Advances before the status arrives. A refused change is not sent again in this
                // session; it makes the database PARTIAL.
                db.NextChange++;
                event(STATE_SENDING_ITEM, db.DbId, file != null ? file[0] : change.Item.Data != null
                        ? db.Connector.getItemName(change.Item.Data) : null, itemSize, itemSize, db.NextChange);
            }
            a_Message.endSync();
        }
        return !full;
    }

    private static int column(String a_Cmd) {
        // Any other command, i.e. Replace, counts as MODIFIED.
        return "Add".equals(a_Cmd) ? TDataBaseParameters.ADDED
                : "Delete".equals(a_Cmd) ? TDataBaseParameters.DELETED : TDataBaseParameters.MODIFIED;
    }

    /** A status of the server for one of the sent commands. */
    private void onStatus(Element a_Status, Map<String, Object> a_Sent) {
        // Removed from sent so each command is answered once. A status whose key matches nothing
        // in sent is ignored.
        Object command = a_Sent.remove(BSyncMLParser.text(a_Status, "MsgRef") + "/" + BSyncMLParser.text(a_Status, "CmdRef"));
        int code = Integer.parseInt(BSyncMLParser.text(a_Status, "Data"));
        if (command instanceof TDatabase) {
            TDatabase db = (TDatabase) command;
            // An alert refused with NOT_FOUND, or with any code from COMMAND_FAILED up except
            // REFRESH_REQUIRED, deactivates the database for the rest of the session.
            if (code == PARSERENUM.Status.NOT_FOUND || code >= PARSERENUM.Status.COMMAND_FAILED && code != PARSERENUM.Status.REFRESH_REQUIRED) {
                db.Result.LastError = code;
                db.Active = false;
            }
        } else if (command instanceof TSent) {
            TSent sent = (TSent) command;
            TDatabase db = sent.Db;
            // A 2xx status updates the mapping. A Delete drops the local id; other changes store
            // it with the hash read at the start, so the next session finds no difference.
            if (code >= 200 && code < 300) {
                if ("Delete".equals(sent.Change.Cmd)) {
                    db.Mapping.remove(sent.Change.Item.Id);
                } else {
                    db.Mapping.put(sent.Change.Item.Id, null, sent.Change.Item.Hash);
                }
                db.Result.ResultsValues[TDataBaseParameters.SERVER][column(sent.Change.Cmd)]++;
            } else {
                // A refused change leaves the mapping as it was, so the next session finds the
                // same change again.
                db.Result.LastError = PARTIAL;
            }
        }
    }

    /** An Alert of the server: the mode it grants to a database, or its ask for the next message. */
    private void onAlert(Element a_Alert, List<TDatabase> a_Dbs, String a_MsgId, List<String[]> a_Statuses) {
        // Every Alert is answered OK in the next message. Only a mode other than NEXT_MESSAGE, for
        // a known active database, becomes its granted mode.
        int code = Integer.parseInt(BSyncMLParser.text(a_Alert, "Data"));
        // The database is found by the alert's Source URI.
        TDatabase db = find(a_Dbs, BSyncMLParser.text(a_Alert, "Item/Source/LocURI"));
        if (code != PARSERENUM.SyncMode.NEXT_MESSAGE && db != null && db.Active) {
            db.Granted = code;
        }
        a_Statuses.add(new String[] {a_MsgId, BSyncMLParser.text(a_Alert, "CmdID"), "Alert", null, null,
                Integer.toString(PARSERENUM.Status.OK)});
    }

    private static TDatabase find(List<TDatabase> a_Dbs, String a_Uri) {
        if (a_Uri != null) {
            // "./" is stripped, and the rest must equal the name exactly, case included.
            String name = a_Uri.startsWith("./") ? a_Uri.substring(2) : a_Uri;
            for (TDatabase db : a_Dbs) {
                if (name.equals(db.Name)) {
                    return db;
                }
            }
        }
        return null;
    }

    /** The server's changes to a database: applied on the device, each answered by a status. */
    private void onSync(Element a_Sync, List<TDatabase> a_Dbs, String a_MsgId, List<String[]> a_Statuses) throws SyncException {
        // The Sync is answered OK, or NOT_FOUND for an unknown or inactive database, whose
        // commands are then skipped without statuses.
        TDatabase db = find(a_Dbs, BSyncMLParser.text(a_Sync, "Source/LocURI"));
        a_Statuses.add(new String[] {a_MsgId, BSyncMLParser.text(a_Sync, "CmdID"), "Sync", null, null,
                Integer.toString(db != null && db.Active ? PARSERENUM.Status.OK : PARSERENUM.Status.NOT_FOUND)});
        if (db == null || !db.Active) {
            return;
        }
        String changes = BSyncMLParser.text(a_Sync, "NumberOfChanges");
        // A database that only sends receives nothing: no count of items to receive (a count of 0 purges a cache)
        if (changes != null && !PARSERENUM.SyncMode.isExportMode(db.Granted)) {
            event(STATE_ITEMS_TO_RECEIVE, db.DbId, null, Long.parseLong(changes), Long.parseLong(changes), db.DbId);
        }
        // Only Add, Replace and Delete children are applied; any other child is skipped.
        for (Element command : BSyncMLParser.children(a_Sync, null)) {
            String name = BSyncMLParser.name(command);
            if (!"Add".equals(name) && !"Replace".equals(name) && !"Delete".equals(name)) {
                continue;
            }
            if (mStop) {
                throw new SyncException(STOPPED, "Stopped");
            }
            String guid = BSyncMLParser.text(command, "Item/Source/LocURI");
            String luid = BSyncMLParser.text(command, "Item/Target/LocURI");
            byte[] bytes = BSyncMLParser.data(command);
            // The file's name and type are told before apply, so that the add or replace that
            // follows stores them.
            if (db.Connector instanceof IFileConnector) {
                ((IFileConnector) db.Connector).setItemFile(BSyncMLParser.text(command, "Item/Source/LocName"),
                        BSyncMLParser.meta(command, "Type"));
            }
            int column = column(name);
            int code;
            // A failing connector call gives COMMAND_FAILED for that item only, and the session
            // goes on.
            try {
                code = apply(db, name, guid, luid, bytes);
            } catch (SyncException e) {
                AndroidDBLogger.debug(e);
                code = PARSERENUM.Status.COMMAND_FAILED;
            }
            // CLIENT_TOTAL counts each command under its own name. CLIENT counts successes, moved
            // to ADDED when a Replace ended as an add.
            db.Result.ResultsValues[TDataBaseParameters.CLIENT_TOTAL][column]++;
            if (code == PARSERENUM.Status.ITEM_ADDED && !"Add".equals(name)) {
                column = TDataBaseParameters.ADDED;
            }
            // ITEM_NOT_DELETED counts neither as a success nor as an error. Codes from 300 up make
            // the database PARTIAL.
            if (code < 300 && code != PARSERENUM.Status.ITEM_NOT_DELETED) {
                db.Result.ResultsValues[TDataBaseParameters.CLIENT][column]++;
            } else if (code >= 300) {
                db.Result.LastError = PARTIAL;
            }
            // The status names the local id the mapping now gives for the server id, or else the
            // target the server sent.
            BMapping.TEntry entry = guid != null ? db.Mapping.getBySyncId(guid) : null;
            a_Statuses.add(new String[] {a_MsgId, BSyncMLParser.text(command, "CmdID"), name,
                    entry != null ? entry.ItemId : luid, guid, Integer.toString(code)});
            // The progress value is the running count of commands received.
            event(STATE_RECEIVING_ITEM, db.DbId, bytes != null ? db.Connector.getItemName(bytes) : null,
                    bytes != null ? bytes.length : 0, bytes != null ? bytes.length : 0, ++db.Received);
        }
    }

    /** @return the status of a server command applied on the device */
    private int apply(TDatabase a_Db, String a_Cmd, String a_Guid, String a_Luid, byte[] a_Data) throws SyncException {
        // A Delete takes its local id from the target, or else from the mapping by server id. The
        // mapping entry goes even when the connector had no such item; OK only when the item was
        // removed.
        if ("Delete".equals(a_Cmd)) {
            String luid = a_Luid;
            if (luid == null && a_Guid != null && a_Db.Mapping.getBySyncId(a_Guid) != null) {
                luid = a_Db.Mapping.getBySyncId(a_Guid).ItemId;
            }
            boolean deleted = luid != null && a_Db.Connector.deleteItem(luid);
            if (luid != null) {
                a_Db.Mapping.remove(luid);
            }
            return deleted ? PARSERENUM.Status.OK : PARSERENUM.Status.ITEM_NOT_DELETED;
        }
        // Hash of the server's bytes, used to match an unmapped device item with the same content.
        int hash = hash(a_Data);
        // Told before any replace or add, since the next addItem or replaceItem stores the server
        // id.
        if (a_Db.Connector instanceof IServerIdConnector) {
            ((IServerIdConnector) a_Db.Connector).setServerId(a_Guid);
        }
        String luid = a_Luid;
        BMapping.TEntry entry = a_Guid != null ? a_Db.Mapping.getBySyncId(a_Guid) : null;
        if (luid == null && entry != null) {
            luid = entry.ItemId;
        }
        // Replaces in place when a local id is known and the connector has the item. The mapping
        // then keeps the server id and the stored hash.
        if (luid != null && a_Db.Connector.replaceItem(luid, a_Data)) {
            a_Db.Mapping.put(luid, a_Guid, storedHash(a_Db, luid, a_Data));
            return PARSERENUM.Status.OK;
        }
        // A known id the connector does not have is dropped from the mapping, and the command
        // becomes an add.
        if (luid != null) {
            a_Db.Mapping.remove(luid);
        }
        luid = null;
        // An unmapped device item with the same hash is taken to be this item, so a slow sync adds
        // no duplicate.
        for (TLocalItem item : a_Db.Items) {
            if (item.Hash == hash && a_Db.Mapping.get(item.Id) == null) {
                luid = item.Id;
                break;
            }
        }
        if (luid == null) {
            // Otherwise the connector adds the item and returns its new local id.
            luid = a_Db.Connector.addItem(a_Data);
        }
        a_Db.Mapping.put(luid, a_Guid, storedHash(a_Db, luid, a_Data));
        // The server id and local id pair goes out in the map phase. The status is ITEM_ADDED
        // whatever the command was.
        a_Db.Maps.add(new String[] {a_Guid, luid});
        return PARSERENUM.Status.ITEM_ADDED;
    }

    /** @return the hash of the item as the device now encodes it, which the next session compares with */
    private static int storedHash(TDatabase a_Db, String a_Luid, byte[] a_Data) throws SyncException {
        // Non-file items are read back, so the hash is of what the connector stored. Files are not
        // read, so their hash is of the data received.
        byte[] stored = a_Db.Connector instanceof IFileConnector ? null : a_Db.Connector.getItem(a_Luid);
        // When the item cannot be read back, the received bytes are hashed instead.
        return hash(stored != null ? stored : a_Data);
    }

    /** @return the hash of an item's content, kept in the mapping */
    protected static int hash(byte[] a_Data) {
        CRC32 crc = new CRC32();
        crc.update(a_Data);
        // The 32-bit CRC value is cast to int, so it may be negative; the mapping compares it
        // exactly.
        return (int) crc.getValue();
    }
}
