package com.melvovio.app.utils;

import com.melvovio.app.utils.database.MelvovioDatabase;

/**
 * Which modules are on: a module is on where a launcher of its module type id is stored.
 */
public class FeatureFlags {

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
