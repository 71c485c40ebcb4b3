/*
 * Requests are served by a JDK HttpServer on a free loopback port, started once through start()
 * and reused after that. Each exchange goes through handle: it reads the body and the session
 * cookie, then calls route while holding the instance lock. Because of that lock, all the maps and
 * id counters change one request at a time. Handlers build their replies with json, success and
 * error, and a RuntimeException thrown by a handler becomes a 500 ERROR reply. The public
 * synchronized accessors give tests a view of the same state.
 */
package com.mellevia.voice_transcriber.standins;

import com.mellevia.voice_transcriber.standins.BackendModel.Address;
import com.mellevia.voice_transcriber.standins.BackendModel.Invoice;
import com.mellevia.voice_transcriber.standins.BackendModel.Order;
import com.mellevia.voice_transcriber.standins.BackendModel.Package;
import com.mellevia.voice_transcriber.standins.BackendModel.Report;
import com.mellevia.voice_transcriber.standins.BackendModel.Session;
import com.mellevia.voice_transcriber.standins.BackendModel.Title;
import com.mellevia.voice_transcriber.standins.BackendModel.User;
import com.mellevia.voice_transcriber.standins.BackendModel.UserPackage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.mellevia.voice_transcriber.standins.BackendModel.fmt;

/**
 * Stand-in for the app's backend API server: SMS-code login and sessions, users, the packages for
 * sale and the free ones, each user's packages and their use, orders and payment requests,
 * invoice addresses, titles and invoices, feedback reports, a plain translation and the app update
 * endpoints, all kept in memory, bound to 127.0.0.1.
 *
 * <p>Every answer is a JSON object with "return_code" ("SUCCESS" or "ERROR") and "return_msg",
 * plus the fields the app reads. The session travels in the "Cookie" header as
 * {@code sessionid=<token>}; endpoints about a user answer ERROR "请先登录" without a logged-in
 * session.
 */
public final class BackendStandIn {
    static final String COOKIE_NAME = "sessionid";
    static final String NOT_LOGGED_IN = "请先登录";
    static final String NO_PACKAGES = "无流量包信息";
    private static final long CODE_VALID_MINUTES = 10;
    /** The payment app id: the one the app registers (its we_chat_AppID string resource). */
    private static final String WX_APPID = "YOUR_WECHAT_APP_ID";
    private static final String WX_PARTNER = "1900000001";
    private static final String WX_KEY = "standin-merchant-key-000000000000";

    private static BackendStandIn instance;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    // ---- state (guarded by this) ----
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Integer, Package> catalog = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, Invoice> invoices = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private int nextUserPackageId = 5001;
    private int nextOrderId = 100001;
    private int nextInvoiceId = 20230001;
    private int nextAddressId = 1;
    private int nextTitleId = 1;
    private int apkVersionCode = 2;

    public static synchronized BackendStandIn start() throws IOException {
        if (instance == null) {
            instance = new BackendStandIn();
        }
        return instance;
    }

    private BackendStandIn() throws IOException {
        for (Package p : List.of(
                new Package(1, "基础转写流量包", 100000, 1, 30),
                new Package(2, "标准转写流量包", 500000, 3, 120),
                new Package(3, "高级转写流量包", 2000000, 12, 400),
                new Package(11, "新用户免费流量包", 20000, 1, 0),
                new Package(12, "限时免费体验包", 5000, 1, 0))) {
            catalog.put(p.id(), p);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        // The dispatcher thread takes its daemon flag from the thread that starts the server, so
        // start it from a daemon thread: the stand-in never keeps the JVM alive.
        Thread starter = new Thread(server::start, "backend-standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The last SMS code issued for that phone, or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The version code /api/query/apkcode/LISTENER answers (2 unless set). */
    public synchronized void setApkVersionCode(int code) {
        apkVersionCode = code;
    }

    /** The feedback reports received, oldest first. */
    public synchronized List<Report> reports() {
        return List.copyOf(reports);
    }

    /** The user's default mailing address, or null. */
    public synchronized Address defaultAddress(String phone) {
        User u = users.get(phone);
        return u == null || u.defaultAddress == null ? null : u.addresses.get(u.defaultAddress);
    }

    /** The user's default invoice title, or null. */
    public synchronized Title defaultTitle(String phone) {
        User u = users.get(phone);
        return u == null || u.defaultTitle == null ? null : u.titles.get(u.defaultTitle);
    }

    /** The invoices requested by that user, oldest first. */
    public synchronized List<Invoice> invoices(String phone) {
        return invoices.values().stream().filter(i -> i.phone().equals(phone)).toList();
    }

    /** The user's orders (the two seeded paid ones and those made by /api/purchaseorder/). */
    public synchronized List<Order> orders(String phone) {
        return orders.values().stream().filter(o -> o.phone().equals(phone)).toList();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = sessionToken(ex.getRequestHeaders().getFirst("Cookie"));
            Reply r;
            synchronized (this) {
                try {
                    r = route(method, path, body, token == null ? null : sessions.get(token));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    r = json(500, error("服务器内部错误"));
                }
            }
            r.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.getResponseHeaders().set("Content-Type", r.contentType());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body());
            }
        } finally {
            ex.close();
        }
    }

    /** The session token from a Cookie header: the sessionid=... pair, or a bare token. */
    static String sessionToken(String header) {
        if (header == null || header.isBlank()) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(COOKIE_NAME + "=")) return p.substring(COOKIE_NAME.length() + 1);
        }
        return header.contains("=") ? null : header.trim();
    }

    private static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=utf-8",
                o.toString().getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply json(JSONObject o) {
        return json(200, o);
    }

    private static Reply withCookie(Reply r, String token) {
        return new Reply(r.status(), r.contentType(), r.body(),
                Map.of("Set-Cookie", COOKIE_NAME + "=" + token + "; Path=/; HttpOnly"));
    }

    /** A JSON object from key/value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject success(String msg, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "return_code", "SUCCESS");
        put(o, "return_msg", msg);
        return o;
    }

    static JSONObject error(String msg, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "return_code", "ERROR");
        put(o, "return_msg", msg);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject parse(String body) {
        try {
            return body.isBlank() ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String str(JSONObject o, String key) {
        return o == null ? "" : o.optString(key, "").trim();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- routing

    private Reply route(String method, String path, String body, Session s) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        String tail;
        if (path.equals("/api/auto")) return get ? auto(s) : notAllowed();
        if ((tail = tail(path, "/api/getcode/")) != null) return get ? getCode(decode(tail)) : notAllowed();
        if (path.equals("/api/usrmag/login")) return post ? login(parse(body), s) : notAllowed();
        if (path.equals("/api/logout")) return logout(s);
        if (path.equals("/api/getuserpkg")) return get ? userPackages(s) : notAllowed();
        if (path.equals("/api/getpackages")) return get ? packagesForSale() : notAllowed();
        if (path.equals("/api/getfreepackages")) return get ? freePackages(s) : notAllowed();
        if (path.equals("/api/getfree")) return post ? claimFree(parse(body), s) : notAllowed();
        if ((tail = tail(path, "/api/purchaseorder")) != null) return purchaseOrder(method, tail, parse(body), s);
        if (path.equals("/api/wechatinterface")) return wechatPay(method, parse(body), s);
        if (path.equals("/api/report")) return post ? report(parse(body), s) : notAllowed();
        if (path.equals("/api/setaddress")) return post ? setAddress(parse(body), s) : notAllowed();
        if ((tail = tail(path, "/api/setdefaddr/")) != null) return get ? setDefaultAddress(tail, s) : notAllowed();
        if (path.equals("/api/settitle")) return post ? setTitle(parse(body), s) : notAllowed();
        if ((tail = tail(path, "/api/setdeftitle/")) != null) return get ? setDefaultTitle(tail, s) : notAllowed();
        if (path.equals("/api/getinvoice")) return get ? invoiceableOrders(s) : notAllowed();
        if ((tail = tail(path, "/api/invoice/")) != null) return get ? requestInvoice(decode(tail), s) : notAllowed();
        if (path.equals("/api/showinvoice")) return get ? showInvoices(s) : notAllowed();
        if (path.equals("/api/transcription")) return post ? translate(parse(body), s) : notAllowed();
        if (path.equals("/api/query/apkcode/LISTENER")) {
            return get ? json(success("查询成功", "apkcode", apkVersionCode)) : notAllowed();
        }
        if (path.equals("/api/download/currentapk/LISTENER")) return get ? apkFile() : notAllowed();
        return json(404, error("接口不存在: " + path));
    }

    private static String tail(String path, String prefix) {
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    private static Reply notAllowed() {
        return json(405, error("请求方法错误"));
    }

    private User user(Session s) {
        return s == null || s.phone == null ? null : users.get(s.phone);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- account

    private Reply auto(Session s) {
        User u = user(s);
        if (u == null) return json(error("登录已失效，请重新登录"));
        return json(success("已登录", "Cookie", COOKIE_NAME + "=" + s.token, "phone", u.phone,
                "appkey", u.appkey));
    }

    private Reply getCode(String phone) {
        if (!phone.matches("1\\d{10}")) {
            return json(obj("result", "发送失败", "Cookie", "", "return_code", "ERROR",
                    "return_msg", "手机号格式错误"));
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        Session s = new Session(token());
        s.pendingPhone = phone;
        s.code = code;
        s.codeTime = LocalDateTime.now();
        sessions.put(s.token, s);
        lastCodes.put(phone, code);
        // The code is not sent by SMS. It is printed to standard output and kept in lastCodes, and
        // tests read it back through lastCode.
        System.out.println("[backend stand-in] SMS code for " + phone + ": " + code);
        String cookie = COOKIE_NAME + "=" + s.token;
        return withCookie(json(obj("result", "发送成功", "Cookie", cookie, "return_code", "SUCCESS",
                "return_msg", "发送成功")), s.token);
    }

    private Reply login(JSONObject req, Session s) {
        if (req == null) return json(error("请求格式错误"));
        String phone = str(req, "phone"), code = str(req, "code");
        if (phone.isEmpty() || code.isEmpty()) return json(error("手机号或验证码为空"));
        if (s == null || s.code == null) return json(error("请先获取验证码"));
        if (!phone.equals(s.pendingPhone)) return json(error("手机号与验证码不匹配"));
        if (s.codeTime.plusMinutes(CODE_VALID_MINUTES).isBefore(LocalDateTime.now())) {
            return json(error("验证码已过期"));
        }
        if (!code.equals(s.code)) return json(error("验证码错误"));
        s.code = null;
        s.pendingPhone = null;
        s.phone = phone;
        User u = users.computeIfAbsent(phone, this::newUser);
        return withCookie(json(success("登录成功", "Cookie", COOKIE_NAME + "=" + s.token,
                "phone", u.phone, "appkey", u.appkey)), s.token);
    }

    /**
     * A new user has no package. Since buying never completes here, each new user is seeded with
     * two earlier paid orders (basic 60 days ago, standard 20 days ago) so that invoicing has
     * something to list; their packages are not part of the user's packages.
     */
    private User newUser(String phone) {
        User u = new User(phone, token());
        LocalDateTime now = LocalDateTime.now().withNano(0);
        Package basic = catalog.get(1), standard = catalog.get(2);
        for (Object[] seed : new Object[][]{{basic, now.minusDays(60)}, {standard, now.minusDays(20)}}) {
            Package p = (Package) seed[0];
            int id = nextOrderId++;
            orders.put(id, new Order(id, phone, p.id(), p.name(), p.price(), (LocalDateTime) seed[1],
                    true, null, null));
        }
        return u;
    }

    private Reply logout(Session s) {
        if (s == null || s.phone == null) return json(error("未登录"));
        sessions.remove(s.token);
        return json(success("已退出登录"));
    }

    // ---------------------------------------------------------------- packages

    private Reply userPackages(Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        if (u.packages.isEmpty()) return json(error(NO_PACKAGES, "available", "0", "result", new JSONArray()));
        LocalDateTime now = LocalDateTime.now();
        JSONArray list = new JSONArray();
        int available = 0;
        for (UserPackage p : u.packages) {
            if (p.active(now)) available += p.left();
            list.put(obj("user_package_id", p.id, "package_id", p.pkg.id(), "package_name", p.pkg.name(),
                    "start_time", fmt(p.start), "end_time", fmt(p.end),
                    "use_status", p.used + "/" + p.pkg.characters(), "package_status", p.status(now)));
        }
        return json(success("查询成功", "available", String.valueOf(available), "result", list));
    }

    /** Rows of [package_id, name, characters, months, price], the shape NetworkTrafficActivity splits. */
    private Reply packagesForSale() {
        JSONArray list = new JSONArray();
        for (Package p : catalog.values()) {
            if (p.free()) continue;
            list.put(new JSONArray(List.of(p.id(), p.name(), p.characters(), p.months(), p.price())));
        }
        return json(success("查询成功", "result", list));
    }

    /** The free packages this user has not claimed yet. */
    private Reply freePackages(Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        JSONArray list = new JSONArray();
        for (Package p : catalog.values()) {
            if (!p.free() || claimed(u, p.id())) continue;
            list.put(obj("package_id", p.id(), "package_name", p.name(), "delay_time", p.months(),
                    "charnumber", p.characters()));
        }
        return list.length() == 0 ? json(error("当前无可领取流量包", "packages", list))
                : json(success("查询成功", "packages", list));
    }

    private static boolean claimed(User u, int packageId) {
        return u.packages.stream().anyMatch(p -> p.pkg.id() == packageId);
    }

    private Reply claimFree(JSONObject req, Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        Package p = null;
        try {
            p = catalog.get(Integer.parseInt(str(req, "packageid")));
        } catch (NumberFormatException ignored) {
            // unknown id
        }
        if (p == null || !p.free()) return json(error("流量包不存在"));
        if (claimed(u, p.id())) return json(error("您已领取过该流量包"));
        u.packages.add(new UserPackage(nextUserPackageId++, p, LocalDateTime.now().withNano(0)));
        return json(success("领取成功"));
    }

    // ---------------------------------------------------------------- orders and payment

    /** POST {package_name, price}: a new unpaid order for a package for sale, at its price. */
    private Reply purchaseOrder(String method, String tail, JSONObject req, Session s) {
        if (!tail.isEmpty() && !tail.equals("/")) return json(404, error("接口不存在"));
        if (!method.equals("POST")) return notAllowed();
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        String name = str(req, "package_name");
        Package p = catalog.values().stream().filter(c -> !c.free() && c.name().equals(name))
                .findFirst().orElse(null);
        if (p == null) return json(error("流量包不存在"));
        if (!String.valueOf(p.price()).equals(str(req, "price"))) return json(error("订单金额与流量包价格不符"));
        int id = nextOrderId++;
        orders.put(id, new Order(id, u.phone, p.id(), p.name(), p.price(), LocalDateTime.now().withNano(0),
                false, null, null));
        return json(success("下单成功", "order_id", id, "price", p.price(), "package_name", p.name()));
    }

    /**
     * POST {order_id}: the payment request for an unpaid order of the user. The prepay id is made
     * once per order; the sign is the MD5 (upper case) of the sorted parameters and the merchant
     * key. No payment ever completes here, so the order stays unpaid.
     */
    private Reply wechatPay(String method, JSONObject req, Session s) {
        if (!method.equals("POST")) return notAllowed();
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        Integer key = intOrNull(str(req, "order_id"));
        Order o = key == null ? null : orders.get(key);
        if (o == null || !o.phone().equals(u.phone)) return json(error("订单不存在"));
        if (o.paid()) return json(error("订单已支付"));
        if (o.prepayId() == null) {
            // The prepay id is made here from the order time and random hex, with no call to any
            // payment service.
            o = o.withPrepayId("wx" + BackendModel.TIME_COMPACT.format(o.time()) + token().substring(0, 16));
            orders.put(o.id(), o);
        }
        String nonce = token(), timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> params = new java.util.TreeMap<>(Map.of("appid", WX_APPID,
                "partnerid", WX_PARTNER, "prepayid", o.prepayId(), "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", timestamp));
        StringBuilder toSign = new StringBuilder();
        params.forEach((k, v) -> toSign.append(k).append('=').append(v).append('&'));
        toSign.append("key=").append(WX_KEY);
        JSONObject answer = success("获取支付参数成功", "order_id", o.id());
        params.forEach((k, v) -> put(answer, k, v));
        put(answer, "sign", md5Upper(toSign.toString()));
        return json(answer);
    }

    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- feedback

    private Reply report(JSONObject req, Session s) {
        if (req == null) return json(error("请求格式错误"));
        String content = str(req, "content");
        if (content.isEmpty()) return json(error("反馈内容不能为空"));
        User u = user(s);
        reports.add(new Report(u == null ? null : u.phone, str(req, "title"), content,
                fmt(LocalDateTime.now())));
        return json(success("提交成功"));
    }

    // ---------------------------------------------------------------- invoicing

    private Reply setAddress(JSONObject req, Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        String name = str(req, "name"), address = str(req, "address"), phone = str(req, "phone");
        if (name.isEmpty() || address.isEmpty() || phone.isEmpty()) return json(error("地址信息不完整"));
        Address a = new Address(nextAddressId++, name, address, str(req, "detail"), phone);
        u.addresses.put(a.id(), a);
        return json(success("保存成功", "addressid", a.id()));
    }

    private Reply setDefaultAddress(String id, Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        Integer key = intOrNull(id);
        if (key == null || !u.addresses.containsKey(key)) return json(error("地址不存在"));
        u.defaultAddress = key;
        return json(success("设置成功"));
    }

    private Reply setTitle(JSONObject req, Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        String title = str(req, "title");
        if (title.isEmpty()) return json(error("发票抬头不能为空"));
        Title t = new Title(nextTitleId++, title, str(req, "taxnum"), str(req, "bank"), str(req, "acount"),
                str(req, "address"), str(req, "phone"));
        u.titles.put(t.id(), t);
        return json(success("保存成功", "titleid", t.id()));
    }

    private Reply setDefaultTitle(String id, Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        Integer key = intOrNull(id);
        if (key == null || !u.titles.containsKey(key)) return json(error("发票抬头不存在"));
        u.defaultTitle = key;
        return json(success("设置成功"));
    }

    private static Integer intOrNull(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The user's paid orders not yet invoiced. */
    private Reply invoiceableOrders(Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (!o.phone().equals(u.phone) || !o.paid() || o.invoiceId() != null) continue;
            list.put(obj("order_id", o.id(), "price", o.price(), "time", fmt(o.time()),
                    "package_name", o.packageName()));
        }
        return json(success(list.length() == 0 ? "无可开票订单" : "查询成功", "orders", list));
    }

    /** An invoice for the comma-separated order ids, sent to the default title and address. */
    private Reply requestInvoice(String ids, Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        List<Order> chosen = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.isBlank()) continue;
            Integer key = intOrNull(id);
            Order o = key == null ? null : orders.get(key);
            if (o == null || !o.phone().equals(u.phone)) return json(error("订单不存在: " + id.trim()));
            if (!o.paid()) return json(error("订单未支付: " + o.id()));
            if (o.invoiceId() != null) return json(error("订单已开票: " + o.id()));
            if (!chosen.contains(o)) chosen.add(o);
        }
        if (chosen.isEmpty()) return json(error("请选择要开票的订单"));
        Title title = u.defaultTitle == null ? null : u.titles.get(u.defaultTitle);
        if (title == null) return json(error("请先设置默认发票抬头"));
        Address address = u.defaultAddress == null ? null : u.addresses.get(u.defaultAddress);
        if (address == null) return json(error("请先设置默认邮寄地址"));
        int id = nextInvoiceId++;
        int price = chosen.stream().mapToInt(Order::price).sum();
        Invoice inv = new Invoice(id, u.phone, chosen.stream().map(Order::id).toList(), price,
                fmt(LocalDateTime.now()), "纸质普通发票", "已开票", title, address);
        invoices.put(id, inv);
        for (Order o : chosen) orders.put(o.id(), o.withInvoice(id));
        return json(success("开票成功", "invoice_id", id, "price", price));
    }

    private Reply showInvoices(Session s) {
        User u = user(s);
        if (u == null) return json(error(NOT_LOGGED_IN));
        JSONArray list = new JSONArray();
        for (Invoice i : invoices.values()) {
            if (!i.phone().equals(u.phone)) continue;
            list.put(obj("invoice_id", i.id(), "price", i.price(), "time", i.time(), "type2", i.type(),
                    "status", i.status(), "title", i.title().title(), "orders", new JSONArray(i.orderIds())));
        }
        return json(success(list.length() == 0 ? "暂无开票记录" : "查询成功", "invoices", list));
    }

    // ---------------------------------------------------------------- translation and updates

    /**
     * A plain stand-in translation: "[" + tgt + "] " + text. For a logged-in user the characters
     * are counted against the first active package (never refused for lack of characters: the app
     * checks the surplus itself before it starts).
     */
    private Reply translate(JSONObject req, Session s) {
        if (req == null) return json(error("请求格式错误"));
        String src = str(req, "src"), tgt = str(req, "tgt");
        String text = req.optString("text", "");
        if (src.isEmpty() || tgt.isEmpty()) return json(error("缺少语言参数"));
        if (text.isBlank()) return json(error("翻译文本为空"));
        User u = user(s);
        if (u != null) {
            LocalDateTime now = LocalDateTime.now();
            u.packages.stream().filter(p -> p.active(now)).findFirst()
                    .ifPresent(p -> p.used = Math.min(p.pkg.characters(), p.used + text.length()));
        }
        return json(success("翻译成功", "result", "[" + tgt + "] " + text, "src", src, "tgt", tgt));
    }

    private Reply apkFile() {
        // The download is a single line of UTF-8 text that carries the current version code, not
        // an installable package.
        byte[] bytes = ("stand-in application package, version code " + apkVersionCode + "\n")
                .getBytes(StandardCharsets.UTF_8);
        return new Reply(200, "application/vnd.android.package-archive", bytes,
                Map.of("Content-Disposition", "attachment; filename=\"update.apk\""));
    }
}
