package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the sync server the app talks to (servicefactory.xml: http://127.0.0.1:18383/sync):
 * a SyncML 1.2 (XML) data-sync server on one POST endpoint, for the subset the app's engine uses.
 * It keeps users, and per user and database an item store (GUID, data, version, deleted) with,
 * per device, its anchor, its LUID to GUID map and the version of each item the device has. It
 * authenticates (basic, or MD5 with a nonce it challenges with; wrong credentials get HTTP 401),
 * grants the modes (slow sync when the anchors differ), applies the device's Add/Replace/Delete,
 * sends back what the device lacks in two-way and restore modes, takes the Map, and splits its
 * package by the device's MaxMsgSize. Files (photos, videos) travel as base64 items with their name
 * and type; a database's target parameters ask for a page of the listing of its files (each item the
 * URL of a thumbnail, served with the files by GET /media/...) or for chosen files. From the user's
 * SMS (database "sms") it computes the pages of the browsed caches, "conversations" and "smscache",
 * and deletes the server ids these name. Every answer is computed from what it stores.
 * <p>It also stands in for the operator's side of the app's other server flows: the cloud-app
 * check (/occ), the Wi-Fi gate (/wifi/sync, /wifi/occ: only a phone with the wassup cookie it
 * handed out through the mobile URLs gets in), the new-version signal on the header's status,
 * and server alerted notifications.
 * <p>Run alone: {@code java standin.SyncServerStandIn <port> [login:password ...]}.
 */
public class SyncServerStandIn {

    private static class TItem {
        String Type;
        String Data;
        long Version;
        boolean Deleted;
        /** A file: "b64" (its data is in base64), its name and when it came */
        String Format;
        String Name;
        long Date;
    }

    private static class TDevice {
        String Anchor;
        final Map<String, String> LuidToGuid = new HashMap<>();
        final Map<String, Long> Known = new HashMap<>();
    }

    private static class TStore {
        final Map<String, TItem> Items = new LinkedHashMap<>();
        final Map<String, TDevice> Devices = new HashMap<>();
    }

    private static class TUser {
        /** The last GUID given: a user's items have GUIDs unique across the user's databases */
        long Counter;
        String Password;
        String Nonce;
        /** The client the cloud-app check names for the user once it holds a backup (default backup) */
        String Client;
        /** The value of the user's wassup cookie */
        String Token;
        final Map<String, TStore> Stores = new HashMap<>();
        /** Server ids of the favorite conversations */
        final Set<String> Favorites = new HashSet<>();
    }

    /** A database of a session: its mode and the server's changes still to send */
    private static class TSessionDb {
        TUser User;
        String Name;
        /** The parameters of the alert's target URI (name?a=1&b=2) */
        final Map<String, String> Params = new HashMap<>();
        int Mode;
        String Next;
        TStore Store;
        TDevice Device;
        List<String[]> Out;
        int NextOut;
        /** The number of items a listing has in all, -1 when the database is not a listing */
        int Total = -1;
    }

    private static final int INIT = 0, CLIENT_SYNC = 1, SERVER_SYNC = 2, MAP = 3;

    /** The SMS store, and the caches computed from it: the conversations (server id: the address) and the SMS by page */
    private static final String SMS = "sms", CONVERSATIONS = "conversations", SMS_CACHE = "smscache";

    private static class TSession {
        TUser User;
        String Login;
        boolean Challenged;
        int Phase = INIT;
        int MsgId;
        String LastClientMsgId;
        byte[] LastAnswer;
        final Map<String, TSessionDb> Dbs = new LinkedHashMap<>();
        /** msgId/cmdId of the commands sent: db, guid, version, command */
        final Map<String, Object[]> Sent = new HashMap<>();
    }

    private final Map<String, TUser> mUsers = new HashMap<>();
    private final Map<String, TSession> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private volatile long mDelay;
    private volatile int mMessageCount;
    /** The user whose phone the requests through the mobile URLs come from */
    private volatile String mSubscriber;
    /** The new version the header's status announces: optional, critical or none */
    private volatile String mNewVersion;

    /** The cookie that lets a user's phone in through the Wi-Fi URLs */
    private static final String COOKIE = "wassup";
    /** The server identifier of the notifications */
    private static final String SERVER_ID = "standin";

    public static void main(String[] args) throws IOException {
        SyncServerStandIn server = new SyncServerStandIn();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            server.addUser(user[0], user[1]);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("Sync server stand-in on http://127.0.0.1:" + server.getPort() + "/sync (Wi-Fi: /wifi/sync, check: /occ)");
    }

    /** Starts serving on 127.0.0.1 at a port (0: any free one). The stores are kept across restarts. */
    public synchronized void start(int a_Port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), a_Port), 0);
        mServer.createContext("/sync", this::mobile);
        mServer.createContext("/occ", this::mobile);
        mServer.createContext("/wifi", this::wifi);
        mServer.createContext("/media", this::media);
        mServer.start();
    }

    /** Stops serving at once: an exchange in progress gets no answer. */
    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Waits that long before handling each message. */
    public void setDelay(long a_Millis) {
        mDelay = a_Millis;
    }

    /** @return the number of messages received */
    public int getMessageCount() {
        return mMessageCount;
    }

    /**
     * Names the user whose phone reaches the mobile URLs (/sync, /occ), as the operator's network
     * would tell: that phone gets the user's wassup cookie, and the check answers for that user.
     */
    public void setSubscriber(String a_Login) {
        mSubscriber = a_Login;
    }

    /** Sets the client the cloud-app check names for a user who holds a backup: occ, backup, restore or native. */
    public synchronized void setClient(String a_Login, String a_Client) {
        mUsers.get(a_Login).Client = a_Client;
    }

    /** Announces a new version on the header's status of every answer: "optional", "critical" or null. */
    public void setNewVersion(String a_Kind) {
        mNewVersion = a_Kind;
    }

    public synchronized void addUser(String a_Login, String a_Password) {
        TUser user = new TUser();
        user.Password = a_Password;
        mUsers.put(a_Login, user);
    }

    /** @return a user's items of a database (GUID to data), without the deleted ones */
    public synchronized Map<String, String> getItems(String a_Login, String a_Db) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Map.Entry<String, TItem> item : store(mUsers.get(a_Login), a_Db).Items.entrySet()) {
            if (!item.getValue().Deleted) {
                items.put(item.getKey(), item.getValue().Data);
            }
        }
        return items;
    }

    /** Stores a vCard for a user, or replaces it when a_Guid names one. @return its GUID */
    public String putItem(String a_Login, String a_Db, String a_Guid, String a_Data) {
        return putItem(a_Login, a_Db, a_Guid, "text/x-vcard", a_Data);
    }

    /** Stores an item of a type for a user, or replaces it when a_Guid names one. @return its GUID */
    public synchronized String putItem(String a_Login, String a_Db, String a_Guid, String a_Type, String a_Data) {
        TStore store = store(mUsers.get(a_Login), a_Db);
        String guid = a_Guid != null ? a_Guid : Long.toString(++mUsers.get(a_Login).Counter);
        TItem item = store.Items.computeIfAbsent(guid, g -> new TItem());
        item.Type = a_Type;
        item.Data = a_Data;
        item.Version++;
        return guid;
    }

    /** Stores a file (a photo, a video) for a user. @return its GUID */
    public synchronized String putFile(String a_Login, String a_Db, String a_Name, String a_Type, byte[] a_Data) {
        String guid = putItem(a_Login, a_Db, null, a_Type, Base64.getEncoder().encodeToString(a_Data));
        TItem item = store(mUsers.get(a_Login), a_Db).Items.get(guid);
        item.Format = "b64";
        item.Name = a_Name;
        item.Date = System.currentTimeMillis();
        return guid;
    }

    /** Marks a conversation (its address) as a favorite of a user. */
    public synchronized void setFavorite(String a_Login, String a_Conversation) {
        mUsers.get(a_Login).Favorites.add(a_Conversation);
    }

    public synchronized void deleteItem(String a_Login, String a_Db, String a_Guid) {
        TItem item = store(mUsers.get(a_Login), a_Db).Items.get(a_Guid);
        item.Deleted = true;
        item.Version++;
    }

    private static TStore store(TUser a_User, String a_Db) {
        return a_User.Stores.computeIfAbsent(a_Db, d -> new TStore());
    }

    /**
     * A server alerted notification (SyncML DS 1.2, package 0) asking a user's phone to sync
     * databases, headed by its digest MD5(B64(MD5(server id:password)):nonce:B64(MD5(trigger))),
     * over the user's password and the nonce of the user's last MD5 challenge (none: empty).
     * @param a_SyncType 6 two-way, 7 from the phone, 8 refresh from the phone, 9 from the server, 10 refresh from the server
     * @param a_Uris the databases, as the server names them (./contacts)
     */
    public synchronized byte[] notification(String a_Login, int a_SyncType, String... a_Uris) throws Exception {
        ByteArrayOutputStream trigger = new ByteArrayOutputStream();
        // version 1.2 (10 bits), user interaction not specified, initiated by the server, a session id
        trigger.write(new byte[] {12 >> 2, (byte) ((12 & 3) << 6 | 1 << 3), 0, 0, 0, 0, 1, (byte) SERVER_ID.length()});
        trigger.write(SERVER_ID.getBytes(StandardCharsets.UTF_8));
        trigger.write(a_Uris.length << 4);
        for (String uri : a_Uris) {
            trigger.write(new byte[] {(byte) (a_SyncType << 4), 0, 0, 0, (byte) uri.length()});
            trigger.write(uri.getBytes(StandardCharsets.UTF_8));
        }
        TUser user = mUsers.get(a_Login);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String secret = Base64.getEncoder().encodeToString(md5.digest((SERVER_ID + ":" + user.Password).getBytes(StandardCharsets.UTF_8)));
        String body = Base64.getEncoder().encodeToString(md5.digest(trigger.toByteArray()));
        md5.update((secret + ":").getBytes(StandardCharsets.UTF_8));
        md5.update(user.Nonce != null ? Base64.getDecoder().decode(user.Nonce) : new byte[0]);
        md5.update((":" + body).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        notification.write(md5.digest());
        notification.write(trigger.toByteArray());
        return notification.toByteArray();
    }

    /** The mobile URLs: the subscriber's phone gets the wassup cookie, then the sync or the check. */
    private void mobile(HttpExchange a_Exchange) throws IOException {
        String login = mSubscriber;
        synchronized (this) {
            TUser user = login != null ? mUsers.get(login) : null;
            if (user != null) {
                if (user.Token == null) {
                    user.Token = Long.toHexString(mRandom.nextLong());
                }
                a_Exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + user.Token + "; Path=/");
            }
        }
        if (a_Exchange.getRequestURI().getPath().startsWith("/occ")) {
            occ(a_Exchange, login);
        } else {
            handle(a_Exchange);
        }
    }

    /**
     * The Wi-Fi URLs: 403 for a phone without a user's wassup cookie (or its value in the WASSUP
     * header), else the check (/wifi/occ), the access check (a GET: 200) or the sync.
     */
    private void wifi(HttpExchange a_Exchange) throws IOException {
        List<String> tokens = new ArrayList<>(a_Exchange.getRequestHeaders().getOrDefault("WASSUP", new ArrayList<>()));
        for (String cookies : a_Exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals(COOKIE) && pair.length > 1) {
                    tokens.add(pair[1]);
                }
            }
        }
        String login = null;
        synchronized (this) {
            for (Map.Entry<String, TUser> user : mUsers.entrySet()) {
                if (tokens.contains(user.getValue().Token)) {
                    login = user.getKey();
                }
            }
        }
        if (login != null && a_Exchange.getRequestURI().getPath().endsWith("/occ")) {
            occ(a_Exchange, login);
        } else if (login != null && !"GET".equals(a_Exchange.getRequestMethod())) {
            handle(a_Exchange);
        } else {
            a_Exchange.sendResponseHeaders(login != null ? 200 : 403, -1);
            a_Exchange.close();
        }
    }

    /** The cloud-app check: the client the user backs up with, or error 25501 while the user holds nothing. */
    private void occ(HttpExchange a_Exchange, String a_Login) throws IOException {
        String answer;
        synchronized (this) {
            TUser user = a_Login != null ? mUsers.get(a_Login) : null;
            boolean synced = user != null && user.Stores.values().stream()
                    .anyMatch(s -> !s.Items.isEmpty() || s.Devices.values().stream().anyMatch(d -> d.Anchor != null));
            answer = synced ? "<client>" + (user.Client != null ? user.Client : "backup") + "</client>"
                    : "<error type=\"5\" subtype=\"25501\">User has not already performed a synchronisation.</error>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + answer + "</response>").getBytes(StandardCharsets.UTF_8);
        a_Exchange.getResponseHeaders().set("Content-Type", "text/xml");
        a_Exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = a_Exchange.getResponseBody()) {
            out.write(body);
        }
        a_Exchange.close();
    }

    private void handle(HttpExchange a_Exchange) throws IOException {
        mMessageCount++;
        try {
            if (mDelay > 0) {
                Thread.sleep(mDelay);
            }
            byte[] request;
            try (InputStream in = a_Exchange.getRequestBody()) {
                request = in.readAllBytes();
            }
            byte[] answer;
            synchronized (this) {
                answer = answer(request);
            }
            if (answer == null) {
                a_Exchange.sendResponseHeaders(401, -1);
            } else {
                a_Exchange.getResponseHeaders().set("Content-Type", "application/vnd.syncml+xml");
                a_Exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = a_Exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        } catch (Exception e) {
            a_Exchange.sendResponseHeaders(500, -1);
        } finally {
            a_Exchange.close();
        }
    }

    /** @return the answer to a message, or null for HTTP 401 */
    private byte[] answer(byte[] a_Request) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(a_Request))
                .getDocumentElement();
        Element header = child(root, "SyncHdr");
        Element body = child(root, "SyncBody");
        String device = text(header, "Source/LocURI");
        String sessionKey = device + "/" + text(header, "SessionID");
        String msgId = text(header, "MsgID");
        TSession session = mSessions.computeIfAbsent(sessionKey, k -> new TSession());
        if (msgId.equals(session.LastClientMsgId)) {
            return session.LastAnswer;
        }
        Writer out = new Writer(text(header, "SessionID"), ++session.MsgId, device, text(header, "Target/LocURI"));
        String maxSize = text(header, "Meta/MaxMsgSize");
        int maxMsgSize = maxSize != null ? Integer.parseInt(maxSize) : 10000;

        if (session.User == null) {
            String[] chal = null;
            int auth = authenticate(session, header);
            if (auth == 401) {
                mSessions.remove(sessionKey);
                return null;
            }
            if (auth == 407) {
                out.status(msgId, "0", "SyncHdr", null, null, 407, nonce(session));
                out.end(true);
                return out.bytes();
            }
            if ("syncml:auth-md5".equals(text(header, "Cred/Meta/Type"))) {
                chal = nonce(session);
            }
            out.status(msgId, "0", "SyncHdr", null, null, 212, chal);
        } else {
            out.status(msgId, "0", "SyncHdr", null, null, 200, null);
        }
        out.newVersion(mNewVersion);

        boolean clientFinal = child(body, "Final") != null;
        List<String[]> alerts = new ArrayList<>();
        for (Element command : children(body)) {
            String name = command.getNodeName();
            String cmdId = text(command, "CmdID");
            if ("Alert".equals(name)) {
                int code = Integer.parseInt(text(command, "Data"));
                if (code == 222) {
                    out.status(msgId, cmdId, "Alert", null, null, 200, null);
                    continue;
                }
                TSessionDb db = alert(session, device, command, code);
                out.status(msgId, cmdId, "Alert", db.Name, null, db.Mode != code && code == 200 ? 508 : 200, null);
                alerts.add(new String[] {Integer.toString(db.Mode), db.Name});
            } else if ("Sync".equals(name)) {
                TSessionDb db = session.Dbs.get(text(command, "Target/LocURI"));
                out.status(msgId, cmdId, "Sync", null, null, db != null ? 200 : 404, null);
                for (Element change : children(command)) {
                    if (db != null && change.getNodeName().matches("Add|Replace|Delete")) {
                        String luid = text(change, "Item/Source/LocURI");
                        out.status(msgId, text(change, "CmdID"), change.getNodeName(), null, luid, apply(db, change, luid), null);
                    }
                }
            } else if ("Map".equals(name)) {
                TSessionDb db = session.Dbs.get(text(command, "Target/LocURI"));
                for (Element item : children(command)) {
                    if (db != null && "MapItem".equals(item.getNodeName())) {
                        db.Device.LuidToGuid.put(text(item, "Source/LocURI"), text(item, "Target/LocURI"));
                    }
                }
                out.status(msgId, cmdId, "Map", null, null, db != null ? 200 : 404, null);
            } else if ("Status".equals(name)) {
                Object[] sent = session.Sent.remove(text(command, "MsgRef") + "/" + text(command, "CmdRef"));
                int code = Integer.parseInt(text(command, "Data"));
                if (sent != null && code >= 200 && code < 300) {
                    TSessionDb db = (TSessionDb) sent[0];
                    if ("Delete".equals(sent[3])) {
                        db.Device.Known.remove(sent[1]);
                    } else {
                        db.Device.Known.put((String) sent[1], (Long) sent[2]);
                    }
                }
            }
        }
        for (String[] alert : alerts) {
            out.alert(alert[0], "./" + alert[1], alert[1]);
        }

        boolean serverFinal = true;
        if (session.Phase == INIT) {
            session.Phase = CLIENT_SYNC;
        } else if (session.Phase == CLIENT_SYNC && !clientFinal) {
            TSessionDb db = session.Dbs.values().iterator().next();
            out.alert("222", "./" + db.Name, db.Name);
            serverFinal = false;
        } else if (session.Phase == CLIENT_SYNC || session.Phase == SERVER_SYNC) {
            serverFinal = addServerChanges(session, out, maxMsgSize);
            session.Phase = serverFinal ? MAP : SERVER_SYNC;
        } else {
            for (TSessionDb db : session.Dbs.values()) {
                db.Device.Anchor = db.Next;
            }
            mSessions.remove(sessionKey);
        }
        out.end(serverFinal);
        session.LastClientMsgId = msgId;
        session.LastAnswer = out.bytes();
        return session.LastAnswer;
    }

    /** @return 212 authenticated, 407 challenge, 401 refused */
    private int authenticate(TSession a_Session, Element a_Header) throws Exception {
        String type = text(a_Header, "Cred/Meta/Type");
        String data = text(a_Header, "Cred/Data");
        String login = text(a_Header, "Source/LocName");
        String password = null;
        if ("syncml:auth-basic".equals(type)) {
            String[] cred = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).split(":", 2);
            login = cred[0];
            password = cred.length > 1 ? cred[1] : "";
        }
        a_Session.Login = login;
        TUser user = login != null ? mUsers.get(login) : null;
        if (user != null && password != null) {
            if (!user.Password.equals(password)) {
                return 401;
            }
        } else if (user != null && "syncml:auth-md5".equals(type)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String first = Base64.getEncoder().encodeToString(md5.digest((login + ":" + user.Password).getBytes(StandardCharsets.UTF_8)));
            md5.update((first + ":").getBytes(StandardCharsets.UTF_8));
            md5.update(user.Nonce != null ? Base64.getDecoder().decode(user.Nonce) : new byte[0]);
            if (user.Nonce == null || !Base64.getEncoder().encodeToString(md5.digest()).equals(data)) {
                return a_Session.Challenged ? 401 : 407;
            }
        } else {
            return user == null && type != null ? 401 : (a_Session.Challenged ? 401 : 407);
        }
        a_Session.User = user;
        return 212;
    }

    /** A new nonce for the session's user: the device answers the next MD5 with it. */
    private String[] nonce(TSession a_Session) {
        byte[] bytes = new byte[12];
        mRandom.nextBytes(bytes);
        String nonce = Base64.getEncoder().encodeToString(bytes);
        TUser user = a_Session.User != null ? a_Session.User : mUsers.get(a_Session.Login);
        if (user != null) {
            user.Nonce = nonce;
        }
        a_Session.Challenged = true;
        return new String[] {"syncml:auth-md5", nonce};
    }

    /** The mode granted to a database: a two-way sync whose anchors differ becomes slow; refreshes empty a side. */
    private TSessionDb alert(TSession a_Session, String a_Device, Element a_Alert, int a_Code) {
        TSessionDb db = new TSessionDb();
        String[] target = text(a_Alert, "Item/Target/LocURI").split("\\?", 2);
        db.Name = target[0];
        for (String param : target.length > 1 ? target[1].split("&") : new String[0]) {
            String[] pair = param.split("=", 2);
            db.Params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        db.User = a_Session.User;
        db.Store = store(a_Session.User, db.Name);
        db.Device = "false".equals(db.Params.get("mapping")) ? new TDevice() : db.Store.Devices.computeIfAbsent(a_Device, d -> new TDevice());
        db.Next = text(a_Alert, "Item/Meta/Anchor/Next");
        String last = text(a_Alert, "Item/Meta/Anchor/Last");
        boolean anchorsMatch = db.Device.Anchor != null && db.Device.Anchor.equals(last);
        db.Mode = a_Code == 200 && !anchorsMatch ? 201 : a_Code;
        if (db.Mode == 201 || db.Mode == 205 || (db.Mode == 204 && !anchorsMatch)) {
            db.Device.Known.clear();
        }
        if (db.Mode == 205) {
            db.Device.LuidToGuid.clear();
        }
        if (db.Mode == 203) {
            for (TItem item : db.Store.Items.values()) {
                if (!item.Deleted) {
                    item.Deleted = true;
                    item.Version++;
                }
            }
            db.Device.LuidToGuid.clear();
            db.Device.Known.clear();
        }
        a_Session.Dbs.put(db.Name, db);
        return db;
    }

    /** Applies a change of the device. @return its status */
    private int apply(TSessionDb a_Db, Element a_Change, String a_Luid) {
        String cmd = a_Change.getNodeName();
        String type = text(a_Change, "Meta/Type");
        String data = text(a_Change, "Item/Data");
        if (a_Db.Name.equals(CONVERSATIONS) || a_Db.Name.equals(SMS_CACHE)) {
            // The caches take only deletes, of the server ids their Target names
            return deleteFromCache(a_Db, text(a_Change, "Item/Target/LocURI"));
        }
        String guid = a_Db.Device.LuidToGuid.get(a_Luid);
        TItem item = guid != null ? a_Db.Store.Items.get(guid) : null;
        if ("Delete".equals(cmd)) {
            if (item == null || item.Deleted) {
                return 211;
            }
            item.Deleted = true;
            item.Version++;
            a_Db.Device.Known.remove(guid);
            a_Db.Device.LuidToGuid.remove(a_Luid);
            return 200;
        }
        if (item != null && !item.Deleted) {
            item.Type = type;
            item.Data = data;
            keepFile(item, a_Change);
            item.Version++;
            a_Db.Device.Known.put(guid, item.Version);
            return "Add".equals(cmd) ? 201 : 200;
        }
        guid = null;
        if (a_Db.Mode == 201) {
            for (Map.Entry<String, TItem> stored : a_Db.Store.Items.entrySet()) {
                if (!stored.getValue().Deleted && stored.getValue().Data.equals(data)
                        && !a_Db.Device.LuidToGuid.containsValue(stored.getKey())) {
                    guid = stored.getKey();
                }
            }
        }
        if (guid == null) {
            guid = Long.toString(++a_Db.User.Counter);
            item = new TItem();
            item.Type = type;
            item.Data = data;
            keepFile(item, a_Change);
            item.Version = 1;
            a_Db.Store.Items.put(guid, item);
        }
        a_Db.Device.LuidToGuid.put(a_Luid, guid);
        a_Db.Device.Known.put(guid, a_Db.Store.Items.get(guid).Version);
        return 201;
    }

    /**
     * Adds the server's changes that fit into the answer: what each device lacks in the modes that
     * bring data to it.
     * @return true when all of them are in
     */
    private boolean addServerChanges(TSession a_Session, Writer a_Out, int a_MaxMsgSize) {
        boolean complete = true;
        for (TSessionDb db : a_Session.Dbs.values()) {
            if (!complete) {
                break;
            }
            if (db.Out == null) {
                db.Out = new ArrayList<>();
                if (db.Name.equals(CONVERSATIONS) || db.Name.equals(SMS_CACHE)) {
                    browse(db);
                } else if (!fileChanges(a_Session, db) && (db.Mode == 200 || db.Mode == 201 || db.Mode == 204 || db.Mode == 205)) {
                    Map<String, String> luids = new HashMap<>();
                    db.Device.LuidToGuid.forEach((luid, guid) -> luids.put(guid, luid));
                    for (Map.Entry<String, TItem> stored : db.Store.Items.entrySet()) {
                        String guid = stored.getKey();
                        TItem item = stored.getValue();
                        Long known = db.Device.Known.get(guid);
                        if (item.Deleted && known != null) {
                            db.Out.add(new String[] {"Delete", guid, luids.get(guid), null, Long.toString(item.Version), null});
                        } else if (!item.Deleted && (known == null || known != item.Version)) {
                            boolean replace = known != null && luids.get(guid) != null;
                            db.Out.add(new String[] {replace ? "Replace" : "Add", guid, replace ? luids.get(guid) : null, item.Data,
                                    Long.toString(item.Version), item.Type});
                        }
                    }
                }
                a_Out.startSync("./" + db.Name, db.Name, db.Total >= 0 ? db.Total : db.Out.size());
            } else {
                a_Out.startSync("./" + db.Name, db.Name, -1);
            }
            while (db.NextOut < db.Out.size()) {
                String[] change = db.Out.get(db.NextOut);
                if (a_Out.size() + (change[3] != null ? change[3].length() : 0) + 500 > a_MaxMsgSize && a_Out.size() > 1000) {
                    complete = false;
                    break;
                }
                int cmdId = change.length > 6 ? a_Out.file(change) : a_Out.item(change[0], change[2], change[1], change[5], change[3]);
                a_Session.Sent.put(a_Out.mMsgId + "/" + cmdId, new Object[] {db, change[1], Long.parseLong(change[4]), change[0]});
                db.NextOut++;
            }
            a_Out.endSync();
        }
        return complete;
    }

    /** Keeps what a file item carries besides its data and type: its format, its name and when it came. */
    private static void keepFile(TItem a_Item, Element a_Change) {
        a_Item.Format = text(a_Change, "Meta/Format");
        a_Item.Name = text(a_Change, "Item/Source/LocName");
        a_Item.Date = System.currentTimeMillis();
    }

    /**
     * The files a device asks for (rows as in addServerChanges, with the file's name and format):
     * a page of the listing of a store's files, each item giving its thumbnail's URL and the total
     * being the listing's size; or the files of a download, the GUIDs asked for (or all but them).
     * @return false when the database asks for neither
     */
    private boolean fileChanges(TSession a_Session, TSessionDb a_Db) {
        boolean listing = a_Db.Params.containsKey("start");
        if (!listing && !a_Db.Params.containsKey("guids")) {
            return false;
        }
        List<String> guids = Arrays.asList(a_Db.Params.getOrDefault("guids", "").split(","));
        List<String> extensions = Arrays.asList(a_Db.Params.getOrDefault("extensions", "").split(","));
        boolean exclude = "true".equals(a_Db.Params.get("exclude"));
        long sizeMax = Long.parseLong(a_Db.Params.getOrDefault("sizemax", "0"));
        List<String[]> files = new ArrayList<>();
        for (Map.Entry<String, TItem> stored : a_Db.Store.Items.entrySet()) {
            TItem item = stored.getValue();
            String name = item.Name != null ? item.Name : "";
            boolean wanted = listing ? a_Db.Params.get("extensions") == null
                    || extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())
                    : guids.contains(stored.getKey()) != exclude;
            if (!item.Deleted && "b64".equals(item.Format) && wanted
                    && (sizeMax == 0 || Base64.getDecoder().decode(item.Data).length <= sizeMax)) {
                String url = "http://127.0.0.1:" + getPort() + "/media/" + a_Session.Login + "/" + a_Db.Name + "/" + stored.getKey()
                        + "/thumbnail?width=" + a_Db.Params.get("width") + "&height=" + a_Db.Params.get("height");
                files.add(new String[] {"Add", stored.getKey(), null, listing ? url : item.Data, Long.toString(item.Version), item.Type,
                        item.Name, listing ? null : item.Format});
            }
        }
        if (listing) {
            a_Db.Total = files.size();
            int start = Math.min(Integer.parseInt(a_Db.Params.get("start")), files.size());
            files = files.subList(start, Math.min(start + Integer.parseInt(a_Db.Params.getOrDefault("number", "0")), files.size()));
        }
        a_Db.Out.addAll(files);
        return true;
    }

    /** GET /media/login/database/guid: a stored file; with /thumbnail?width=..&height=..: its image scaled into that box, in PNG. */
    private void media(HttpExchange a_Exchange) throws IOException {
        try {
            String[] path = a_Exchange.getRequestURI().getPath().split("/");
            byte[] data;
            String type;
            synchronized (this) {
                TItem item = mUsers.get(path[2]).Stores.get(path[3]).Items.get(path[4]);
                data = Base64.getDecoder().decode(item.Data);
                type = item.Type;
                a_Exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Instant.ofEpochMilli(item.Date).atZone(ZoneOffset.UTC)));
            }
            if (path.length > 5) {
                Map<String, String> size = new HashMap<>();
                for (String param : a_Exchange.getRequestURI().getQuery().split("&")) {
                    size.put(param.split("=")[0], param.split("=")[1]);
                }
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                double scale = Math.min(Double.parseDouble(size.get("width")) / image.getWidth(),
                        Double.parseDouble(size.get("height")) / image.getHeight());
                BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                        Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
                thumbnail.createGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(thumbnail, "png", png);
                data = png.toByteArray();
                type = "image/png";
            }
            a_Exchange.getResponseHeaders().set("Content-Type", type);
            a_Exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = a_Exchange.getResponseBody()) {
                out.write(data);
            }
        } catch (Exception e) {
            a_Exchange.sendResponseHeaders(404, -1);
        } finally {
            a_Exchange.close();
        }
    }

    /** @return the user's SMS, latest first, each as its fields (ADDRESS, BODY, DATE, BOX, READ) and its GUID */
    private static List<Map<String, String>> messages(TUser a_User) {
        List<Map<String, String>> messages = new ArrayList<>();
        for (Map.Entry<String, TItem> stored : store(a_User, SMS).Items.entrySet()) {
            if (!stored.getValue().Deleted) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String line : stored.getValue().Data.split("\n")) {
                    String[] field = line.split(":", 2);
                    fields.put(field[0], field.length > 1 ? field[1] : "");
                }
                fields.put("GUID", stored.getKey());
                messages.add(fields);
            }
        }
        messages.sort(Comparator.comparing((Map<String, String> m) -> Long.parseLong(m.get("DATE"))).reversed());
        return messages;
    }

    /**
     * Sends, in a restore, a page of the conversations or of the SMS computed from the user's SMS:
     * parameters page and number (items a page, 0 for all), favorites=true, conversations=id,id...
     */
    private static void browse(TSessionDb a_Db) {
        if (a_Db.Mode != 205) {
            return;
        }
        List<String[]> items = new ArrayList<>();
        Map<String, List<Map<String, String>>> conversations = new LinkedHashMap<>();
        String filter = a_Db.Params.get("conversations");
        for (Map<String, String> sms : messages(a_Db.User)) {
            String address = sms.get("ADDRESS");
            if (a_Db.Name.equals(CONVERSATIONS)) {
                conversations.computeIfAbsent(address, a -> new ArrayList<>()).add(sms);
            } else if (filter == null || Arrays.asList(filter.split(",")).contains(address)) {
                String data = store(a_Db.User, SMS).Items.get(sms.get("GUID")).Data + "\nCONVERSATION:" + address;
                items.add(new String[] {"Add", sms.get("GUID"), null, data, "0", "text/x-sms"});
            }
        }
        for (Map.Entry<String, List<Map<String, String>>> conversation : conversations.entrySet()) {
            boolean favorite = a_Db.User.Favorites.contains(conversation.getKey());
            if (favorite || !"true".equals(a_Db.Params.get("favorites"))) {
                Map<String, String> last = conversation.getValue().get(0);
                long unread = conversation.getValue().stream().filter(m -> "INBOX".equals(m.get("BOX")) && "0".equals(m.get("READ"))).count();
                String data = "ADDRESS:" + conversation.getKey() + "\nSNIPPET:" + last.get("BODY") + "\nDATE:" + last.get("DATE")
                        + "\nCOUNT:" + conversation.getValue().size() + "\nUNREAD:" + unread + "\nFAVORITE:" + (favorite ? 1 : 0);
                items.add(new String[] {"Add", conversation.getKey(), null, data, "0", "text/x-conversation"});
            }
        }
        int number = Integer.parseInt(a_Db.Params.getOrDefault("number", "0"));
        int start = number > 0 ? Math.min(items.size(), number * Integer.parseInt(a_Db.Params.getOrDefault("page", "0"))) : 0;
        a_Db.Out.addAll(items.subList(start, number > 0 ? Math.min(items.size(), start + number) : items.size()));
    }

    /** Deletes the user's SMS a cache's server id names: an SMS, or a whole conversation. @return the status */
    private static int deleteFromCache(TSessionDb a_Db, String a_Guid) {
        int status = 211;
        for (Map<String, String> sms : messages(a_Db.User)) {
            if (a_Db.Name.equals(SMS_CACHE) ? sms.get("GUID").equals(a_Guid) : sms.get("ADDRESS").equals(a_Guid)) {
                TItem item = store(a_Db.User, SMS).Items.get(sms.get("GUID"));
                item.Deleted = true;
                item.Version++;
                status = 200;
            }
        }
        return status;
    }

    private static Element child(Element a_Element, String a_Name) {
        for (Node node = a_Element == null ? null : a_Element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(a_Name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> children(Element a_Element) {
        List<Element> list = new ArrayList<>();
        for (Node node = a_Element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static String text(Element a_Element, String a_Path) {
        Element element = a_Element;
        for (String name : a_Path.split("/")) {
            element = child(element, name);
        }
        return element == null ? null : element.getTextContent().trim();
    }

    /** Writes an answer */
    private static class Writer {
        final StringBuilder mXml = new StringBuilder();
        final int mMsgId;
        int mCmdId;

        Writer(String a_SessionId, int a_MsgId, String a_Target, String a_Source) {
            mMsgId = a_MsgId;
            mXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD>")
                    .append("<VerProto>SyncML/1.2</VerProto><SessionID>").append(esc(a_SessionId)).append("</SessionID><MsgID>").append(a_MsgId).append("</MsgID>")
                    .append("<Target><LocURI>").append(esc(a_Target)).append("</LocURI></Target><Source><LocURI>")
                    .append(esc(a_Source)).append("</LocURI></Source></SyncHdr><SyncBody>");
        }

        int cmd(String a_Name) {
            mXml.append('<').append(a_Name).append("><CmdID>").append(++mCmdId).append("</CmdID>");
            return mCmdId;
        }

        void status(String a_MsgRef, String a_CmdRef, String a_Cmd, String a_TargetRef, String a_SourceRef, int a_Code, String[] a_Chal) {
            cmd("Status");
            mXml.append("<MsgRef>").append(a_MsgRef).append("</MsgRef><CmdRef>").append(a_CmdRef).append("</CmdRef><Cmd>")
                    .append(a_Cmd).append("</Cmd>");
            if (a_TargetRef != null) {
                mXml.append("<TargetRef>").append(esc(a_TargetRef)).append("</TargetRef>");
            }
            if (a_SourceRef != null) {
                mXml.append("<SourceRef>").append(esc(a_SourceRef)).append("</SourceRef>");
            }
            if (a_Chal != null) {
                mXml.append("<Chal><Meta><Type xmlns=\"syncml:metinf\">").append(a_Chal[0]).append("</Type>")
                        .append("<Format xmlns=\"syncml:metinf\">b64</Format><NextNonce xmlns=\"syncml:metinf\">").append(a_Chal[1])
                        .append("</NextNonce></Meta></Chal>");
            }
            mXml.append("<Data>").append(a_Code).append("</Data></Status>");
        }

        /** Announces a new version on the status just written, in its Item: optional or critical. */
        void newVersion(String a_Kind) {
            if (a_Kind != null) {
                mXml.insert(mXml.lastIndexOf("</Status>"), "<Item><Data>" + a_Kind + "</Data></Item>");
            }
        }

        void alert(String a_Code, String a_Target, String a_Source) {
            cmd("Alert");
            mXml.append("<Data>").append(a_Code).append("</Data><Item><Target><LocURI>").append(esc(a_Target))
                    .append("</LocURI></Target><Source><LocURI>").append(esc(a_Source)).append("</LocURI></Source></Item></Alert>");
        }

        void startSync(String a_Target, String a_Source, int a_Changes) {
            cmd("Sync");
            mXml.append("<Target><LocURI>").append(esc(a_Target)).append("</LocURI></Target><Source><LocURI>").append(esc(a_Source))
                    .append("</LocURI></Source>");
            if (a_Changes >= 0) {
                mXml.append("<NumberOfChanges>").append(a_Changes).append("</NumberOfChanges>");
            }
        }

        void endSync() {
            mXml.append("</Sync>");
        }

        int item(String a_Cmd, String a_Luid, String a_Guid, String a_Type, String a_Data) {
            int cmdId = cmd(a_Cmd);
            if (a_Type != null) {
                mXml.append("<Meta><Type xmlns=\"syncml:metinf\">").append(esc(a_Type)).append("</Type></Meta>");
            }
            mXml.append("<Item>");
            if (a_Luid != null) {
                mXml.append("<Target><LocURI>").append(esc(a_Luid)).append("</LocURI></Target>");
            }
            mXml.append("<Source><LocURI>").append(a_Guid).append("</LocURI></Source>");
            if (a_Data != null) {
                mXml.append("<Data><![CDATA[").append(a_Data.replace("]]>", "]]]]><![CDATA[>")).append("]]></Data>");
            }
            mXml.append("</Item></").append(a_Cmd).append('>');
            return cmdId;
        }

        /** An Add of a file: its type, format and name in Meta and Source/LocName, then its data. */
        int file(String[] a_Change) {
            int cmdId = cmd(a_Change[0]);
            mXml.append("<Meta><Type xmlns=\"syncml:metinf\">").append(esc(a_Change[5])).append("</Type>");
            if (a_Change[7] != null) {
                mXml.append("<Format xmlns=\"syncml:metinf\">").append(a_Change[7]).append("</Format>");
            }
            mXml.append("</Meta><Item><Source><LocURI>").append(a_Change[1]).append("</LocURI><LocName>").append(esc(a_Change[6]))
                    .append("</LocName></Source><Data>").append(esc(a_Change[3])).append("</Data></Item></").append(a_Change[0]).append('>');
            return cmdId;
        }

        int size() {
            return mXml.length();
        }

        void end(boolean a_Final) {
            mXml.append(a_Final ? "<Final/>" : "").append("</SyncBody></SyncML>");
        }

        byte[] bytes() {
            return mXml.toString().getBytes(StandardCharsets.UTF_8);
        }

        static String esc(String a_Text) {
            return a_Text == null ? "" : a_Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
