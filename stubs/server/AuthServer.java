// Stand-in for the publisher's login server, a sign-in service that can't be had here. JDK only;
// start it with: java stubs/server/AuthServer.java PORT
// Accounts live in memory. POST /register, /login and /userinfo take form fields and answer
// {"code":1,"data":{...}} or, for a refusal, {"code":N,"msg":"..."} with N other than 1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthServer {
    private static class Account {
        String userId, name, password, email, lastLogin;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        AuthServer auth = new AuthServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", auth::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        start(port);
        System.out.println("login server stand-in on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = refuse(405, "POST only");
        } else {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                switch (exchange.getRequestURI().getPath()) {
                    case "/register": answer = register(form); break;
                    case "/login": answer = login(form); break;
                    case "/userinfo": answer = userInfo(form); break;
                    default: status = 404; answer = refuse(404, "not found");
                }
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String register(Map<String, String> form) {
        String name = form.getOrDefault("account", "");
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) {
            return refuse(2, "Thiếu tên đăng nhập hoặc mật khẩu");
        }
        if (accounts.containsKey(name.toLowerCase())) {
            return refuse(3, "Tên đăng nhập đã tồn tại");
        }
        Account account = new Account();
        account.userId = String.valueOf(100000 + accounts.size() + 1);
        account.name = name;
        account.password = password;
        account.email = form.getOrDefault("email", "");
        accounts.put(name.toLowerCase(), account);
        return "{\"code\":1,\"data\":{\"userid\":\"" + account.userId + "\",\"access_token\":\"" + issue(account) + "\"}}";
    }

    private String login(Map<String, String> form) {
        Account account = accounts.get(form.getOrDefault("account", "").toLowerCase());
        if (account == null || !account.password.equals(form.get("password"))) {
            return refuse(4, "Sai tên đăng nhập hoặc mật khẩu");
        }
        return "{\"code\":1,\"data\":{\"access_token\":\"" + issue(account) + "\"}}";
    }

    private String userInfo(Map<String, String> form) {
        Account account = tokens.get(form.getOrDefault("access_token", ""));
        if (account == null) {
            return refuse(5, "Phiên đăng nhập không hợp lệ");
        }
        String last = account.lastLogin == null ? "Vừa mới đăng nhập" : "Lần đăng nhập trước: " + account.lastLogin;
        account.lastLogin = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        return "{\"code\":1,\"data\":{\"userid\":\"" + account.userId + "\",\"username\":\"" + quote(account.name)
                + "\",\"isguest\":false,\"lastloginmsg\":\"" + last + "\"}}";
    }

    private String issue(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private static String refuse(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + quote(msg) + "\"}";
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
