package com.melvovio.app.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
 * The theme: its colours are the app's colour resources of the same names, its images the
 * event's images of the same names.
 */
public class ThemeColors {

    public static int getColor(String key) {
        Context context = TCApplication.getInstance();
        return ContextCompat.getColor(context, context.getResources().getIdentifier(key, "color", context.getPackageName()));
    }

    /**
     * Hands the image, at icon size, to the listener on the main thread; null when the event has
     * no such image or it cannot be loaded.
     */
    public static void loadThemeImage(String key, ImageLoader.BitmapListener listener) {
        int size = DisplayUtils.dpToPx(48, TCApplication.getInstance());
        ImageLoader.getBitmap(ImageUrls.get(key), size, size, listener);
    }
}
