package com.melvovio.app.utils;

public class FeatureFlags2 {

    /**
     * Whether every event stores its own environment.
     */
    public static boolean isEnabled() {
        return AppConfig.perEventEnvironment;
    }
}
