package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

public class FragmentHelper {

    /**
     * The key of a screen: its module type id, the kind of screen and the item it shows, such
     * as "54/detail/12".
     */
    public static String pageKey(String moduleTypeId, String screen, String id) {
        return moduleTypeId + "/" + screen + (id == null ? "" : "/" + id);
    }

    /**
     * Tracks that the fragment shows the screen of this key.
     */
    public static void setPageKey(Fragment fragment, String key) {
        Analytics.Tracker.trackView(fragment.getClass().getSimpleName(), key);
    }

    /**
     * Key material for the database passphrase; the same on every launch of the app.
     */
    public static String getKeyPart() {
        return "melvovio" + AppConfig.appId;
    }
}
