package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {

    /** The language LocalizationDatabaseLoader reads when nothing else is chosen. */
    public static final String DEFAULT_LANGUAGE_ID = "4";

    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a device counts as a tablet in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The locale code used for the event: the event's own language when it sets one, else the
     * device's, e.g. "en", or "zh_CN" and "zh_TW" for Chinese.
     */
    public static String getLocaleCode(Context context, String eventId) {
        // The stored events row must exist.
        TCObject event = MelvovioDatabase.queryFirstByKey("events", "id", eventId);
        // A language stored on the event wins over the device's.
        if (event.has("language")) {
            return event.get("language");
        }
        Locale locale = Locale.getDefault();
        // Only Chinese keeps the country: zh-TW gives "zh_TW" and en-GB gives "en". A Chinese
        // locale without a country gives "zh_".
        return "zh".equals(locale.getLanguage()) ? locale.getLanguage() + "_" + locale.getCountry() : locale.getLanguage();
    }

    /**
     * The platform's id of the language used for the event.
     */
    public static String getLanguageId(Context context, String eventId) {
        // Gives "4" when the stored event has no languageid.
        return MelvovioDatabase.queryFirstByKey("events", "id", eventId).getOrDefault("languageid", DEFAULT_LANGUAGE_ID);
    }

    /**
     * An id made on the first call and kept for this installation.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // The id is lost with the app's data; a new one is then made.
        String id = preferences.getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("deviceid", id).apply();
        }
        return id;
    }
}
