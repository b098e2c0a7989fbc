package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.modules.favorites.ui.FavoritesDatabase;
import com.melvovio.app.utils.request.CommonParams;
import com.melvovio.app.utils.settings.EventSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form parameters to the event platform's API (AppConfig.apiUrl).
 */
public class ApiClient {

    public static String request(String endpoint, List<NameValuePair> params, Context context) {
        return request(endpoint, params, context, false);
    }

    /**
     * Returns the response body, or "" when the call fails; with logResponse the body is logged.
     */
    public static String request(String endpoint, List<NameValuePair> params, Context context, boolean logResponse) {
        try {
            // endpoint is appended to apiUrl as it is, so apiUrl has to end with the path
            // separator.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.apiUrl + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The connection gets 10 s to connect and 30 s for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream ends the body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form(params).getBytes("UTF-8"));
            }
            // For 400 and above getInputStream throws, so the error stream is read instead. It can
            // be null, hence the check below.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            // The body is decoded as UTF-8 whatever charset the response names.
            String body = in == null ? "" : new String(read(in), "UTF-8");
            if (logResponse) {
                AppConfig.Dev.log("ApiClient", endpoint + ": " + body);
            }
            return body;
        } catch (Exception e) {
            AppConfig.Dev.log("ApiClient", endpoint + " failed: " + e.getMessage());
            // Callers that parse JSON treat "" as a failure, since new JSONObject("") throws.
            return "";
        }
    }

    /**
     * Calls a REST path of the API with the method, adding the common parameters: GET sends them
     * in the query, POST as a form. Returns the response body, or "" when the call fails.
     */
    public static String request(String method, String path, List<NameValuePair> params, Context context) {
        // The caller's list is copied, so adding the common parameters after its own does not
        // change it.
        List<NameValuePair> all = new ArrayList<>(params);
        all.addAll(CommonParams.get(context));
        // Every method other than GET is sent as a form POST.
        if (!"GET".equals(method)) {
            return request(path, all, context);
        }
        try {
            // The query is encoded like a form body, e.g. "?a=1&b=x+y". An HTTP error status
            // throws here and returns "".
            return new String(read(new URL(AppConfig.apiUrl + path + "?" + form(all)).openStream()), "UTF-8");
        } catch (Exception e) {
            AppConfig.Dev.log("ApiClient", path + " failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Sends the email address with the device's id, on a background thread.
     */
    public static void submitEmail(String email, Context context) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", AppConfig.appId));
        params.add(new BasicNameValuePair("deviceid", DeviceUtil.getDeviceId(context)));
        params.add(new BasicNameValuePair("email", email));
        // The caller is not told the outcome, and the response body is discarded.
        new Thread(() -> request("submitEmail", params, context)).start();
    }

    /**
     * Sends the favorites changed since the last sync (FavoritesDatabase.getUnsynced) with the
     * device's id and the user's email, on a background thread; once the server has them, they are
     * marked synced.
     */
    public static void syncFavorites(Context context) {
        new Thread(() -> {
            JSONArray rows = new JSONArray();
            for (TCObject row : FavoritesDatabase.getUnsynced()) {
                rows.put(new JSONObject(row.fields));
            }
            // With nothing unsynced, no request is made.
            if (rows.length() == 0) {
                return;
            }
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("appid", AppConfig.appId));
            params.add(new BasicNameValuePair("deviceid", DeviceUtil.getDeviceId(context)));
            params.add(new BasicNameValuePair("email", EventSettings.getUserEmail(context)));
            params.add(new BasicNameValuePair("favorites", rows.toString()));
            try {
                // Only a "200" status marks rows synced. Anything else leaves them for the next
                // sync. A "" body throws and is logged.
                if ("200".equals(new JSONObject(request("syncFavorites", params, context)).optString("status"))) {
                    FavoritesDatabase.markAllSynced();
                }
            } catch (JSONException e) {
                AppConfig.Dev.log("ApiClient", "syncFavorites failed: " + e.getMessage());
            }
        }).start();
    }

    /** The parameters form-encoded, as a body or a query: name=value joined by '&'. */
    private static String form(List<NameValuePair> params) throws java.io.UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // '&' goes only between pairs, e.g. [a=1, b="x y"] gives "a=1&b=x+y".
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * The stream is closed when reading ends, on failure too.
     */
    static byte[] read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
            // which this one never is.
            while ((length = input.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        }
    }
}
