package com.melvovio.app.utils;

import java.util.HashMap;

/**
 * The app's modules: the table of each module and its module type id on the platform.
 */
public class FeatureFlags {

    public static final String EXHIBITORS = "exhibitors";
    public static final String SPEAKERS = "speakers";
    public static final String SPONSORS = "sponsors";
    /** A shared contact is a registrant of the event. */
    public static final String CONTACTS = "registrant";
    public static final String PLACES = "places";

    /** The platform's module type id of each module, by the module's table. */
    private static final String[][] MODULE_TYPES = {
            {EXHIBITORS, "3"}, {"sessions", "1"}, {SPEAKERS, "4"}, {SPONSORS, "5"}, {CONTACTS, "6"}, {PLACES, "7"}};

    public static final HashMap<String, String> moduleTypeIds = new HashMap<>();

    static {
        loadModuleTypeIds(moduleTypeIds);
    }

    public static void loadModuleTypeIds(HashMap<String, String> into) {
        for (String[] module : MODULE_TYPES) {
            into.put(module[0], module[1]);
        }
    }
}
