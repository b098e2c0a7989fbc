package com.melvovio.app.utils;

import android.graphics.Color;

import java.util.HashMap;

/**
 * The app theme's colours by key.
 */
public class ThemeColors {

    private static final HashMap<String, Integer> COLORS = new HashMap<>();

    static {
        COLORS.put("textcolor", 0xFF212121);
        COLORS.put("actionImageOverlayColor", 0xFF1E88E5);
        COLORS.put("seperatorBackgroundColor", 0xFFE0E0E0);
        COLORS.put("separatorTextColor", 0xFF616161);
    }

    /**
     * The key's colour; black for a key the theme does not set.
     */
    public static int getColor(String key) {
        Integer color = COLORS.get(key);
        return color == null ? Color.BLACK : color;
    }
}
