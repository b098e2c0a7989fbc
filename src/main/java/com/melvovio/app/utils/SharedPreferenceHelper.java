package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {

    /** The app's private preferences file of that name. */
    public static SharedPreferences getPreferences(Context context, String name) {
        // The same name gives the same preferences within the process.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
