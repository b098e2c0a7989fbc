/*
 * Fetches the registrants of one event from the registrant/get call and passes the "registrants"
 * array inside the reply's "data" object to DataImporter for the registrant table. A failure at
 * any step, from the request to the import, is logged and not thrown, so the caller is never told
 * of it.
 */
package com.melvovio.app.utils.download;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataImporter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Downloads an event's registrants into the registrant table. download() blocks: call it off the
 * main thread.
 */
public class RegistrantDownloader {

    private final Context context;
    private final String eventId;

    public RegistrantDownloader(Context context, String eventId) {
        this.context = context;
        this.eventId = eventId;
    }

    public void download() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        try {
            // Blocks until the reply arrives. A reply without "data" or "registrants" throws a
            // JSONException, which the catch below logs.
            JSONObject data = new JSONObject(ApiClient.request("registrant/get", params, context)).getJSONObject("data");
            DataImporter.importTable("registrant", data.getJSONArray("registrants"));
        } catch (Exception e) {
            AppConfig.Dev.log("RegistrantDownloader", "Download failed: " + e.getMessage());
        }
    }
}
