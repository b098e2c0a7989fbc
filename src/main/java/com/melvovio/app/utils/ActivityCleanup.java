package com.melvovio.app.utils;

import android.app.Activity;

public class ActivityCleanup {

    /**
     * Drops the images held in memory once the activity that loaded them is closing.
     */
    public static void release(Activity activity) {
        // Nothing is dropped on rotation or backgrounding, where isFinishing() is false.
        if (activity != null && activity.isFinishing()) {
            ImageLoader.clearCache();
        }
    }
}
