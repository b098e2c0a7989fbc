package com.melvovio.app.utils;

import com.melvovio.app.utils.database.MelvovioDatabase;

/**
 * The modules each event has.
 */
public class FeatureFlags {

    /**
     * Whether the event has the module of this type id: one of its launchers opens it.
     */
    public static boolean isEnabled(String moduleTypeId, String eventId) {
        return MelvovioDatabase.countFiltered("launchers", "moduletypeid == ? AND eventid == ?", new String[]{moduleTypeId, eventId}) > 0;
    }
}
