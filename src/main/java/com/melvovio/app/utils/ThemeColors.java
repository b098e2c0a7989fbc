package com.melvovio.app.utils;

import android.content.Context;
<<<<<<< HEAD
import android.graphics.Color;
=======
>>>>>>> issue7

import androidx.core.content.ContextCompat;

import com.melvovio.app.TCApplication;

/**
<<<<<<< HEAD
 * The theme's colours by key: the app's colour resource of that name, black when it has none.
=======
 * The theme: its colours are the app's colour resources of the same names, its images the
 * event's images of the same names.
>>>>>>> issue7
 */
public class ThemeColors {

    public static int getColor(String key) {
        Context context = TCApplication.getInstance();
<<<<<<< HEAD
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return id == 0 ? Color.BLACK : ContextCompat.getColor(context, id);
=======
        return ContextCompat.getColor(context, context.getResources().getIdentifier(key, "color", context.getPackageName()));
    }

    /**
     * Hands the image, at icon size, to the listener on the main thread; null when the event has
     * no such image or it cannot be loaded.
     */
    public static void loadThemeImage(String key, ImageLoader.BitmapListener listener) {
        int size = DisplayUtils.dpToPx(48, TCApplication.getInstance());
        ImageLoader.getBitmap(ImageUrls.get(key), size, size, listener);
>>>>>>> issue7
    }
}
