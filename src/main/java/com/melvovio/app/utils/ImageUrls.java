/*
 * Keeps the event's image urls under their keys in the private preferences file "imageurls". store
 * writes each key of a JSON object with its string value, get reads back one url, and all returns
 * every stored url, which ImageLoader walks to preload the images.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The urls of the app's named images, as the last getEvent response gave them.
 */
public class ImageUrls {

    private static SharedPreferences preferences() {
        return TCApplication.getInstance().getSharedPreferences("imageurls", Context.MODE_PRIVATE);
    }

    public static String get(String imageKey) {
        return preferences().getString(imageKey, null);
    }

    static Collection<String> all() {
        return (Collection<String>) preferences().getAll().values();
    }

    /**
     * A null object changes nothing, and keys that the object lacks keep their earlier urls,
     * because nothing is removed.
     */
    static void store(JSONObject images) {
        if (images == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences().edit();
        Iterator<String> keys = images.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, images.optString(key));
        }
        editor.commit();
    }
}
