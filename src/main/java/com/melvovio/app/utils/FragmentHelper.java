package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

public class FragmentHelper {

    /**
     * The screen's tracking path: module type id, screen type and, when there is one, item id.
     */
    public static String build(String moduleTypeId, String screenType, String itemId) {
        // For example, ("1", "detail", "42") gives "1/detail/42" and a null item gives "1/detail".
        // An empty item leaves a trailing "/".
        return moduleTypeId + "/" + screenType + (itemId == null ? "" : "/" + itemId);
    }

    /**
     * Records that the fragment shows the screen of the path, as a page view.
     */
    public static void apply(Fragment fragment, String path) {
        // The fragment's simple class name is sent as the screen name along with the path.
        Analytics.Tracker.track("page", fragment.getClass().getSimpleName(), path);
    }

    /**
     * Key material for the database passphrase; the same on every launch of the app.
     */
    public static String getKeyPart() {
        // AppConfig.appId is part of it, so changing appId changes the passphrase.
        return "melvovio" + AppConfig.appId;
    }
}
