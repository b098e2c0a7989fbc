package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

public class FragmentHelper {

    /**
     * Records the screen's page path, e.g. "FormFragment/31", as a page view.
     */
    public static void setTrackingPath(Fragment fragment, String path) {
        Analytics.Tracker.track("page", fragment.getClass().getSimpleName() + path);
    }

    /**
     * Key material for the database passphrase; the same on every launch of the app.
     */
    public static String getKeyPart() {
        return "melvovio" + AppConfig.appId;
    }
}
