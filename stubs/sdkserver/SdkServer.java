/*
 * Stand-in for the SDK server (accounts, codes, orders and settings of the game platform), which
 * can't be had here. It speaks the protocol that YYUtil uses: GET <path>?app_id=...&..., reply
 * {"ret": int, "msg": "...", "data": ...}. Everything lives in memory and every reply is computed
 * from the request; the code that a real server would send by SMS is printed instead. It listens
 * on loopback on the port it is given (0 for any free port).
 *
 * By hand: java -cp <classpath> sdkserver.SdkServer [port]   (default 8765, the port that the
 * manifest's xy_server_url names)
 */
package sdkserver;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class SdkServer {
    private static final List<Integer> WEB_PAY_TYPES = Arrays.asList(5, 11, 21, 40);
    private static final String PAID = "1000";

    // the settings that init answers; a test may set them before the SDK's init
    public final List<Integer> payTypes = new ArrayList<>(Arrays.asList(1, 10, 20, 5));
    public boolean showFloat = true;
    public boolean showLogo = true;
    public boolean showIdauth = true;
    public String afficheTitle = "公告";
    public String afficheContent = "欢迎来到游戏，祝您游戏愉快！";

    // every request, "path?decoded query", in the order it came
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static class Account {
        String name, password, userId, phone, idCard;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Random random = new Random();
    private int nextUserId = 10001;
    private int nextOrderId = 1;

    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to a phone for a type (what the player reads off the SMS). */
    public synchronized String codeFor(String phone, String type) {
        return codes.get(phone + "/" + type);
    }

    /** For a test's own call only: the order is marked paid. */
    public synchronized void markPaid(String orderId) throws JSONException {
        order(orderId).put("game_status", PAID);
    }

    private JSONObject order(String orderId) throws JSONException {
        for (JSONObject order : orders) {
            if (order.getString("order_id").equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(path + "?" + (query == null ? "" : URLDecoder.decode(query, "UTF-8")));
        String type = "application/json";
        String body;
        try {
            synchronized (this) {
                body = answer(path, params);
            }
            if (body.startsWith("<")) {
                type = "text/html";
            }
        } catch (JSONException | RuntimeException e) {
            body = reply(-9, "bad request: " + e.getMessage(), null);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String reply(int ret, String msg, Object data) {
        try {
            return new JSONObject().put("ret", ret).put("msg", msg).put("data", data == null ? JSONObject.NULL : data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String answer(String path, Map<String, String> p) throws JSONException {
        Account account = accounts.get(p.get("user_name"));
        switch (path) {
            case "init":
                return reply(0, "ok", new JSONObject().put("pay_types", new JSONArray(payTypes))
                        .put("show_float", showFloat ? 1 : 0).put("show_logo", showLogo ? 1 : 0)
                        .put("show_idauth", showIdauth ? 1 : 0)
                        .put("affiche_title", afficheTitle).put("affiche_content", afficheContent));
            case "login":
                if (account == null) {
                    return reply(-1, "帐号不存在", null);
                }
                if (!account.password.equals(p.get("password"))) {
                    return reply(-2, "密码错误", null);
                }
                return reply(0, "ok", new JSONObject().put("user_id", account.userId)
                        .put("session_id", UUID.randomUUID().toString())
                        .put("is_bindphone", account.phone == null ? "0" : "1")
                        .put("is_idauth", account.idCard == null ? "0" : "1"));
            case "register":
                String code = p.getOrDefault("code", "");
                if (!code.isEmpty() && !code.equals(codes.get(p.get("user_name") + "/register"))) {
                    return reply(-3, "验证码错误", null);
                }
                if (account != null) {
                    return reply(1, "帐号已存在", null);
                }
                account = new Account();
                account.name = p.get("user_name");
                account.password = p.get("password");
                account.userId = "" + nextUserId++;
                accounts.put(account.name, account);
                return reply(0, "ok", null);
            case "modify":
                return modify(account, p);
            case "code":
                String newCode = String.format("%06d", random.nextInt(1000000));
                codes.put(p.get("phone") + "/" + p.get("type"), newCode);
                System.out.println("[sdk server] code for " + p.get("phone") + " (" + p.get("type") + "): " + newCode);
                return reply(0, "ok", null);
            case "bind":
                if (!p.get("code").equals(codes.get(p.get("phone") + "/bind_phone"))) {
                    return reply(-3, "验证码错误", null);
                }
                Account holder = boundTo(p.get("phone"));
                if (holder != null && holder != account) {
                    return reply(-4, "手机号已绑定其它帐号", null);
                }
                if (account == null) {
                    return reply(-1, "帐号不存在", null);
                }
                account.phone = p.get("phone");
                return reply(0, "ok", null);
            case "idauth":
                for (Account other : accounts.values()) {
                    if (other != account && p.get("id_card").equals(other.idCard)) {
                        return reply(-4, "该身份证已被其它帐号认证", null);
                    }
                }
                if (account == null) {
                    return reply(-1, "帐号不存在", null);
                }
                account.idCard = p.get("id_card");
                return reply(0, "ok", null);
            case "orders":
                JSONArray list = new JSONArray();
                for (JSONObject order : orders) {
                    if (order.getString("user_id").equals(p.get("user_id"))) {
                        list.put(order);
                    }
                }
                return reply(0, "ok", list);
            case "sign":
                return sign(p);
            case "page":
                JSONObject order = order(p.get("order_id"));
                return order != null ? payPage(order) : reply(-1, "订单不存在", null);
            case "report":
                return reply(0, "ok", null);
            default:
                return reply(-9, "unknown path " + path, null);
        }
    }

    private Account boundTo(String phone) {
        for (Account account : accounts.values()) {
            if (phone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    private String modify(Account account, Map<String, String> p) throws JSONException {
        String code = p.getOrDefault("code", "");
        if (code.isEmpty()) {
            if (account == null) {
                return reply(-1, "帐号不存在", null);
            }
            if (!account.password.equals(p.get("password"))) {
                return reply(-2, "原密码错误", null);
            }
        } else {
            // with a code, user_name is the phone the reset code went to
            String phone = p.get("user_name");
            if (!code.equals(codes.get(phone + "/reset_passwd"))) {
                return reply(-3, "验证码错误", null);
            }
            Account bound = boundTo(phone);
            account = bound != null ? bound : account;
            if (account == null) {
                return reply(-1, "该手机号没有帐号", null);
            }
        }
        account.password = p.get("new_password");
        return reply(0, "ok", new JSONObject().put("user_name", account.name));
    }

    private String sign(Map<String, String> p) throws JSONException {
        int payType = Integer.parseInt(p.get("pay_type"));
        String orderId = "" + nextOrderId++;
        JSONObject order = new JSONObject().put("order_id", orderId).put("user_id", p.get("user_id"))
                .put("money", p.get("money")).put("goods_name", p.get("goods_name"))
                .put("out_trade_no", p.get("out_trade_no")).put("extra", p.get("extra"))
                .put("server_id", p.get("server_id")).put("role_id", p.get("role_id"))
                .put("bank_type", "" + payType).put("game_status", "0")
                .put("open_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        orders.add(order);
        if (WEB_PAY_TYPES.contains(payType)) {
            return payPage(order);
        } else if (payType == 1) {
            return reply(0, "ok", new JSONObject().put("pay_info", "out_trade_no=" + orderId
                    + "&subject=" + p.get("goods_name") + "&total_fee=" + p.get("money")));
        } else if (payType == 10) {
            return reply(0, "ok", new JSONObject().put("token_id", UUID.randomUUID().toString())
                    .put("agent_id", p.get("app_id")).put("order_id", orderId));
        } else if (payType == 20) {
            return reply(0, "ok", new JSONObject().put("pay_url", url() + "page?order_id=" + orderId));
        }
        return reply(-5, "不支持的支付方式 " + payType, null);
    }

    private static String payPage(JSONObject order) throws JSONException {
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>订单 " + order.getString("order_id")
                + "</h3><p>" + order.getString("goods_name") + "：" + order.getString("money") + "元</p></body></html>";
    }

    public static void main(String[] args) throws IOException {
        SdkServer server = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[sdk server] listening at " + server.url());
    }
}
