package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
 * The theme: its colours are the app's colour resources of the same names (black when it has
 * none), its images the event's images of the same names.
 */
public class ThemeColors {

    public static int getColor(String key) {
        Context context = TCApplication.getInstance();
        // The resource is looked up by name at runtime, so a renamed colour resource turns black
        // without any error.
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return id == 0 ? Color.BLACK : ContextCompat.getColor(context, id);
    }

    /**
     * Hands the theme's image of the key (the event's image of that name) to the listener on the
     * main thread; null when the event has none or it cannot be loaded.
     */
    public static void loadDrawable(String key, ImageLoader.DrawableListener listener) {
        // A key with no stored url loads nothing, and the listener gets null, still on the main
        // thread.
        ImageLoader.getBitmap(ImageUrls.get(key), 256, 256, bitmap -> listener.onDrawableLoaded(
                bitmap == null ? null : new BitmapDrawable(TCApplication.getInstance().getResources(), bitmap)));
    }
}
