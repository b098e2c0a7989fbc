package com.melvovio.app.utils;

/**
 * Records what the user does in the app.
 */
public class Analytics {

    public static class Tracker {

        /**
         * Records an event: its category, the id of what it concerns and a label.
         */
        public static void log(String category, String id, String label) {
            AppConfig.Dev.log("Analytics", category + "/" + id + "/" + label);
        }
    }
}
