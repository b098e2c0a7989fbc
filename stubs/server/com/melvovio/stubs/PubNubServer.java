// Stand-in for PubNub's service: a loopback HTTP server speaking the part of its REST protocol that
// the pubnub-gson SDK calls for the app's chat (publish, subscribe, leave, history, push add/remove
// and the list of a device's push channels). Messages are kept per channel in memory, stamped with
// timetokens (100 ns units), so what one client publishes the others receive and history returns.
package com.melvovio.stubs;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PubNubServer {

    /** How long a subscribe waits for a message before it answers with none. */
    private static final long POLL_MILLIS = 5000;

    private final HttpServer http;
    /** Per channel, its messages oldest first: {"timetoken", "message", "publisher"}. */
    private final Map<String, List<JSONObject>> channels = new HashMap<>();
    /** Per push device, the channels it gets pushes of. */
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private long lastTimetoken;
    private boolean stopped;

    public PubNubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    /** The SDK's origin (host:port) for this server. */
    public String origin() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String answer;
        int code = 200;
        try {
            // Segments are split before decoding: a message may hold an encoded "/".
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().substring(1).split("/")) {
                path.add(decode(segment));
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(decode(pair.substring(0, at)), decode(pair.substring(at + 1)));
                }
            }
            answer = answer(path, query);
        } catch (Exception e) {
            code = 400;
            answer = "{\"status\": 400, \"error\": true, \"message\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(List<String> path, Map<String, String> query) throws Exception {
        // publish/{pubKey}/{subKey}/0/{channel}/0/{message}
        if (path.size() == 7 && path.get(0).equals("publish")) {
            long timetoken = publish(path.get(4), new JSONTokener(path.get(6)).nextValue(), query.get("uuid"));
            return new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken)).toString();
        }
        // v2/subscribe/{subKey}/{channels}/0
        if (path.size() == 5 && path.get(1).equals("subscribe")) {
            return subscribe(path.get(2), Arrays.asList(path.get(3).split(",")), Long.parseLong(query.getOrDefault("tt", "0"))).toString();
        }
        // v2/presence/sub-key/{subKey}/channel/{channels}/leave
        if (path.size() == 7 && path.get(1).equals("presence") && path.get(6).equals("leave")) {
            return new JSONObject().put("status", 200).put("message", "OK").put("action", "leave").put("service", "Presence").toString();
        }
        // v2/history/sub-key/{subKey}/channel/{channel}
        if (path.size() == 6 && path.get(1).equals("history")) {
            return history(path.get(5), query).toString();
        }
        // v1/push/sub-key/{subKey}/devices/{pushToken}: add or remove channels, else list them
        if (path.size() == 6 && path.get(1).equals("push")) {
            return push(path.get(5) + "/" + query.get("type"), query.get("add"), query.get("remove"));
        }
        throw new IllegalArgumentException("Invalid request");
    }

    private synchronized long publish(String channel, Object message, String publisher) throws JSONException {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken + 1);
        channels.computeIfAbsent(channel, c -> new ArrayList<>())
                .add(new JSONObject().put("timetoken", lastTimetoken).put("message", message).put("publisher", publisher));
        notifyAll();
        return lastTimetoken;
    }

    /**
     * Timetoken 0 starts a subscription: the answer is the current timetoken. Otherwise the
     * answer holds the channels' messages after the timetoken, waiting a while for one to come.
     */
    private synchronized JSONObject subscribe(String subscribeKey, List<String> subscribed, long since)
            throws JSONException, InterruptedException {
        long now = Math.max(System.currentTimeMillis() * 10000, lastTimetoken);
        JSONArray messages = new JSONArray();
        // A subscribe with nothing to deliver answers after 5 seconds here, while PubNub holds it
        // open for minutes.
        long end = System.currentTimeMillis() + POLL_MILLIS;
        while (since != 0 && !stopped) {
            for (String channel : subscribed) {
                for (JSONObject stored : channels.getOrDefault(channel, new ArrayList<>())) {
                    if (stored.getLong("timetoken") > since) {
                        messages.put(new JSONObject().put("a", "1").put("f", 0).put("i", stored.opt("publisher"))
                                .put("p", new JSONObject().put("t", String.valueOf(stored.getLong("timetoken"))).put("r", 1))
                                .put("k", subscribeKey).put("c", channel).put("d", stored.get("message")));
                        now = Math.max(now, stored.getLong("timetoken"));
                    }
                }
            }
            long left = end - System.currentTimeMillis();
            if (messages.length() > 0 || left <= 0) {
                break;
            }
            wait(left);
        }
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(since == 0 ? now : Math.max(now, since))).put("r", 1))
                .put("m", messages);
    }

    /**
     * The channel's messages, oldest first, at most count: with reverse those after start, from
     * the oldest on; else those before start, the newest ones.
     */
    private synchronized JSONArray history(String channel, Map<String, String> query) throws JSONException {
        boolean reverse = "true".equals(query.get("reverse"));
        boolean withTimetokens = "true".equals(query.get("include_token"));
        long start = Long.parseLong(query.getOrDefault("start", reverse ? "0" : String.valueOf(Long.MAX_VALUE)));
        // Count is not capped here, unlike PubNub, which returns at most 100 messages per call.
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject stored : channels.getOrDefault(channel, new ArrayList<>())) {
            if (reverse ? stored.getLong("timetoken") > start : stored.getLong("timetoken") < start) {
                found.add(stored);
            }
        }
        found = reverse ? found.subList(0, Math.min(count, found.size())) : found.subList(Math.max(0, found.size() - count), found.size());
        JSONArray items = new JSONArray();
        for (JSONObject stored : found) {
            items.put(withTimetokens ? new JSONObject().put("message", stored.get("message")).put("timetoken", stored.getLong("timetoken")) : stored.get("message"));
        }
        return new JSONArray().put(items)
                .put(found.isEmpty() ? 0 : found.get(0).getLong("timetoken"))
                .put(found.isEmpty() ? 0 : found.get(found.size() - 1).getLong("timetoken"));
    }

    private synchronized String push(String device, String add, String remove) {
        Set<String> registered = pushChannels.computeIfAbsent(device, d -> new LinkedHashSet<>());
        if (add == null && remove == null) {
            return new JSONArray(registered).toString();
        }
        registered.addAll(Arrays.asList(add == null ? new String[0] : add.split(",")));
        registered.removeAll(Arrays.asList(remove == null ? new String[0] : remove.split(",")));
        return new JSONArray().put(1).put("Modified Channels").toString();
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
    }

}
