package com.melvovio.app.utils;

import android.app.Activity;

import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores the getEvent response and tells which screen comes next.
 */
public class EventResponseHandler {

    public enum Action {
        Continue, LoginText, NoAccess, Suspended, ACTIVATION, ACTIVATION_WITH_PASSWORD_RECOVERY, PASSWORD_RECOVERY
    }

    private final Activity activity;

    public EventResponseHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Imports every table the response's data names and the event's image urls, then reads the
     * stored event: its access state, else whether it needs a login nobody has given. A response
     * without data leaves the stored event as it was.
     */
    public Action handle(String response, String eventId) {
        try {
            // A response without "data" throws here, before the transaction, and the stored event
            // stays as it was.
            JSONObject data = new JSONObject(response).getJSONObject("data");
            // One transaction for all tables: a failure in any import rolls back every table, so
            // no half-imported event is stored.
            MelvovioDatabase.beginTransaction();
            try {
                Iterator<String> names = data.keys();
                while (names.hasNext()) {
                    String table = names.next();
                    // Keys that are not tables, such as "images", are skipped here.
                    if (MelvovioDatabase.isKnownTable(table)) {
                        DataImporter.importTable(table, data.getJSONArray(table));
                    }
                }
                // This is reached only when every import succeeded. endTransaction without it
                // rolls back.
                MelvovioDatabase.markTransactionSuccessful();
            } finally {
                MelvovioDatabase.endTransaction();
            }
            // Images are stored only after the tables commit. A failure here is logged and the
            // tables stay.
            ImageUrls.store(data.optJSONObject("images"));
        } catch (Exception e) {
            AppConfig.Dev.log("EventResponseHandler", "No event data: " + e.getMessage());
        }
        // The stored event is read even when the response failed, so the next screen follows the
        // last stored state.
        TCObject event = MelvovioDatabase.queryFirstByKey("events", "id", eventId);
        // The access state wins over the login check. Unknown states fall through to it.
        switch (event.getOrDefault("access", "")) {
            case "noaccess":
                return Action.NoAccess;
            case "suspended":
                return Action.Suspended;
            case "activation":
                return Action.ACTIVATION;
            case "activationwithpasswordrecovery":
                return Action.ACTIVATION_WITH_PASSWORD_RECOVERY;
            case "passwordrecovery":
                return Action.PASSWORD_RECOVERY;
        }
        // Only "1" requires a login.
        if ("1".equals(event.get("loginrequired")) && !EventSettings.isLoggedIn(activity)) {
            return Action.LoginText;
        }
        return Action.Continue;
    }
}
