package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.HashMap;

/**
 * The app's modules: the table of each module and its module type id on the platform, and the
 * modules of each event (table launchers) with their titles.
 */
public class FeatureFlags {

    /**
     * The title of the event's launcher of the module (its type id, or its table as in
     * moduleTypeIds); "" when the event has none.
     */
    public static String getModuleTitle(String module, String eventId) {
        // A table name is mapped to its type id ("sessions" gives "1"). Any other value is used as
        // the type id itself, so CATALOG, which has no entry, is looked up as "catalog".
        return MelvovioDatabase.queryFirstWhere("launchers", "eventid = ? AND moduletypeid = ?", new String[]{eventId, moduleTypeIds.getOrDefault(module, module)})
                .getOrDefault("title", "");
    }

    /** Whether the current event has the module. */
    public static boolean isEnabled(String moduleTypeId) {
        // The event comes from AppSettings, defaulting to AppConfig.eventId.
        return isEnabled(moduleTypeId, AppSettings.getInstance().getEventId());
    }

    /** Whether any of the app's events has the module. */
    public static boolean isActive(String moduleTypeId) {
        // Counts launchers across all stored events, unlike isEnabled.
        return MelvovioDatabase.countFiltered("launchers", "moduletypeid = ?", new String[]{moduleTypeId}) > 0;
    }

    /**
     * Whether the event's attendees come by search on the server (attendees/search) rather than
     * with the event.
     */
    public static boolean usesServerSearch(String eventId) {
        // Only the stored value "1" counts; a missing flag means false.
        return "1".equals(MelvovioDatabase.queryFirstByKey("events", "id", eventId).get("attendeeserversearch"));
    }

    /** Whether the event's attendee list stays empty until the user searches. */
    public static boolean isSearchRequired(String eventId) {
        return "1".equals(MelvovioDatabase.queryFirstByKey("events", "id", eventId).get("attendeesearchrequired"));
    }

    public static final String EXHIBITORS = "exhibitors";
    public static final String SPEAKERS = "speakers";
    public static final String SPONSORS = "sponsors";
    /** A shared contact is a registrant of the event. */
    public static final String CONTACTS = "registrant";
    public static final String PLACES = "places";
    public static final String SESSIONS = "sessions";
    public static final String CATALOG = "catalog";
    public static final String ATTENDEES = "attendees";
    public static final String FAVORITES = "favorites";

    /** The platform's module type id of each module, by the module's table. */
    private static final String[][] MODULE_TYPES = {
            {EXHIBITORS, "3"}, {SESSIONS, "1"}, {SPEAKERS, "4"}, {SPONSORS, "5"}, {CONTACTS, "6"}, {PLACES, "54"}, {ATTENDEES, "2"}, {FAVORITES, "74"}};

    public static final HashMap<String, String> moduleTypeIds = new HashMap<>();

    static {
        loadModuleTypeIds(moduleTypeIds);
    }

    /**
     * Entries already in the map are overwritten with these ids.
     */
    public static void loadModuleTypeIds(HashMap<String, String> into) {
        for (String[] module : MODULE_TYPES) {
            into.put(module[0], module[1]);
        }
    }

    /**
     * Whether the event has the module of this type id: one of its launchers opens it.
     */
    public static boolean isEnabled(String moduleTypeId, String eventId) {
        // In SQLite "==" is the same comparison as "=".
        return MelvovioDatabase.countFiltered("launchers", "moduletypeid == ? AND eventid == ?", new String[]{moduleTypeId, eventId}) > 0;
    }

    /**
     * Whether every event stores its own environment.
     */
    public static boolean usesPerEventEnvironment() {
        return AppConfig.perEventEnvironment;
    }

    /**
     * Sends the app-internal broadcast with the extras.
     */
    public static void sendBroadcast(Context context, String action, Bundle extras) {
        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(new Intent(action).putExtras(extras).setPackage(context.getPackageName()));
    }

    /**
     * Lets the receiver hear the app-internal broadcast.
     */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        // RECEIVER_NOT_EXPORTED exists from API 33 and stops other apps' broadcasts from reaching
        // the receiver. Earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }
}
