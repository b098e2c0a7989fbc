package com.melvovio.app.utils;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
