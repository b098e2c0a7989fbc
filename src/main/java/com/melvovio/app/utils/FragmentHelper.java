package com.melvovio.app.utils;

public class FragmentHelper {

    /**
     * Key material for the database passphrase; the same on every launch of the app.
     */
    public static String getKeyPart() {
        return "melvovio" + AppConfig.appId;
    }
}
