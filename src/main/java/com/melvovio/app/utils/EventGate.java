package com.melvovio.app.utils;

import android.app.Activity;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;

/**
 * The event's data capture form (launcher module type 99): it is filled in before the event opens.
 */
public class EventGate {

    private static TCObject dataCaptureLauncher(String eventId) {
        // The result is checked for an id to tell whether the event has such a launcher.
        return MelvovioDatabase.queryFirstWhere("launchers", "moduletypeid = '99' AND eventid = ?", new String[]{eventId});
    }

    /**
     * True while the event has a data capture form that has not been completed.
     */
    public static boolean isActive(String eventId) {
        // Only the stored value "1" ends the gate. A missing or other value keeps the form in
        // front.
        return dataCaptureLauncher(eventId).has("id")
                && !"1".equals(EventSettings.getEventPreferences(TCApplication.getInstance(), eventId)
                .getString("datacapturemodulecompleted", ""));
    }

    /**
     * Opens the data capture form when the gate is active, and then returns true.
     */
    public static boolean intercept(Activity activity, String eventId) {
        if (!isActive(eventId)) {
            return false;
        }
        // The launcher is queried again here; it exists because isActive was true.
        LauncherUtil.openModule(activity, dataCaptureLauncher(eventId));
        return true;
    }
}
