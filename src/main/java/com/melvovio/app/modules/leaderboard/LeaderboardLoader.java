/*
 * Builds the leaderboard request from the current event id, the signed-in user's id, the offset
 * and the page size, and posts it to getLeaderboard. It turns each row of the answer's data array
 * into a TCObject whose fields hold every key as text. A failed call reaches the catch too,
 * because ApiClient.request answers "" and parsing that throws.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.settings.EventSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a page of the current event's leaderboard: the top three, then up to PAGE_SIZE ranks after
 * the offset; offset -1 asks for the ranks around the signed-in user. Empty when it fails.
 */
class LeaderboardLoader {

    /**
     * The scroll listener compares the list's whole item count with this value to decide whether
     * another page may exist.
     */
    static final int PAGE_SIZE = 25;

    List<TCObject> load(Context context, int offset) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", AppSettings.getInstance().getEventId()));
        params.add(new BasicNameValuePair("registrantid", EventSettings.getUserId(context)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(PAGE_SIZE)));
        List<TCObject> entries = new ArrayList<>();
        try {
            JSONArray rows = new JSONObject(ApiClient.request("getLeaderboard", params, context)).getJSONArray("data");
            for (int i = 0; i < rows.length(); i++) {
                TCObject entry = new TCObject();
                for (Iterator<String> keys = rows.getJSONObject(i).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A JSON null becomes "", so no field value is ever null; getString gives
                    // other values as their text.
                    entry.fields.put(key, rows.getJSONObject(i).isNull(key) ? "" : rows.getJSONObject(i).getString(key));
                }
                entries.add(entry);
            }
            return entries;
        } catch (JSONException e) {
            AppConfig.Dev.log("Leaderboard", "No leaderboard: " + e.getMessage());
            // A fresh empty list is returned, so rows parsed before a failing one are dropped.
            return new ArrayList<>();
        }
    }
}
