// Stands in for the app's server (https://api.health-service.example and the upload host
// app.healthservice.example), which can't be had here: a small HTTP server on 127.0.0.1 that keeps
// accounts, sessions and SMS codes in memory; content no screen can create comes from data.json.
// Run from the project's root: java -cp <gson jar> stubs/server/HealthServer.java [port, default 8080]
// and start the app with -Dehealth.server=http://127.0.0.1:<port>. SMS codes are printed here.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class HealthServer {
    static final int OK = 111111, NO_SESSION = 100011, FAILED = 100001;
    private static final String COOKIE = "JSESSIONID";
    // A new account's profile, with the field names and types of ApiMyInfo.InfoJsonBean
    private static final String NEW_INFO = "{relName:'',sex:0,familyMobile:'',ybType:0,birth:'',tnbType:-1,"
            + "tnbDate:'',tfDate:'',weight:'',height:0,gxyDate:'',gxzDate:'',address:'',smallPic:'',cCode:''}";

    interface Action {
        JsonObject run(Req req);
    }

    static class Account {
        String userId, mobile, password;
        JsonObject info;
        // Each reading kind by the name in its actions (XueYa, XueTang, XueZhi, TiZhi, NiaoSuan): its readings,
        // with the fields of the app's Api…DataByDay entities, and its warning values (Api…StandardValue)
        final Map<String, List<JsonObject>> readings = new HashMap<>();
        final Map<String, JsonObject> standards = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();  // with the fields of ApiMsgList.DataArray
        final List<JsonObject> reminders = new ArrayList<>();  // with the fields of ApiRemindList.DataArray
        final List<JsonObject> feedback = new ArrayList<>();  // contacts, content, createTime
    }

    static class Req {
        final Map<String, String> params = new HashMap<>();
        Account account;
        String newSession;
        String host, contentType;  // host: the Host header, by which this server's own pages are named
        byte[] body;

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final JsonObject data;
    // path -> action parameter ("" for paths without one) -> what it does
    private final Map<String, Map<String, Action>> paths = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();  // by mobile
    private final Map<String, Account> bindings = new HashMap<>();  // by "type:uid" of a third-party login
    private final Map<String, Account> sessions = new HashMap<>();  // by cookie value
    private final Map<String, String> codes = new ConcurrentHashMap<>();  // by "mobile:type"
    private final SecureRandom random = new SecureRandom();
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();  // access log: method and URI
    private int lastUserId;

    private HealthServer(int port) throws IOException {
        data = loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        on("/action/api/config.jsp", "", false, r -> {
            JsonObject o = answer(true, OK, "成功");
            o.add("menu", data.get("menu"));
            return o;
        });
        String login = "/action/api/loginApi.jsp";
        on(login, "getVerify", false, this::getVerify);
        on(login, "mobileRegister", false, this::mobileRegister);
        on(login, "mobileLogin", false, this::mobileLogin);
        on(login, "thirdPartyLogin", false, this::thirdPartyLogin);
        on(login, "bindMobile", false, this::bindMobile);
        on(login, "updatePassword", false, this::updatePassword);
        on(login, "updateInfo", true,
                r -> update(r, "sex", "height", "birth", "weight", "address", "familyMobile", "relName"));
        on(login, "updateDiseaseInfo", true,
                r -> update(r, "ybType", "tnbDate", "tnbType", "tfDate", "gxzDate", "gxyDate"));
        on("/action/api/mineApi.jsp", "getMyInfo", true, r -> {
            JsonObject o = answer(true, OK, "成功");
            o.add("infoJson", r.account.info);
            return o;
        });
        on("/action/api/del_account.jsp", "", true, this::deleteAccount);
        // The other actions, one file of this package for each part of the app, register themselves here
        Standards.register(this);
        Readings.register(this);
        Reminders.register(this);
        Messages.register(this);
        Report.register(this);
        Content.register(this);
        Profile.register(this);
    }

    public static HealthServer start(int port) throws IOException {
        HealthServer server = new HealthServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HealthServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HealthServer on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS code last sent to this mobile for this getVerify type and not used yet, or null. */
    public String code(String mobile, int type) {
        return codes.get(mobile + ":" + type);
    }

    void on(String path, String action, boolean needsSession, Action run) {
        paths.computeIfAbsent(path, p -> new HashMap<>()).put(action, needsSession
                ? r -> r.account == null ? answer(false, NO_SESSION, "请先登录") : run.run(r) : run);
    }

    /** An HTML page at this path (those the app opens in its web dialogs) from the query's parameters; null: 404. */
    void page(String path, Function<Map<String, String>, String> html) {
        http.createContext(path, exchange -> {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String text = html.apply(params);
            byte[] out = (text == null ? "Not Found" : text).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
            exchange.sendResponseHeaders(text == null ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    private static JsonObject loadData() throws IOException {
        String name = System.getProperty("ehealth.server.data");
        File file = name == null ? null : new File(name);
        // Otherwise stubs/server/data.json in the working folder or the nearest folder above it
        for (File dir = new File("").getAbsoluteFile(); file == null && dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "stubs/server/data.json").isFile()) file = new File(dir, "stubs/server/data.json");
        }
        if (file == null) throw new FileNotFoundException("stubs/server/data.json");
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Req req = new Req();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        parse(exchange.getRequestURI().getRawQuery(), req.params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        req.host = exchange.getRequestHeaders().getFirst("Host");
        req.contentType = type;
        req.body = exchange.getRequestBody().readAllBytes();
        if (type != null && type.toLowerCase().contains("x-www-form-urlencoded")) {
            parse(new String(req.body, StandardCharsets.UTF_8), req.params);
        }
        req.account = account(exchange);
        // trim: Retrofit's path for del_account.jsp ends with a newline
        Map<String, Action> actions = paths.get(exchange.getRequestURI().getPath().trim());
        Action action = actions == null ? null : actions.get(req.get("action"));
        JsonObject body;
        try {
            // Actions not kept here need a session too, as every action outside sign-in does
            body = action != null ? action.run(req) : req.account == null ? answer(false, NO_SESSION, "请先登录")
                    : answer(false, FAILED, "未知的操作: " + exchange.getRequestURI().getPath() + " " + req.get("action"));
        } catch (RuntimeException e) {
            body = answer(false, FAILED, "参数错误: " + e.getMessage());
        }
        if (req.newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + req.newSession + "; Path=/");
        }
        byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(actions == null ? 404 : 200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The account of the request's session cookie, or null. */
    Account account(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Account account = null;
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith(COOKIE + "=")) {
                    account = sessions.get(cookie.trim().substring(COOKIE.length() + 1));
                }
            }
        }
        return account;
    }

    /** Serves the paths under this prefix with a handler of their own (pages and pictures, not JSON). */
    void page(String prefix, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(prefix, handler);
    }

    JsonObject data() {
        return data;
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            // The app sends mobileType and versionCode twice on some calls: the first one counts
            params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static JsonObject answer(boolean ok, int errorCode, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("type", ok);
        o.addProperty("errorCode", errorCode);
        o.addProperty("msg", msg);
        return o;
    }

    private JsonObject login(Req req, Account account, String msg) {
        req.newSession = new BigInteger(130, random).toString(32);
        sessions.put(req.newSession, account);
        JsonObject o = answer(true, OK, msg);
        o.addProperty("userId", account.userId);
        return o;
    }

    private Account newAccount(String mobile) {
        Account account = new Account();
        account.userId = String.valueOf(++lastUserId);
        account.mobile = mobile;
        account.info = gson.fromJson(NEW_INFO, JsonObject.class);
        accounts.put(mobile, account);
        return account;
    }

    /** Checks a code sent by getVerify; a right code is used up. */
    private boolean useCode(Req req, int type) {
        return codes.remove(req.get("mobile") + ":" + type, req.get("verify"));
    }

    // type 1 register, 2 new password, 3 bind a third-party login
    private JsonObject getVerify(Req req) {
        String mobile = req.get("mobile");
        int type = Integer.parseInt(req.get("type"));
        if (!mobile.matches("1\\d{10}")) return answer(false, FAILED, "请输入正确的手机号");
        if (type < 1 || type > 3) return answer(false, FAILED, "验证码类型错误");
        if (type == 1 && accounts.containsKey(mobile)) return answer(false, FAILED, "该手机号已注册");
        if (type == 2 && !accounts.containsKey(mobile)) return answer(false, FAILED, "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile + ":" + type, code);
        System.out.println("HealthServer: SMS code for " + mobile + " (type " + type + "): " + code);
        return answer(true, OK, "验证码已发送");
    }

    private JsonObject mobileRegister(Req req) {
        if (accounts.containsKey(req.get("mobile"))) return answer(false, FAILED, "该手机号已注册");
        if (req.get("password").isEmpty()) return answer(false, FAILED, "请输入密码");
        if (!useCode(req, 1)) return answer(false, FAILED, "验证码错误");
        Account account = newAccount(req.get("mobile"));
        account.password = req.get("password");
        account.info.addProperty("cCode", req.get("cCode"));
        return login(req, account, "注册成功");
    }

    private JsonObject mobileLogin(Req req) {
        Account account = accounts.get(req.get("mobile"));
        if (account == null || !req.get("password").equals(account.password)) {
            return answer(false, FAILED, "手机号或密码错误");
        }
        return login(req, account, "登录成功");
    }

    // An unbound uid answers isNew 1 without a session: the app then binds a phone (bindMobile)
    private JsonObject thirdPartyLogin(Req req) {
        if (req.get("uid").isEmpty()) return answer(false, FAILED, "授权失败");
        Account account = bindings.get(req.get("type") + ":" + req.get("uid"));
        JsonObject o = account == null ? answer(true, OK, "请绑定手机号") : login(req, account, "登录成功");
        o.addProperty("isNew", account == null ? 1 : 0);
        return o;
    }

    private JsonObject bindMobile(Req req) {
        if (req.get("uid").isEmpty()) return answer(false, FAILED, "授权失败");
        if (!useCode(req, 3)) return answer(false, FAILED, "验证码错误");
        Account account = accounts.get(req.get("mobile"));
        if (account == null) account = newAccount(req.get("mobile"));
        bindings.put(req.get("type") + ":" + req.get("uid"), account);
        return login(req, account, "绑定成功");
    }

    private JsonObject updatePassword(Req req) {
        Account account = accounts.get(req.get("mobile"));
        if (account == null) return answer(false, FAILED, "该手机号未注册");
        if (req.get("password").isEmpty()) return answer(false, FAILED, "请输入新密码");
        if (!useCode(req, 2)) return answer(false, FAILED, "验证码错误");
        account.password = req.get("password");
        return answer(true, OK, "密码已修改");
    }

    /** Copies the named profile fields that the request carries, as numbers where the profile has numbers. */
    JsonObject update(Req req, String... names) {
        JsonObject info = req.account.info;
        for (String name : names) {
            if (!req.params.containsKey(name)) continue;
            if (info.get(name).getAsJsonPrimitive().isNumber()) {
                info.addProperty(name, Integer.parseInt(req.get(name).trim()));
            } else {
                info.addProperty(name, req.get(name));
            }
        }
        return answer(true, OK, "保存成功");
    }

    // The app sends the number it shows, the profile's familyMobile; the account's own mobile is taken too
    private JsonObject deleteAccount(Req req) {
        Account account = req.account;
        String mobile = req.get("mobile");
        if (!mobile.equals(account.mobile) && !mobile.equals(account.info.get("familyMobile").getAsString())) {
            return answer(false, FAILED, "手机号与账号不符");
        }
        accounts.remove(account.mobile);
        bindings.values().removeIf(account::equals);
        sessions.values().removeIf(account::equals);
        return answer(true, OK, "账号已注销");
    }
}
