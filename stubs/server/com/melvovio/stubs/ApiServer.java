// Stand-in for the event platform's API server: a small HTTP server on loopback that keeps its
// data in memory, seeded from the JSON files in stubs/server/seed/ (rows by table), and computes each answer from the
// request and that store. Answers are JSON {"status": ..., "data": ...} as the app parses them.
package com.melvovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    public interface Endpoint {
        JSONObject answer(Map<String, String> params, ApiServer server) throws JSONException;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** The store: rows by table name. */
    final JSONObject store;

    public ApiServer(int port) throws IOException, JSONException {
        store = new JSONObject();
        try (java.nio.file.DirectoryStream<java.nio.file.Path> seeds = Files.newDirectoryStream(Paths.get("stubs/server/seed"), "*.json")) {
            for (java.nio.file.Path seed : seeds) {
                JSONObject tables = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
                for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                    String table = names.next();
                    JSONArray rows = tables.getJSONArray(table);
                    for (int i = 0; i < rows.length(); i++) {
                        rows(table).put(rows.get(i));
                    }
                }
            }
        }
        EventEndpoints.register(this);
        FavoritesEndpoints.register(this);
        AttendeeEndpoints.register(this);
        RegistrantEndpoints.register(this);
        LeaderboardEndpoints.register(this);
        FormEndpoints.register(this);
        ScavengerHuntEndpoints.register(this);
        RatingReviewEndpoints.register(this);
        NetworkingEndpoints.register(this);
        ConversationEndpoints.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/", this::serveApi);
        http.createContext("/images/", this::serveImage);
        http.start();
    }

    /** The app's base url for this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public void register(String endpoint, Endpoint answer) {
        endpoints.put(endpoint, answer);
    }

    /** The table's rows; an empty table is made when it has none. */
    public synchronized JSONArray rows(String table) throws JSONException {
        if (!store.has(table)) {
            store.put(table, new JSONArray());
        }
        return store.getJSONArray(table);
    }

    /** The rows of the table whose column holds the value. */
    public synchronized JSONArray rows(String table, String column, String value) throws JSONException {
        JSONArray all = rows(table), found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (value != null && value.equals(all.getJSONObject(i).optString(column, null))) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    public static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", "200").put("data", data);
    }

    public static JSONObject error(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error", message);
    }

    /** Turns the image path names of a row into urls of this server. */
    JSONObject imageUrls(JSONObject images) throws JSONException {
        JSONObject urls = new JSONObject();
        if (images != null) {
            String base = url().replace("/api/", "/images/");
            for (Iterator<String> keys = images.keys(); keys.hasNext(); ) {
                String key = keys.next();
                urls.put(key, base + images.getString(key));
            }
        }
        return urls;
    }

    /** Copies of the rows in which each value "images/<name>" is the url of that image here. */
    JSONArray withImageUrls(JSONArray rows) throws JSONException {
        String base = url().replace("/api/", "/");
        JSONArray copies = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject copy = new JSONObject(rows.getJSONObject(i).toString());
            for (Iterator<String> keys = rows.getJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (copy.optString(key).startsWith("images/")) {
                    copy.put(key, base + copy.getString(key));
                }
            }
            copies.put(copy);
        }
        return copies;
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> params = params(read(exchange.getRequestBody()) + "&" + exchange.getRequestURI().getRawQuery());
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                // A path that ends in an id: the endpoint registered for "<parent>/", given the id as "pathid".
                endpoint = endpoints.get(path.substring(0, path.lastIndexOf('/') + 1));
                params.put("pathid", path.substring(path.lastIndexOf('/') + 1));
            }
            answer = endpoint == null ? error("404", "Unknown endpoint") : endpoint.answer(params, this);
        } catch (Exception e) {
            send(exchange, 500, ("{\"status\":\"500\",\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        java.nio.file.Path file = Paths.get("stubs/server/images", name);
        if (Files.exists(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int length; (length = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }
}
