/*
 * Keeps a single lazily made instance that reads the app id from AppConfig and keeps the current
 * event id in the "appsettings" preferences. Until setCurrentEvent stores an id, AppConfig.eventId
 * is used.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.TCApplication;

/**
 * The app-wide settings: the event the user is in.
 */
public class AppSettings {

    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public String getAppId() {
        return AppConfig.appId;
    }

    public String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getEventId() {
        // Reads through the application object, so no context is needed, but TCApplication must
        // already exist.
        return TCApplication.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE)
                .getString("eventid", AppConfig.eventId);
    }

    public void setCurrentEvent(Context context, String eventId) {
        // The write to disk happens later, but a following getEventId already sees the new id.
        context.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("eventid", eventId).apply();
    }
}
