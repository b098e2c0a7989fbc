/*
 * Uploads scavenger hunt scans through a local queue table. enqueueScan inserts a row with app,
 * event, user and catalog ids and then starts a sync. SyncThread posts each queued row to
 * scavengerhunt/add and deletes the row once the server answers with status "200". Rows that fail
 * stay queued and are retried by the next startSync, which also runs each time the scavenger hunt
 * fragment is created.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ScavengerHuntSync {

    public static void startSync(Context context) {
        // Each call starts a new thread; concurrent threads take turns on the class lock in run.
        new SyncThread(context).start();
    }

    public static void enqueueScan(Context context, String launcherEventId, String catalogId) {

        ContentValues map = new ContentValues();
        map.put("appid", AppConfig.appId);
        map.put("eventid", launcherEventId);

        // userid is stored only for a logged-in user; the sync thread then sends an empty string
        // when it is missing.
        if (EventSettings.isLoggedIn(context))
            map.put("userid", EventSettings.getUserId(context));

        map.put("email", EventSettings.getUserEmail(context.getApplicationContext()));
        map.put("catalogid", catalogId);
        MelvovioDatabase.insertRow("scavengerhunt_queue", map);
        startSync(context);
    }

    // Sends every queued scan to the server and removes the ones that were accepted
    private static class SyncThread extends Thread {
        private Context context;

        public SyncThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            // One sync at a time: a thread started meanwhile reads the queue once this one has
            // taken out the rows the server accepted.
            synchronized (SyncThread.class) {
                List<TCObject> queuedScans = MelvovioDatabase.rawQueryList("SELECT rowid, * FROM scavengerhunt_queue");
                for (TCObject queuedScan : queuedScans) {
                    final List<NameValuePair> ep = new ArrayList<>();
                    // A fresh UUID is made on every attempt, so retries of the same row carry a
                    // different id.
                    ep.add(new BasicNameValuePair("id", UUID.randomUUID().toString()));
                    ep.add(new BasicNameValuePair("appid", AppConfig.appId));
                    ep.add(new BasicNameValuePair("eventid", queuedScan.get("eventid")));
                    ep.add(new BasicNameValuePair("userid", queuedScan.get("userid", "")));
                    ep.add(new BasicNameValuePair("email", queuedScan.get("email", "")));
                    ep.add(new BasicNameValuePair("catalogid", queuedScan.get("catalogid")));

                    try {
                        String wsResponse = ApiClient.request("scavengerhunt/add",
                                ep, context);
                        // An empty response leaves the row queued for a later sync.
                        if (StringUtils.isEmpty(wsResponse)) {
                            AppConfig.Dev.log("Scavenger Hunt", "Scavenger hunt sync failed : " + wsResponse);
                        } else {
                            JSONObject jsonEntry = new JSONObject(wsResponse);
                            // optString yields "" when status is missing, so only an explicit
                            // "200" removes the row; any other status keeps it.
                            if (jsonEntry.optString("status").equals("200")) {
                                // Only this row goes; other queued scans of the same catalog item
                                // wait for their own answer.
                                MelvovioDatabase.deleteWhereEquals("scavengerhunt_queue", "rowid",
                                        queuedScan.get("rowid"));
                            }
                        }
                    } catch (Exception e) {
                        // A network or JSON failure is logged and the loop moves on to the next
                        // row, leaving this one queued.
                        AppConfig.Dev.log("Scavenger Hunt", "Error while scavenger hunt sync : " + e.getMessage());
                    }
                }
            }
        }
    }
}
