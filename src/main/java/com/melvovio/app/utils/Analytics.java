package com.melvovio.app.utils;

import android.text.TextUtils;

/**
 * The app's usage tracking; an event is its parts (action or type, module, id, extra).
 */
public class Analytics {

    public static class Tracker {

        public static void track(String... parts) {
            AppConfig.Dev.log("Analytics", TextUtils.join("/", parts));
        }
    }
}
