package com.melvovio.app.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
 * The app theme's colours by key: the colour resource of that name.
 */
public class ThemeColors {

    public static int getColor(String key) {
        Context context = TCApplication.getInstance();
        return ContextCompat.getColor(context, context.getResources().getIdentifier(key, "color", context.getPackageName()));
    }
}
