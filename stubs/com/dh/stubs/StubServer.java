package com.dh.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK maker's servers, which can't be had here: a small HTTP server on
 * 127.0.0.1 that the example and the tests start. The SDK reaches it through the url configs
 * given with setConfigUrl, e.g. {"ulog_addr": url()}.
 * <ul>
 *   <li>POST /ulog/event: the log service behind ULogClient; keeps each event it is sent.</li>
 *   <li>GET /udownload/NAME: the game's download server; serves the file put under NAME.</li>
 *   <li>The login centre behind LoginNet (url config vsn_addr): see the block "login centre".</li>
 * </ul>
 */
public class StubServer {
    private final HttpServer server;
    private final List<String> logEvents = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ulog/event", exchange -> {
            logEvents.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "{\"code\":0}");
        });
        // --- download ---
        // A file goes out in two halves 1.5 seconds apart, so that a download's progress shows; an
        // unknown name gets 404.
        server.createContext("/udownload/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring("/udownload/".length()));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file, 0, file.length / 2);
                out.flush();
                Thread.sleep(1500);
                out.write(file, file.length / 2, file.length - file.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // --- end download ---
        startLoginCentre();
        server.start();
    }

    /** The server's address, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies of the log events received so far, oldest first. */
    public List<String> logEvents() {
        return logEvents;
    }

    /** Serves bytes at url() + "udownload/" + name. */
    public void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    public void stop() {
        server.stop(0);
    }

    // ---- login centre (LoginNet) ----------------------------------------------------------------
    // Accounts live in memory. Each request answers {"code":0, the account ...} or {"code":<error>,
    // "errmsg"}. The code a request "mails" is printed and kept for mailCode(mail).
    // acc_type bits: 1 guest, 2 mail account, 4 third-party account, 8 Play Games account.

    private static final int ERR_CODE = -20010401, ERR_NO_ACCOUNT = -20010402, ERR_PASSWORD = -20010403,
            ERR_TOKEN = -20010404, ERR_REGISTERED = -20010409, ERR_BIND_ALREADY = -20010415,
            ERR_BIND_EXPIRED = -20010450, ERR_MAIL_BOUND = -20010455;

    private static class Account {
        String id, name, password = "", token, thirdPlat = "", thirdUid = "", pgsUid = "", pgsName = "";
        int accType;
    }

    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final Map<String, Account> byMail = new ConcurrentHashMap<>();
    private final Map<String, Account> byDevice = new ConcurrentHashMap<>();
    private final Map<String, Account> byThird = new ConcurrentHashMap<>();
    private final Map<String, String> mailCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();

    /** The last code "mailed" to that address, null when none was. */
    public String mailCode(String mail) {
        return mailCodes.get(mail);
    }

    private void startLoginCentre() {
        loginContext("/login/mail", q -> {
            String mail = q.get("account").getAsString();
            int step = q.get("step").getAsInt();
            if (step == 2) {
                Account a = byMail.get(mail);
                if (a == null) return status(ERR_NO_ACCOUNT, "no such account");
                return a.password.equals(q.get("password").getAsString()) ? result(a) : status(ERR_PASSWORD, "wrong password");
            }
            if (byMail.containsKey(mail)) return status(ERR_REGISTERED, "mail registered");
            if (step == 0) return sendCode(mail);
            if (!codeMatches(mail, q)) return status(ERR_CODE, "wrong code");
            Account a = newAccount(2, mail);
            a.password = q.get("password").getAsString();
            byMail.put(mail, a);
            return result(a);
        });
        server.createContext("/login/token", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Account a = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("dh_token=")) a = byToken.get(URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8));
            }
            answer(exchange, a == null ? status(ERR_TOKEN, "token invalid") : result(a));
        });
        loginContext("/login/visitor", q -> {
            String device = q.has("device_id") ? q.get("device_id").getAsString() : "";
            Account a = device.isEmpty() ? null : byDevice.get(device);
            if (a == null) {
                a = newAccount(1, null);
                if (!device.isEmpty()) byDevice.put(device, a);
            }
            return result(a);
        });
        loginContext("/password/reset", q -> {
            String mail = q.get("account").getAsString();
            Account a = byMail.get(mail);
            if (a == null) return status(ERR_NO_ACCOUNT, "no such account");
            if (q.get("step").getAsInt() == 0) return sendCode(mail);
            if (!codeMatches(mail, q)) return status(ERR_CODE, "wrong code");
            a.password = q.get("password").getAsString();
            return result(a);
        });
        loginContext("/bind/dh", q -> {
            Account a = byToken.get(q.get("dh_token").getAsString());
            if (a == null) return status(ERR_BIND_EXPIRED, "token invalid");
            if (q.get("bind_type").getAsInt() == 2) return bindThird(a, "pgs", q.get("third_uid").getAsString(), q);
            String mail = q.get("account").getAsString();
            if ((a.accType & 2) != 0) return status(ERR_BIND_ALREADY, "bound already");
            if (byMail.containsKey(mail)) return status(ERR_MAIL_BOUND, "mail bound");
            if (q.get("step").getAsInt() == 0) return sendCode(mail);
            if (!codeMatches(mail, q)) return status(ERR_CODE, "wrong code");
            a.name = mail;
            a.password = q.get("password").getAsString();
            a.accType |= 2;
            byMail.put(mail, a);
            return result(a);
        });
        loginContext("/bind/third", q -> {
            Account a = byToken.get(q.get("dh_token").getAsString());
            if (a == null) return status(ERR_BIND_EXPIRED, "token invalid");
            return bindThird(a, q.get("third_plat").getAsString(), q.get("third_uid").getAsString(), q);
        });
    }

    private interface LoginHandler {
        String handle(JsonObject request);
    }

    private void loginContext(String path, LoginHandler handler) {
        server.createContext(path, exchange -> answer(exchange, handler.handle(new Gson().fromJson(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class))));
    }

    private Account newAccount(int accType, String mail) {
        Account a = new Account();
        a.id = String.valueOf(100000 + byToken.size());
        a.name = mail != null ? mail : "guest" + a.id;
        a.token = Long.toHexString(random.nextLong()) + a.id;
        a.accType = accType;
        byToken.put(a.token, a);
        return a;
    }

    private String sendCode(String mail) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        mailCodes.put(mail, code);
        System.out.println("[StubServer] code mailed to " + mail + ": " + code);
        return status(0, "");
    }

    private boolean codeMatches(String mail, JsonObject q) {
        return q.get("code").getAsString().equals(mailCodes.get(mail));
    }

    private String bindThird(Account a, String plat, String uid, JsonObject q) {
        Account owner = byThird.get(plat + ":" + uid);
        if (owner != null || (plat.equals("pgs") ? !a.pgsUid.isEmpty() : !a.thirdUid.isEmpty())) {
            return status(ERR_BIND_ALREADY, "bound already");
        }
        byThird.put(plat + ":" + uid, a);
        String name = q.has("third_name") ? q.get("third_name").getAsString() : "";
        if (plat.equals("pgs")) {
            a.pgsUid = uid;
            a.pgsName = name;
            a.accType |= 8;
        } else {
            a.thirdPlat = plat;
            a.thirdUid = uid;
            a.accType |= 4;
        }
        return result(a);
    }

    private static String status(int code, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("errmsg", msg);
        return json.toString();
    }

    private static String result(Account a) {
        JsonObject json = new JsonObject();
        json.addProperty("code", 0);
        json.addProperty("errmsg", "");
        json.addProperty("acc_type", a.accType);
        json.addProperty("dh_token", a.token);
        json.addProperty("dh_account", a.name);
        json.addProperty("sm_id", a.id);
        json.addProperty("guest", (a.accType & 1) != 0);
        json.addProperty("third_plat", a.thirdPlat);
        json.addProperty("third_uid", a.thirdUid);
        JsonObject extend = new JsonObject();
        extend.addProperty("pgs_uid", a.pgsUid);
        extend.addProperty("nick", a.name);
        extend.addProperty("pgs_name", a.pgsName);
        json.add("extend_data", extend);
        return json.toString();
    }
    // ---- end of login centre --------------------------------------------------------------------

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
