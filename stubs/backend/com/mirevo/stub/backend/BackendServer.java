// Stand-in for the shop's API server: the HTTP server, its routing, sessions, pictures and the seeding for tests.
package com.mirevo.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A small HTTP server on loopback (free port) holding its data
 * in memory. POST {method} with form parameters answers
 * {"Result":bool,"Code":int,"Message":text,"Data":any}; the session is the cookie "wpsid" set at
 * login. GET img/{path} serves uploaded pictures and shop/logo/{userId} a shop's logo.
 * Started in-process by tests and the start command: {@code BackendServer.start()} points the app at
 * it through the system property "wp.api.base". The public add/set methods seed data.
 */
public class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A failure the app shows: Result false with this message. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Fail(String msg) {
            this(400, msg);
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One request: its form parameters and the logged-in user (null when none). */
    static class Call {
        final String path;
        final Map<String, String> params;
        Store.User user;
        String setCookie;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        String str(String key) {
            String v = params.get(key);
            if (v == null) {
                throw new Fail("缺少参数：" + key);
            }
            return v;
        }

        String str(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        int num(String key) {
            return (int) Double.parseDouble(str(key));
        }

        int num(String key, int def) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
        }

        double dbl(String key) {
            return Double.parseDouble(str(key));
        }

        boolean bool(String key, boolean def) {
            String v = params.get(key);
            return v == null ? def : Boolean.parseBoolean(v);
        }

        /** A comma-separated list of ids; empty entries are left out. */
        List<Integer> ids(String key) {
            List<Integer> ids = new ArrayList<>();
            for (String s : str(key, "").split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(Integer.parseInt(s.trim()));
                }
            }
            return ids;
        }
    }

    final Store db = new Store();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();
    private HttpServer http;

    BackendServer() {
        Accounts.register(this);
        Shops.register(this);
        Items.register(this);
        Agents.register(this);
        Misc.register(this);
    }

    /** Adds a method; a name ending in "/" takes any method starting with it. */
    void route(String method, boolean needsLogin, Handler handler) {
        routes.put(method.toLowerCase(), handler);
        open.put(method.toLowerCase(), !needsLogin);
    }

    /** Starts a server on a free loopback port and points the app's "wp.api.base" at it. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        System.setProperty("wp.api.base", server.getBaseUrl());
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (db) {
                if (path.startsWith("img/") || path.startsWith("shop/logo/")) {
                    servePicture(ex, path);
                    return;
                }
                Call call = new Call(path.toLowerCase(), params);
                call.user = db.sessions.get(cookie(ex, "wpsid"));
                Map<String, Object> reply = new LinkedHashMap<>();
                try {
                    String key = routeKey(path.toLowerCase());
                    if (key == null) {
                        throw new Fail(404, "404 没有这个接口：" + path);
                    }
                    if (call.user == null && !open.get(key)) {
                        throw new Fail(401, "401 未登录或登录已过期，请重新登录");
                    }
                    Object data = routes.get(key).handle(call);
                    reply.put("Result", true);
                    reply.put("Code", 200);
                    reply.put("Message", "");
                    reply.put("Data", data);
                } catch (Fail f) {
                    reply.put("Result", false);
                    reply.put("Code", f.code);
                    reply.put("Message", f.getMessage());
                } catch (Exception e) {
                    reply.put("Result", false);
                    reply.put("Code", 500);
                    reply.put("Message", "服务器错误：" + e);
                }
                if (call.setCookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", call.setCookie);
                }
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                send(ex, 200, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String routeKey(String path) {
        if (routes.containsKey(path)) {
            return path;
        }
        for (String key : routes.keySet()) {
            if (key.endsWith("/") && path.startsWith(key)) {
                return key;
            }
        }
        return null;
    }

    private void servePicture(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("shop/logo/")) {
            Store.User u = db.user(Integer.parseInt(path.substring("shop/logo/".length())));
            String logo = u == null ? "" : u.shop.logo;
            if (logo.isEmpty()) {
                send(ex, 404, new byte[0]);
            } else {
                ex.getResponseHeaders().add("Location", getBaseUrl() + "img/" + picturePath(logo));
                send(ex, 302, new byte[0]);
            }
            return;
        }
        byte[] bytes = db.images.get(path.substring("img/".length()));
        send(ex, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
    }

    /** A stored picture value without its "upyun:bucket:" prefix. */
    static String picturePath(String value) {
        return value.startsWith("upyun:") ? value.substring(value.lastIndexOf(':') + 1) : value;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    /** Logs the user in: a new session, sent back as the cookie. */
    void login(Call call, Store.User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        db.sessions.put(token, user);
        call.setCookie = "wpsid=" + token + "; Path=/";
    }

    // ---- seeding, for tests and the start command ----

    /** A user (login name and shop name = account) with an empty shop; returns the user id. */
    public int addUser(String account, String password) {
        synchronized (db) {
            return db.addUser(account, password).id;
        }
    }

    public int getShopId(int userId) {
        synchronized (db) {
            return db.user(userId).shop.id;
        }
    }

    /** Sets the shop's name, mobile, QQ and domain (null leaves one as it is). */
    public void setShop(int userId, String name, String mobile, String qq, String domain) {
        synchronized (db) {
            Store.Shop s = db.user(userId).shop;
            s.name = name == null ? s.name : name;
            s.mobile = mobile == null ? s.mobile : mobile;
            s.qq = qq == null ? s.qq : qq;
            s.domain = domain == null ? s.domain : domain;
        }
    }

    /** An own item of the user's shop, newest of all; returns the item id. */
    public int addItem(int userId, String name, double price, double retailPrice, String... colorSizes) {
        synchronized (db) {
            Store.Item i = new Store.Item();
            i.id = db.newId();
            i.owner = db.user(userId);
            i.name = name;
            i.intro = name;
            i.price = price;
            i.retailPrice = retailPrice;
            i.created = db.now();
            for (String cs : colorSizes) {
                String[] parts = cs.split("/", 2);
                Store.Product p = new Store.Product();
                p.Color = parts[0];
                p.Size = parts.length > 1 ? parts[1] : "";
                p.Price = price;
                p.Stock = 10;
                i.products.add(p);
            }
            db.items.add(i);
            return i.id;
        }
    }

    /** Adds a picture to an item (its first is the cover); returns the path the item keeps. */
    public String addItemPicture(int itemId, byte[] bytes) {
        synchronized (db) {
            Store.Item i = db.item(itemId);
            String path = "item/" + itemId + "-" + i.images.size() + ".png";
            db.images.put(path, bytes);
            i.images.add(path);
            return path;
        }
    }

    /** Sets an item's shop categories (ids), top and on-sale marks. */
    public void setItemMarks(int itemId, boolean top, boolean onSale, Integer... shopCatIds) {
        synchronized (db) {
            Store.Item i = db.item(itemId);
            i.top = top;
            i.onSale = onSale;
            i.cats = new ArrayList<>(Arrays.asList(shopCatIds));
        }
    }

    /** A category of the user's shop, added last; returns its id. */
    public int addShopCategory(int userId, String name) {
        synchronized (db) {
            return Shops.addCategory(db, db.user(userId).shop, name).id;
        }
    }

    /** A group of the supplier's agents; returns its id. */
    public int addGroup(int supplierId, String name) {
        synchronized (db) {
            return Agents.addGroup(db, db.user(supplierId).shop, name).id;
        }
    }

    /** The user applies to be the supplier's agent. */
    public void addApplication(int supplierId, int userId, String msg) {
        synchronized (db) {
            Agents.apply(db, db.user(supplierId), db.user(userId), msg);
        }
    }

    /** Makes the user the supplier's agent, in the group (0: none). */
    public void addAgent(int supplierId, int userId, int groupId) {
        synchronized (db) {
            Store.User supplier = db.user(supplierId);
            Store.Link l = db.link(supplier, db.user(userId));
            l = l == null ? Agents.apply(db, supplier, db.user(userId), "") : l;
            l.status = 3;
            l.group = db.group(supplier.shop, groupId);
        }
    }

    /** The user follows the shop of shopOwnerId. */
    public void addFan(int shopOwnerId, int userId) {
        synchronized (db) {
            db.setFollow(db.user(shopOwnerId).shop, db.user(userId), true);
        }
    }

    /** A news topic of the group the app reads (60087); returns its id. */
    public int addNews(String title, String content) {
        synchronized (db) {
            Store.News n = new Store.News();
            n.id = db.newId();
            n.group = 60087;
            n.title = title;
            n.content = content;
            n.time = db.now();
            db.news.add(n);
            return n.id;
        }
    }

    /** An order: status 0 waiting for payment, 1 to ship, 2 finished; supplierId 0 for none. */
    public void addOrder(int buyerId, int sellerId, int supplierId, int status) {
        synchronized (db) {
            Store.Order o = new Store.Order();
            o.buyer = db.user(buyerId);
            o.seller = db.user(sellerId);
            o.supplier = db.user(supplierId);
            o.status = status;
            db.orders.add(o);
        }
    }

    /** Opens the user's payment account with a balance and safe questions. */
    public void setPayAccount(int userId, double balance, String... safeQuestions) {
        synchronized (db) {
            Store.User u = db.user(userId);
            u.payOpened = true;
            u.balance = balance;
            u.safeQuestions = new ArrayList<>(Arrays.asList(safeQuestions));
        }
    }

    /** The newest app version the update check reports. */
    public void setLatestVersion(int code, String name, String feature, String url) {
        synchronized (db) {
            db.versionCode = code;
            db.versionName = name;
            db.versionFeature = feature;
            db.versionUrl = url;
        }
    }

    // ---- reading back, for tests ----

    /** The last password-reset key made for the phone, null if none. */
    public String getSmsKey(String phone) {
        synchronized (db) {
            Store.User u = db.userByAccount(phone);
            return u == null ? null : u.smsKey;
        }
    }

    public List<String> getSuggests() {
        synchronized (db) {
            return new ArrayList<>(db.suggests);
        }
    }

    public List<String> getErrorLogs() {
        synchronized (db) {
            return new ArrayList<>(db.errorLogs);
        }
    }

    /** The bytes of an uploaded picture by its server path, null if none. */
    public byte[] getImage(String path) {
        synchronized (db) {
            return db.images.get(picturePath(path));
        }
    }

    /** An item as getitemdetail returns it, as JSON text; null if there is none. */
    public String getItemJson(int itemId) {
        synchronized (db) {
            Store.Item i = db.item(itemId);
            return i == null ? null : GSON.toJson(Views.detail(db, i, i.owner));
        }
    }

    /** The ids of the user's listed items, newest first. */
    public List<Integer> getItemIds(int userId) {
        synchronized (db) {
            List<Integer> ids = new ArrayList<>();
            for (Store.Item i : db.itemsOf(db.user(userId))) {
                ids.add(i.id);
            }
            return ids;
        }
    }
}
