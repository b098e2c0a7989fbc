/*
 * Keeps the signed-in user's id and email, the chosen country code and server, and the environment
 * for each app and event in the private "eventsettings" preferences. It reads the current event's
 * login flags from that event's row in the events table. A user counts as signed in when the
 * stored user id is non-empty. Writes use apply, so they are saved in the background, while later
 * reads in this process already see the new values.
 */
package com.melvovio.app.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.database.MelvovioDatabase;

/**
 * The signed-in user and the per-event and server settings, kept in preferences.
 */
public class EventSettings {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("eventsettings", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return !StringUtils.isEmpty(getUserId(context));
    }

    /**
     * The current event's login mode ("loginenabled": people may sign in), "" when it has none.
     */
    public static String getLoginMode(Context context) {
        String mode = MelvovioDatabase.queryFirstByKey("events", "id", AppSettings.getInstance().getEventId()).get("loginmode");
        return mode == null ? "" : mode;
    }

    public static String getUserId(Context context) {
        return preferences(context).getString("userid", "");
    }

    public static void setUserId(Context context, String userId) {
        preferences(context).edit().putString("userid", userId).apply();
    }

    /** Whether the current event is for signed-in users only. */
    public static boolean isLoginRequired(Context context) {
        // Only the value "1" counts; any other value, or a missing one, means login is not
        // required.
        return "1".equals(MelvovioDatabase.queryFirstByKey("events", "id", AppSettings.getInstance().getEventId()).get("loginrequired"));
    }

    /** The user's email address; null when none is stored. */
    public static String getUserEmail(Context context) {
        return preferences(context).getString("email", null);
    }

    public static void setUserEmail(Context context, String email) {
        preferences(context).edit().putString("email", email).apply();
    }

    public static SharedPreferences getEventPreferences(Context context, String eventId) {
        // Each event gets its own preferences file, named "event_" plus its id, separate from
        // "eventsettings".
        return context.getSharedPreferences("event_" + eventId, Context.MODE_PRIVATE);
    }

    public static void setEnvironment(String appId, String eventId, String environment) {
        // Uses the application as context, so this can be called without one. The key joins the
        // app id and the event id; for example, app 7 and event 12 give "environment_7_12".
        preferences(TCApplication.getInstance()).edit().putString("environment_" + appId + "_" + eventId, environment).apply();
    }

    public static String getCountryCode(Context context) {
        return preferences(context).getString("countrycode", "");
    }

    public static String getPreferredServer(Context context) {
        return preferences(context).getString("preferredserver", "");
    }

    /**
     * Writes only the values whose flag is set, in a single edit applied once. With both flags
     * false, the stored values stay as they are.
     */
    public static void setServer(Context context, String countryCode, String server, boolean storeCountryCode, boolean storeServer) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (storeCountryCode) {
            editor.putString("countrycode", countryCode);
        }
        if (storeServer) {
            editor.putString("preferredserver", server);
        }
        editor.apply();
    }
}
