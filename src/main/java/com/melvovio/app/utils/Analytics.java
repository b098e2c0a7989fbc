package com.melvovio.app.utils;

import android.text.TextUtils;

/**
 * The app's analytics: an event is made of its action or type, module, id and an optional extra.
 */
public class Analytics {

    public static class Tracker {

        public static void track(String... parts) {
            AppConfig.Dev.log("Analytics", TextUtils.join("/", parts));
        }
    }
}
