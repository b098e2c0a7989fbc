package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

public class FragmentHelper {

    /**
     * A screen's name for analytics: module type id, screen and, when there is one, item id.
     */
    public static String build(String moduleTypeId, String screen, String id) {
        return moduleTypeId + "/" + screen + (StringUtils.isEmpty(id) ? "" : "/" + id);
    }

    /**
     * Tracks that the fragment's screen is shown under the name.
     */
    public static void apply(Fragment fragment, String name) {
        Analytics.Tracker.track("screen", name);
    }

    /**
     * Key material for the database passphrase; the same on every launch of the app.
     */
    public static String getKeyPart() {
        return "melvovio" + AppConfig.appId;
    }
}
