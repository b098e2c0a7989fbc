package com.melvovio.app;

import android.app.Activity;
import android.app.Application;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;

public class TCApplication extends Application {

    private static TCApplication instance;

    public static TCApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MelvovioDatabase.getInstance(this);
        LocalizationManager.sync();
    }

    /**
     * Runs when the user enters an event.
     */
    public static void onEventOpened(Activity activity, String eventId) {
        AppConfig.Dev.log("TCApplication", "Event opened: " + eventId);
    }
}
