package com.melvovio.app.utils;

/**
 * Records what the user sees and does, as an action, an item type and an item id.
 */
public class Analytics {

    public static class Tracker {

        public static void trackView(String type, String id) {
            AppConfig.Dev.log("Analytics", "view " + type + " " + id);
        }

        public static void trackAction(String action, String type, String id) {
            AppConfig.Dev.log("Analytics", action + " " + type + " " + id);
        }
    }
}
