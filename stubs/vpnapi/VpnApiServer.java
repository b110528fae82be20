/*
 * Stands in for the VPN service's own servers: its HTTP API (user authorization, user info,
 * server list, order verification, feedback) and the VPN servers the app connects to. It runs on
 * this machine only. The server list comes from stubs/vpnapi/servers.json; every listed server
 * gets a port on 127.0.0.1 that accepts connections, except those marked "answers": false, whose
 * port is closed. Orders are refused unless a test calls setOrdersAccepted(true); an accepted order
 * is checked with the billing stand-in's store, as the service checks it with Play.
 */
package vpnapi;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps users only in memory, under their device id and their id, and stop() drops them along with
 * every open socket. Each API request is answered under the class lock, always with HTTP 200 and a
 * JSON body whose code is 0 on success with the result under data, 1 for bad JSON or feedback
 * without questions, 2 for an unknown user id or wrong token, 3 for a refused order and 404 for
 * any other path or method. Authorizing an unseen device gives it the next id counting from 1 and
 * a random token.
 */
public class VpnApiServer {
    private static final String DATA_FILE = "stubs/vpnapi/servers.json";

    private static HttpServer server;
    private static final List<ServerSocket> vpnSockets = new ArrayList<>();
    private static final List<Socket> clients = new ArrayList<>();
    private static JSONArray servers;
    /** device_id -> user, user_id -> user */
    private static final Map<String, JSONObject> usersByDevice = new HashMap<>();
    private static final Map<Integer, JSONObject> usersById = new HashMap<>();
    private static volatile boolean ordersAccepted;

    /**
     * Starts the API on 127.0.0.1:{@code port} and the listed VPN servers; does nothing when it
     * already runs.
     */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            servers = openServers(loopback);
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            server.createContext("/api/", new Handler());
            server.start();
        } catch (IOException | JSONException e) {
            stop();
            throw new IllegalStateException("VPN API stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        for (ServerSocket socket : vpnSockets) {
            close(socket);
        }
        vpnSockets.clear();
        synchronized (clients) {
            for (Socket socket : clients) {
                close(socket);
            }
            clients.clear();
        }
        usersByDevice.clear();
        usersById.clear();
    }

    /**
     * Whether api/order/verify accepts orders (default false: every order refused).
     */
    public static void setOrdersAccepted(boolean accepted) {
        ordersAccepted = accepted;
    }

    /**
     * The listed servers with host and port filled in.
     */
    private static JSONArray openServers(InetAddress loopback) throws IOException, JSONException {
        JSONArray listed = new JSONObject(readDataFile()).getJSONArray("servers");
        JSONArray result = new JSONArray();
        for (int i = 0; i < listed.length(); i++) {
            JSONObject item = new JSONObject(listed.getJSONObject(i).toString());
            boolean answers = item.optBoolean("answers", true);
            item.remove("answers");
            ServerSocket socket = new ServerSocket(0, 50, loopback);
            item.put("host", loopback.getHostAddress());
            item.put("port", socket.getLocalPort());
            if (answers) {
                vpnSockets.add(socket);
                accept(socket);
            } else {
                // a port that was free a moment ago and now is closed
                socket.close();
            }
            result.put(item);
        }
        return result;
    }

    /**
     * Accepts connections and holds them open until stop().
     */
    private static void accept(final ServerSocket socket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        synchronized (clients) {
                            clients.add(client);
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "vpnapi-server-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private static String readDataFile() throws IOException {
        InputStream in = VpnApiServer.class.getResourceAsStream("servers.json");
        if (in == null) {
            in = new FileInputStream(new File(DATA_FILE));
        }
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JSONObject answer;
            try {
                answer = answer(exchange);
            } catch (JSONException e) {
                answer = code(1);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (VpnApiServer.class) {
                if (path.equals("/api/user/authorize") && method.equals("POST")) {
                    String deviceId = new JSONObject(body).optString("device_id");
                    JSONObject user = usersByDevice.get(deviceId);
                    if (user == null) {
                        user = new JSONObject();
                        user.put("user_id", usersById.size() + 1);
                        user.put("token", UUID.randomUUID().toString());
                        user.put("vip_info", JSONObject.NULL);
                        usersByDevice.put(deviceId, user);
                        usersById.put(user.getInt("user_id"), user);
                    }
                    return ok(user);
                } else if (path.equals("/api/user/info") && method.equals("GET")) {
                    JSONObject user = user(query.get("user_id"), query.get("token"));
                    return user == null ? code(2) : ok(user);
                } else if (path.equals("/api/servers") && method.equals("GET")) {
                    if (user(query.get("user_id"), query.get("token")) == null) {
                        return code(2);
                    }
                    return ok(new JSONObject().put("servers", servers));
                } else if (path.equals("/api/order/verify") && method.equals("POST")) {
                    return verify(new JSONObject(body));
                } else if (path.equals("/api/feedback") && method.equals("POST")) {
                    JSONObject form = new JSONObject(body);
                    if (user(form.optString("user_id"), form.optString("token")) == null) {
                        return code(2);
                    }
                    JSONArray questions = form.optJSONArray("questions");
                    return questions == null || questions.length() == 0 ? code(1) : code(0);
                }
                return code(404);
            }
        }

        /**
         * An accepted order whose purchase the store holds makes the user VIP for the product's
         * free trial, or else its period, from now; it renews as the store's purchase says. The
         * store refuses an order it does not hold or a product it does not sell.
         */
        private JSONObject verify(JSONObject order) throws JSONException {
            Purchase purchase = BillingClient.getPurchase(order.optString("purchaseToken"));
            SkuDetails product = purchase == null ? null : BillingClient.getSkuDetails(purchase.getSku());
            if (!ordersAccepted || product == null) {
                return code(3);
            }
            String period = product.getFreeTrialPeriod().isEmpty()
                    ? product.getSubscriptionPeriod() : product.getFreeTrialPeriod();
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            JSONObject info = new JSONObject();
            info.put("orderId", order.optString("orderId"));
            info.put("productId", purchase.getSku());
            info.put("autoRenewing", purchase.isAutoRenewing());
            info.put("expireTime", now.plus(Period.parse(period)).toInstant().toEpochMilli());
            info.put("requestTime", now.toInstant().toEpochMilli());
            JSONObject user = usersById.get(order.optInt("user_id"));
            if (user != null) {
                user.put("vip_info", info);
            }
            return ok(info);
        }

        private JSONObject user(String userId, String token) {
            try {
                JSONObject user = usersById.get(Integer.parseInt(userId));
                return user != null && user.optString("token").equals(token) ? user : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return code(0).put("data", data);
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                result.put(pair.substring(0, i), java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
