package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
 * The theme: its colours are the app's colour resources of the same names (black when it has
 * none), its images the event's images of the same names.
 */
public class ThemeColors {

    public static int getColor(String key) {
        Context context = TCApplication.getInstance();
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return id == 0 ? Color.BLACK : ContextCompat.getColor(context, id);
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
