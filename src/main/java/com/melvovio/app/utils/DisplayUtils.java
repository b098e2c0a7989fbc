package com.melvovio.app.utils;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, giving 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The capital first letters of the name's first and last words: "Ann Marie Smith" gives "AS".
     */
    public static CharSequence getInitials(String fullName) {
        String name = fullName.trim();
        int last = name.lastIndexOf(' ');
        // trim() keeps the last space from being the final character, so last + 2 stays in range.
        // One word gives one letter, and "" gives "".
        return (name.substring(0, Math.min(1, name.length())) + (last < 0 ? "" : name.substring(last + 1, last + 2))).toUpperCase();
    }
}
