package com.melvovio.app.utils;

import com.melvovio.app.utils.database.MelvovioDatabase;

/**
 * The modules of each event (table launchers) and their titles.
 */
public class FeatureFlags {

    /**
     * The title of the event's launcher of the module type; "" when the event has none.
     */
    public static String getModuleTitle(String module, String eventId) {
        return MelvovioDatabase.queryFirstWhere("launchers", "eventid = ? AND moduletypeid = ?", new String[]{eventId, module})
                .getOrDefault("title", "");
    }

    /** Whether the current event has the module. */
    public static boolean isEnabled(String moduleTypeId) {
        return MelvovioDatabase.countFiltered("launchers", "eventid = ? AND moduletypeid = ?",
                new String[]{AppSettings.getInstance().getEventId(), moduleTypeId}) > 0;
    }

    /** Whether any of the app's events has the module. */
    public static boolean isActive(String moduleTypeId) {
        return MelvovioDatabase.countFiltered("launchers", "moduletypeid = ?", new String[]{moduleTypeId}) > 0;
    }
}
