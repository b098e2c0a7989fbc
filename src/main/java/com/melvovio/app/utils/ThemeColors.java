package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
 * The theme's colours by key: the app's colour resource of that name, black when it has none.
 */
public class ThemeColors {

    public static int getColor(String key) {
        Context context = TCApplication.getInstance();
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return id == 0 ? Color.BLACK : ContextCompat.getColor(context, id);
    }
}
