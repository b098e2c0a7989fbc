package com.melvovio.app.utils;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class FragmentUtil {

    /**
     * Closes the screen of the fragment: each screen is the one fragment of its activity.
     */
    public static void closeFragment(Fragment fragment) {
        Activity activity = fragment.getActivity();
        // A fragment that is no longer attached has no activity, and nothing happens.
        if (activity != null) {
            activity.finish();
        }
    }
}
