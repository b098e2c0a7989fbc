package com.melvovio.app.utils;

import java.util.HashMap;

/**
 * The app's theme: its colours by key.
 */
public class ThemeColors {

    private static final HashMap<String, Integer> COLORS = new HashMap<>();

    static {
        COLORS.put("textcolor", 0xFF212121);
        COLORS.put("navbarColor", 0xFFECEFF1);
        COLORS.put("navigationColor", 0xFF37474F);
        COLORS.put("premiumCellBgColor", 0xFFFFECB3);
    }

    public static int getColor(String key) {
        return COLORS.get(key);
    }
}
