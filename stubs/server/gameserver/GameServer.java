/*
 * Each request is handled in one pass: the body is parsed, with an empty body read as {}, and
 * queued with its path before routing. The reply has status 200, 404 for an unknown path, or 400
 * with the exception text when the JSON is bad or the data file lacks a field. Market and product
 * answers leave out their id lists when the client's cached update date equals the data file's, so
 * a client with a current cache gets only dates. A signature is the Base64 of an HMAC-SHA256 over
 * market_id|market_pid|uid, keyed by the data's signature_key. Social connect needs a user_data
 * object with a uid and echoes its email and screen name.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's server, which is not part of this project. It listens on this machine
 * only and answers the app's POSTs from its data file (gameserver.json): /iapv4 by the body's api
 * field, /social/connect and /analytics/revenue. Every answer carries "result" (0 for success) and
 * "result_msg"; it prints a line for each request and keeps the requests for tests to read.
 * Run by hand: see the README.
 */
public class GameServer {
    public static final String DEFAULT_DATA = "stubs/server/gameserver/gameserver.json";

    /** The server's data; a test may change it while the server runs. */
    public final JSONObject data;
    /** Each answered request as {"path": ..., "body": ...}. */
    public final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public GameServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        server.start();
        System.out.println("[gameserver] listening on http://localhost:" + server.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String api = "";
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
            api = body.optString("api");
            requests.add(new JSONObject().put("path", path).put("body", body));
            switch (path) {
                case "/iapv4":
                    answer = iapv4(body, exchange.getRequestHeaders().getFirst("Host"));
                    break;
                case "/social/connect":
                    answer = socialConnect(body);
                    break;
                case "/analytics/revenue":
                    answer = answer(0, "revenue event recorded");
                    break;
                default:
                    status = 404;
                    answer = answer(404, "no such path");
            }
        } catch (JSONException | RuntimeException | java.security.GeneralSecurityException e) {
            status = 400;
            answer = answer(400, e.toString());
        }
        System.out.println("[gameserver] " + path + (api.isEmpty() ? "" : " " + api) + " -> " + status + " result " + answer.optInt("result"));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject iapv4(JSONObject body, String host) throws JSONException, java.security.GeneralSecurityException {
        String api = body.optString("api");
        switch (api) {
            case "market":
                return market(body.optString("market_pid_type"), body.optJSONArray("cache_date"), host);
            case "product":
                return product(body.optInt("market_id"), body.optString("market_pid_type"), body.optString("update_date"));
            case "pre-purchase":
            case "purchase":
            case "post-purchase":
                return answer(0, api + " accepted");
            case "signature":
                return signature(body);
            default:
                return answer(1, "unknown api: " + api);
        }
    }

    /** Markets whose update date the client cached get no pid list: the client keeps its own. */
    private JSONObject market(String pidType, JSONArray cacheDate, String host) throws JSONException {
        JSONArray marketList = new JSONArray();
        JSONArray markets = data.getJSONArray("markets");
        for (int i = 0; i < markets.length(); i++) {
            JSONObject market = markets.getJSONObject(i);
            JSONObject entry = new JSONObject()
                    .put("market_id", market.getInt("market_id"))
                    .put("update_date", market.getString("update_date"));
            if (!market.getString("update_date").equals(cachedDate(cacheDate, market.getInt("market_id")))) {
                JSONArray pids = new JSONArray();
                JSONArray products = market.getJSONObject("products").optJSONArray(pidType);
                for (int j = 0; products != null && j < products.length(); j++) {
                    String pid = products.getJSONObject(j).optString("market_pid");
                    if (!pid.isEmpty()) {
                        pids.put(pid);
                    }
                }
                entry.put("market_pid_list", pids);
            }
            marketList.put(entry);
        }
        return answer(0, "success")
                .put("market_list", marketList)
                .put("onestore_license_key", data.getString("onestore_license_key"))
                .put("market_select_url", "http://" + host + "/market/select");
    }

    private static String cachedDate(JSONArray cacheDate, int marketId) {
        for (int i = 0; cacheDate != null && i < cacheDate.length(); i++) {
            JSONObject cached = cacheDate.optJSONObject(i);
            if (cached != null && cached.optInt("market_id") == marketId) {
                return cached.optString("update_date");
            }
        }
        return null;
    }

    /** The list is left out when the client's update date is the current one. */
    private JSONObject product(int marketId, String pidType, String updateDate) throws JSONException {
        JSONObject market = findMarket(marketId);
        if (market == null) {
            return answer(2, "unknown market: " + marketId);
        }
        String current = market.getString("product_update_date");
        JSONObject answer = answer(0, "success").put("update_date", current);
        if (!current.equals(updateDate)) {
            JSONArray products = market.getJSONObject("products").optJSONArray(pidType);
            answer.put("product_list", products == null ? new JSONArray() : products);
        }
        return answer;
    }

    private JSONObject signature(JSONObject body) throws JSONException, java.security.GeneralSecurityException {
        String marketPid = body.optString("market_pid");
        if (marketPid.isEmpty()) {
            return answer(3, "market_pid is missing");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.getString("signature_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signed = body.optString("market_id") + "|" + marketPid + "|" + body.optString("uid");
        return answer(0, "success").put("signature",
                Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
    }

    private JSONObject socialConnect(JSONObject body) throws JSONException {
        JSONObject user = body.optJSONObject("user_data");
        if (user == null || user.optString("uid").isEmpty()) {
            return answer(4, user == null ? "user_data is missing" : user.optString("error_msg", "no uid"));
        }
        return answer(0, "connected")
                .put("service_type", body.optString("service_type"))
                .put("social_uid", user.getString("uid"))
                .put("email", user.optString("email"))
                .put("player_name", user.optString("screen_name"));
    }

    private JSONObject findMarket(int marketId) throws JSONException {
        JSONArray markets = data.getJSONArray("markets");
        for (int i = 0; i < markets.length(); i++) {
            if (markets.getJSONObject(i).getInt("market_id") == marketId) {
                return markets.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject answer(int result, String message) {
        try {
            return new JSONObject().put("result", result).put("result_msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
