package com.melvovio.app.utils;

import android.text.TextUtils;

/**
 * The app's usage events, e.g. "submittedform", "form", "501"; logged under the tag Analytics.
 */
public class Analytics {

    public static class Tracker {

        public static void track(String... parts) {
            // For example, track("submittedform", "form", "501") logs "submittedform/form/501".
            AppConfig.Dev.log("Analytics", TextUtils.join("/", parts));
        }
    }
}
