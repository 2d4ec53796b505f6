// Stands in for the app's back end (the server that RequestManager and DownloadUtil address):
// a small HTTP server on 127.0.0.1 with its state in memory (accounts, sessions, SMS codes,
// open-door records) and the community data of resources/backend/community.json.
// No SMS gateway exists here, so issued codes are printed to System.out.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance serves all requests on a pool of threads, but handle runs each route inside
 * synchronized(this), and the static test accessors lock the same object through current, so the
 * maps and lists below are only touched one call at a time.
 */
public final class BackendServer {

    /** The AES key the back end shares with the app (AES/ECB/PKCS5Padding, Base64 without line breaks). */
    private static final String AES_KEY = "xmejPandaEHome16";
    private static final String APP_PACKAGE = "com.renvizo.xmej";
    private static final String LATEST_VERSION = "3.4.0";
    private static final String LATEST_DESCRIBE = "1.优化蓝牙开门\n2.修复已知问题";
    /**
     * 320 × 1024 = 327,680 bytes, the exact body length of the download response.
     */
    private static final int APK_SIZE = 320 * 1024;

    /**
     * Set by start only after the socket is listening, so it names the last server started;
     * calling a static accessor before any start throws NullPointerException from
     * synchronized(null).
     */
    private static volatile BackendServer current;

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    /** Accounts by mobile. */
    private final Map<String, Account> accounts = new HashMap<>();
    /** Live sessions: token to mobile. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Issued SMS codes: mobile to (type to code). */
    private final Map<String, Map<String, String>> codes = new HashMap<>();
    /**
     * Mobile to the latest code of any type; entries are overwritten by getCode but never removed,
     * so tests can still read a code after register or reset has used it up.
     */
    private final Map<String, String> lastCodes = new HashMap<>();
    /**
     * Appended by bluetoothOpenRecord in arrival order; each record is the request's parameters
     * plus mobile and time.
     */
    private final List<Map<String, String>> openRecords = new ArrayList<>();
    /** Community places by level ("city", "lp", "ban", "room") and id. */
    private final Map<String, Place> places = new HashMap<>();
    /**
     * Top-level places in the order of the city array in community.json, listed by GET
     * /api/district/sel_city.
     */
    private final List<Place> cities = new ArrayList<>();
    private final byte[] apk;
    /**
     * Incremented for each new account, so the first account gets id "1001", the next "1002".
     */
    private int nextUserId = 1001;

    /**
     * password null means the account exists without a password (created by tourist login) and
     * login, reset and the password SMS type treat it as unregistered; token null means no live
     * session.
     */
    private static final class Account {
        JsonObject user;
        String password;
        String token;
    }

    /**
     * parent is null for a city; data is the place's whole JSON object from community.json, child
     * arrays included, read later for door fields and room phone numbers.
     */
    private static final class Place {
        long id;
        String nam;
        Place parent;
        JsonObject data;
        final List<Place> children = new ArrayList<>();
    }

    private BackendServer(int port) throws IOException {
        // Loading the community data first makes a missing or broken resource fail before any
        // socket is bound.
        loadCommunity();
        apk = new byte[APK_SIZE];
        // Seeding with the version's hashCode gives the same download bytes on every run for the
        // same version.
        new Random(LATEST_VERSION.hashCode()).nextBytes(apk);
        // Bound to the loopback address only; backlog 0 lets the system choose its default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads, so open connections never keep the JVM of a test or of main alive.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        // A single context on "/" sends every path to handle, which does all dispatch itself.
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        current = server;
        return server;
    }

    public int port() {
        // The port actually bound, which differs from the argument when start was given 0.
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        // Stops at once without waiting for open exchanges; shutdownNow then interrupts the
        // handler threads.
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Back-end stand-in listening on " + server.url());
        // Joining the current thread never returns, so the process serves until it is killed.
        Thread.currentThread().join();
    }

    // ---- accessors for tests (the most recently started server) ----

    /** The last SMS code issued to this phone, or null. */
    public static String lastCode(String phone) {
        synchronized (current) {
            return current.lastCodes.get(phone);
        }
    }

    /** Copies of the stored open-door records, oldest first. */
    public static List<Map<String, String>> openRecords() {
        synchronized (current) {
            List<Map<String, String>> copy = new ArrayList<>();
            // Each record is copied, so callers cannot change the stored list or its maps.
            current.openRecords.forEach(r -> copy.add(new LinkedHashMap<>(r)));
            return copy;
        }
    }

    /** The stored user of this phone as JSON text (without token), or null. */
    public static String user(String phone) {
        synchronized (current) {
            Account a = current.accounts.get(phone);
            // The stored user has no "v" field; the token is only added to copies by userJson.
            return a == null ? null : a.user.toString();
        }
    }

    /** Creates an account with a password, as register does without the SMS step. */
    public static void addAccount(String phone, String password) {
        synchronized (current) {
            current.setPassword(current.account(phone, "1", "127.0.0.1"), password);
        }
    }

    /** Ends every live session, so each token the app holds is stale. */
    public static void expireSessions() {
        synchronized (current) {
            // After this every old token finds no session, so token calls answer code 300 and
            // validCk fails until the app logs in again.
            current.sessions.clear();
            current.accounts.values().forEach(a -> a.token = null);
        }
    }

    public static int apkSize() {
        return APK_SIZE;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The download is served before any parameter parsing and only as a GET of the exact
            // current-version path; any other APK path falls through to route and gets 404.
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/download/pandaEHome-" + LATEST_VERSION + ".apk")) {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(apk);
                }
                return;
            }
            // Query and body form fields merged into one map.
            Map<String, String> p = params(ex);
            // A missing token header becomes "", which is never a live session.
            String token = ex.getRequestHeaders().getFirst("token");
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            JsonObject reply;
            synchronized (this) {
                // The route key is method and path joined by a space, for example "POST
                // /api/user/login".
                reply = route(ex.getRequestMethod() + " " + path, p, token == null ? "" : token, ip);
            }
            // route returns null for an unknown method or path, answered as JSON with HTTP 404.
            if (reply == null) {
                send(ex, 404, result(404, "接口不存在", false));
            } else {
                send(ex, 200, reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, result(500, "服务器错误", false));
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String call, Map<String, String> p, String token, String ip) {
        switch (call) {
            case "POST /api/DownloadApp/getNewAppVersionAndDesc":
                return checkVersion(p);
            case "POST /api/user/login":
                return login(p);
            case "POST /api/user/register":
                return register(p, ip);
            case "POST /api/user/touristlogin":
                return touristLogin(p, ip);
            case "POST /api/user/validCk":
                return validCk(p);
            case "POST /api/user/getUserInfo":
                return getUserInfo(p, token);
            case "POST /zhixines/api/CS_SMSAuth/getcode":
                return getCode(p);
            case "POST /zhixines/api/CS_SMSAuth/valid":
                return validCode(p);
            case "POST /zhixines/api/xiaoxi/mima":
                return resetPassword(p);
            case "POST /zhixines/api/xiaoxi/telphone":
                return telphone(p, token);
            case "POST /zhixines/api/xiaoxi/saveAuthenticationInfo":
                return saveAuthenticationInfo(p, token);
            case "POST /zhixines/api/user/bluetoothOpenRecord":
                return bluetoothOpenRecord(p, token);
            case "GET /api/district/sel_city":
                return places("city", cities);
            default:
        }
        // {path prefix, parent level, level}: the list below the parent id the path ends with
        for (String[] l : new String[][]{{"GET /api/loupan/sel_lp/", "city", "lp"},
                {"GET /api/ban/sel_ban/", "lp", "ban"}, {"GET /api/room/sel_room/", "ban", "room"}}) {
            if (call.startsWith(l[0])) {
                // For example "GET /api/ban/sel_ban/12" calls children("lp", "ban", "12") and
                // lists the bans below lp 12.
                return children(l[1], l[2], call.substring(l[0].length()));
            }
        }
        return null;
    }

    // ---- version and download ----

    private JsonObject checkVersion(Map<String, String> p) {
        // The version check needs both package equal to APP_PACKAGE and type "Android".
        if (!APP_PACKAGE.equals(p.get("package")) || !"Android".equals(p.get("type"))) {
            return result(400, "没有该应用的版本信息", false);
        }
        // The url carries this server's own port, and its path is the one handle serves the APK
        // bytes on.
        return set(result(200, "获取成功", true), "appversion", LATEST_VERSION,
                "url", url() + "download/pandaEHome-" + LATEST_VERSION + ".apk", "describe", LATEST_DESCRIBE);
    }

    // ---- accounts ----

    private JsonObject login(Map<String, String> p) {
        // Both fields arrive as Base64 AES cipher text; decrypt gives null for missing or
        // undecryptable input, which ends in the parameter error.
        String mobile = decrypt(p.get("mobile"));
        String password = decrypt(p.get("password"));
        if (mobile == null || password == null) {
            return result(400, "参数错误", false);
        }
        Account a = accounts.get(mobile);
        if (a == null || a.password == null) {
            return result(400, "该手机号未注册", false);
        }
        if (!a.password.equals(password)) {
            return result(400, "账号或密码错误", false);
        }
        // Logging in replaces any earlier token of the account, and the user sent back is
        // encrypted.
        return loginResult(newSession(a), "登录成功", true);
    }

    private JsonObject register(Map<String, String> p, String ip) {
        String mobile = decrypt(p.get("mobile"));
        String pwd = decrypt(p.get("pwd"));
        // The mobile must be 11 digits starting with 1, for example 13800000000; pwd is checked
        // after decryption.
        if (mobile == null || pwd == null || !mobile.matches("1\\d{10}")) {
            return common(400, "参数错误", false);
        }
        if (pwd.length() < 6) {
            return common(400, "密码不能少于6位", false);
        }
        Account existing = accounts.get(mobile);
        // An account made by tourist login has no password and may still register, keeping its id.
        if (existing != null && existing.password != null) {
            return common(400, "该手机号已注册", false);
        }
        // vcode must equal the code issued with type "1"; when this passes codes.get(mobile) is
        // non-null, so the remove below cannot fail.
        if (!codeMatches(mobile, "1", p.get("vcode"))) {
            return common(400, "验证码错误", false);
        }
        // Removing the code makes it single-use for register and tourist login.
        codes.get(mobile).remove("1");
        // Registering opens no session; the app has to log in afterwards.
        setPassword(account(mobile, "1", ip), pwd);
        return common(200, "注册成功", true);
    }

    private JsonObject touristLogin(Map<String, String> p, String ip) {
        // Unlike login, tourist login reads the mobile as plain text and the code from scode.
        String mobile = p.getOrDefault("mobile", "");
        if (!mobile.matches("1\\d{10}")) {
            return result(400, "请输入正确的手机号", false);
        }
        if (!codeMatches(mobile, "1", p.get("scode"))) {
            return result(400, "验证码错误", false);
        }
        codes.get(mobile).remove("1");
        // A new phone gets an account with register type "2" and no password; a registered phone
        // logs in to its own account; the user is sent unencrypted.
        return loginResult(newSession(account(mobile, "2", ip)), "登录成功", false);
    }

    private JsonObject validCk(Map<String, String> p) {
        // The token comes in parameter v, and uid must equal the session user's id string.
        Account a = session(p.get("v"));
        if (a == null || !a.user.get("id").getAsString().equals(p.get("uid"))) {
            return result(400, "登录状态已失效，请重新登录", false);
        }
        // The user returned is encrypted and carries the current token as v.
        return set(result(200, "登录有效", true), "user", encrypt(userJson(a).toString()));
    }

    private JsonObject getUserInfo(Map<String, String> p, String token) {
        Account a = session(token);
        if (a == null) {
            return expired();
        }
        // The encrypted mobile parameter must name the session's own user.
        if (!a.user.get("mobile").getAsString().equals(decrypt(p.get("mobile")))) {
            return result(400, "无权查看该用户", false);
        }
        return loginResult(a, "获取成功", true);
    }

    private JsonObject resetPassword(Map<String, String> p) {
        // mobile is plain text here while password is encrypted; the unregistered check comes
        // before the length check.
        String mobile = p.getOrDefault("mobile", "");
        String password = decrypt(p.get("password"));
        Account a = accounts.get(mobile);
        if (a == null || a.password == null) {
            return common(400, "该手机号未注册", false);
        }
        if (password == null || password.length() < 6) {
            return common(400, "密码不能少于6位", false);
        }
        // A code of either type issued to this phone is accepted; success clears all codes of the
        // phone but leaves its sessions live.
        if (!codeMatches(mobile, null, p.get("code"))) {
            return common(400, "验证码错误", false);
        }
        codes.remove(mobile);
        a.password = password;
        return common(200, "密码修改成功", true);
    }

    // ---- SMS codes ----

    private JsonObject getCode(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "");
        String type = p.getOrDefault("type", "");
        if (!mobile.matches("1\\d{10}")) {
            return sms(400, "请输入正确的手机号", false);
        }
        // Only types "1" and "password" are issued, and "password" only to phones with a password.
        if (!type.equals("1") && !type.equals("password")) {
            return sms(400, "验证码类型错误", false);
        }
        Account a = accounts.get(mobile);
        if (type.equals("password") && (a == null || a.password == null)) {
            return sms(400, "该手机号未注册", false);
        }
        // Six digits with leading zeros, for example nextInt result 4217 gives "004217".
        String code = String.format("%06d", random.nextInt(1_000_000));
        // A new code replaces the phone's earlier code of the same type; a code of the other type
        // stays.
        codes.computeIfAbsent(mobile, k -> new HashMap<>()).put(type, code);
        lastCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + " (type " + type + "): " + code);
        return sms(200, "验证码已发送", true);
    }

    /** The app validates with type 1 whatever type it asked for, so any code live for the phone counts. */
    private JsonObject validCode(Map<String, String> p) {
        // Validation does not consume the code, so register or reset can still use it afterwards.
        if (!codeMatches(p.getOrDefault("mobile", ""), null, p.get("code"))) {
            return common(400, "验证码错误", false);
        }
        return common(200, "验证成功", true);
    }

    /** type null: a code of any type issued to the phone. */
    private boolean codeMatches(String mobile, String type, String code) {
        Map<String, String> issued = codes.get(mobile);
        if (issued == null || code == null || code.isEmpty()) {
            return false;
        }
        // With a type the code must equal that type's code; with null, any code issued to the
        // phone matches.
        return type == null ? issued.containsValue(code) : code.equals(issued.get(type));
    }

    // ---- community ----

    private JsonObject places(String key, List<Place> list) {
        JsonArray a = new JsonArray();
        // Only id and nam of each place are sent; key names the list field, such as "city" or
        // "room".
        list.forEach(place -> a.add(set(new JsonObject(), "id", place.id, "nam", place.nam)));
        return set(result(200, "获取成功", true), key, a);
    }

    private JsonObject children(String parentLevel, String level, String id) {
        // A non-numeric id is rejected before lookup; place keys join level and id, as in "lp:12".
        Place parent = id.matches("\\d+") ? places.get(parentLevel + ":" + id) : null;
        if (parent == null) {
            return result(400, "没有找到上级信息", false);
        }
        return places(level, parent.children);
    }

    private JsonObject telphone(Map<String, String> p, String token) {
        if (session(token) == null) {
            return expired();
        }
        // A missing rid looks up "room:null", which finds nothing and gives the error.
        Place room = places.get("room:" + p.get("rid"));
        if (room == null) {
            return result(400, "没有该房间", false);
        }
        // A room without a mobile field makes get return null and deepCopy throw, which handle
        // answers with 500.
        return set(result(200, "获取成功", true), "mobile", room.data.get("mobile").deepCopy());
    }

    private JsonObject saveAuthenticationInfo(Map<String, String> p, String token) {
        Account a = session(token);
        if (a == null) {
            return expired();
        }
        if (!a.user.get("mobile").getAsString().equals(decrypt(p.get("mobile")))) {
            return result(400, "手机号与登录用户不符", false);
        }
        Place room = places.get("room:" + p.get("rid"));
        String shenfen = p.getOrDefault("shenfen", "");
        // shenfen 15, 16 and 17 map to the three identity strings; any other value is rejected
        // below.
        String identity = shenfen.equals("15") ? "业主" : shenfen.equals("16") ? "业主家人" : shenfen.equals("17") ? "租客" : null;
        // bid, lid and cid must be the ids of the room's ban, lp and city; rooms always sit three
        // levels below a city, so the parent chain exists.
        if (room == null || identity == null
                || !String.valueOf(room.parent.id).equals(p.get("bid"))
                || !String.valueOf(room.parent.parent.id).equals(p.get("lid"))
                || !String.valueOf(room.parent.parent.parent.id).equals(p.get("cid"))) {
            return result(400, "认证信息有误", false);
        }
        Place ban = room.parent;
        Place lp = ban.parent;
        Place city = lp.parent;
        set(a.user, "cid", String.valueOf(city.id), "lid", String.valueOf(lp.id), "bid", String.valueOf(ban.id),
                "rid", String.valueOf(room.id), "building_id", String.valueOf(ban.id), "district", city.nam, "lp", lp.nam,
                "addr", city.nam + lp.nam + ban.nam + room.nam, "damenmac", text(lp.data, "damenmac"),
                "danyuanmenmac", text(ban.data, "danyuanmenmac"), "macmiyao", text(ban.data, "macmiyao"),
                "manufacturer_type", lp.data.has("manufacturer_type") ? lp.data.get("manufacturer_type").getAsInt() : 0,
                "gate_id", (int) lp.id, "cell_id", (int) ban.id, "shenfen", shenfen, "identity", identity,
                "is_proprieror", shenfen.equals("15") ? "1" : "0", "renzheng", "1", "renzheng_time", now());
        // The stored user is changed in place, so later logins and user(phone) see the new
        // address.
        return set(result(200, "认证信息已提交", true), "user", encrypt(userJson(a).toString()));
    }

    private JsonObject bluetoothOpenRecord(Map<String, String> p, String token) {
        Account a = session(token);
        if (a == null) {
            return expired();
        }
        // Both keys must be present, with any values; the record keeps every parameter, and the
        // mobile and time put after it overwrite any sent with those names.
        if (!p.containsKey("is_success") || !p.containsKey("access_id")) {
            return result(400, "开门信息不完整", false);
        }
        Map<String, String> record = new LinkedHashMap<>(p);
        record.put("mobile", a.user.get("mobile").getAsString());
        record.put("time", now());
        openRecords.add(record);
        return result(200, "开门记录已保存", true);
    }

    // ---- state helpers ----

    /** The account of this phone, created with every field LoginResult.User has when new. */
    private Account account(String mobile, String registerType, String ip) {
        // An existing account comes back unchanged, and registerType and ip are then ignored.
        Account a = accounts.get(mobile);
        if (a != null) {
            return a;
        }
        a = new Account();
        JsonObject u = new JsonObject();
        for (String f : new String[]{"identity", "addr", "avatar", "bid", "building_id", "cid", "damenmac",
                "danyuanmenmac", "district", "id", "integral", "is_auth_name", "is_proprieror", "jpush_id", "lid",
                "lp", "macmiyao", "mima", "mobile", "name", "nick_name", "occupation_id", "password", "points",
                "redpacket_amount", "reg_ip", "reg_time", "register_type", "renzheng", "renzheng_time", "rid", "salt",
                "sex", "shenfen", "shenfenzheng", "shop_memberid", "sts", "tfmall_id", "unread_notice_id", "v", "zhuce"}) {
            // Every field starts as "" so the JSON always has the full set; the set call below
            // overwrites some.
            u.addProperty(f, "");
        }
        set(u, "is_np", 0, "manufacturer_type", 0, "gate_id", 0, "cell_id", 0,
                "id", String.valueOf(nextUserId++), "mobile", mobile, "nick_name", mobile.substring(0, 3) + "****" + mobile.substring(7),
                "integral", "0", "points", "0", "redpacket_amount", "0.00", "is_auth_name", "0", "is_proprieror", "0",
                "renzheng", "0", "mima", "0", "sts", "1", "zhuce", registerType.equals("1") ? "1" : "0",
                "register_type", registerType, "reg_ip", ip, "reg_time", now());
        a.user = u;
        accounts.put(mobile, a);
        return a;
    }

    private void setPassword(Account a, String password) {
        // Also turns a tourist account's flags into those of a registered one.
        a.password = password;
        set(a.user, "mima", "1", "zhuce", "1", "register_type", "1");
    }

    /** A new session for the account; its earlier token stops being live. */
    private Account newSession(Account a) {
        // Dropping the old token first keeps at most one live token per account.
        if (a.token != null) {
            sessions.remove(a.token);
        }
        // Two random longs as 16 zero-padded hex digits each give a 32-character token.
        a.token = String.format("%016x%016x", random.nextLong(), random.nextLong());
        sessions.put(a.token, a.user.get("mobile").getAsString());
        return a;
    }

    /** LoginResult shape: code, identity, msg, opt, s, user. */
    private JsonObject loginResult(Account a, String msg, boolean encryptUser) {
        JsonObject user = userJson(a);
        // result puts code as the number 200 and this set replaces it with the string "200"; the
        // same holds for 300 in expired.
        return set(result(200, msg, true), "code", "200", "identity", a.user.get("identity").getAsString(),
                "opt", new JsonArray(), "user", encryptUser ? new JsonPrimitive(encrypt(user.toString())) : user);
    }

    private Account session(String token) {
        // sessions maps token to mobile; an unknown token, including "", gives null.
        String mobile = token == null ? null : sessions.get(token);
        return mobile == null ? null : accounts.get(mobile);
    }

    private JsonObject userJson(Account a) {
        // A deep copy, so adding v never writes the token into the stored user.
        JsonObject u = a.user.deepCopy();
        u.addProperty("v", a.token == null ? "" : a.token);
        return u;
    }

    private JsonObject expired() {
        return set(result(300, "登录状态已失效，请重新登录", false), "code", "300");
    }

    /** BaseResult shape: code, msg, s. */
    private static JsonObject result(int code, String msg, boolean s) {
        return set(new JsonObject(), "code", code, "msg", msg, "s", s);
    }

    /** CommonRequestResult shape: s, status, code, msg, message. */
    private static JsonObject common(int code, String msg, boolean ok) {
        // status mirrors s and message repeats msg.
        return set(result(code, msg, ok), "status", ok, "message", msg);
    }

    /** SmsCodeResult shape: code, message, status. */
    private static JsonObject sms(int code, String message, boolean status) {
        // This shape has no s or msg field, unlike result.
        return set(new JsonObject(), "code", code, "message", message, "status", status);
    }

    /** Sets key/value pairs: strings, numbers, booleans, JSON elements. */
    private static JsonObject set(JsonObject o, Object... kv) {
        // Pairs are read key then value; a repeated key keeps the later value, and numbers such as
        // long ids become JSON numbers.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive((String) v));
        }
        return o;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String now() {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void loadCommunity() throws IOException {
        // An absolute class-path resource, so it is found from any package.
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/community.json")) {
            if (in == null) {
                throw new IOException("backend/community.json is not on the class path");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The root must hold a city array; each city builds its whole subtree through place.
            for (JsonElement c : root.getAsJsonArray("city")) {
                cities.add(place("city", c.getAsJsonObject(), null, new String[]{"lp", "ban", "room"}, 0));
            }
        }
    }

    /**
     * levels gives the child array name per depth, so a city's children are read from lp, an lp's
     * from ban, a ban's from room, and rooms at depth 3 get none; a second place with the same
     * level and id replaces the first in the map but stays in its parent's children.
     */
    private Place place(String level, JsonObject o, Place parent, String[] levels, int depth) {
        Place place = new Place();
        place.id = o.get("id").getAsLong();
        place.nam = o.get("nam").getAsString();
        place.parent = parent;
        place.data = o;
        places.put(level + ":" + place.id, place);
        if (depth < levels.length && o.has(levels[depth])) {
            for (JsonElement child : o.getAsJsonArray(levels[depth])) {
                place.children.add(place(levels[depth], child.getAsJsonObject(), place, levels, depth + 1));
            }
        }
        return place;
    }

    // ---- encoding ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        // The query is parsed before the body, so a body field overrides a query field of the same
        // name.
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            // A pair without '=' gets the value "", and "a=b=c" gives key a and value "b=c".
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder turns '+' into a space, so Base64 cipher text must arrive with '+'
            // percent-encoded or decrypt returns null.
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, which differs for the
        // Chinese messages.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String encrypt(String text) {
        try {
            // Standard Base64 with '+' and '/', and no line breaks.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /** null when the text is missing or not a cipher text of the shared key. */
    static String decrypt(String text) {
        try {
            // A null text makes the Base64 decoder throw and a wrong key or padding makes doFinal
            // throw; every such failure returns null.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher per call; AES with ECB needs no IV.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string's UTF-8 bytes are used directly as the AES key, so their count sets the
        // key size.
        cipher.init(mode, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
