package com.melvovio.app.utils;

import android.util.Log;

/**
 * The app's build settings. Each can be set with a system property of the same name.
 */
public final class AppConfig {

    /** The app's id on the event platform. */
    public static String appId = System.getProperty("melvovio.appId", "8199");
    /** The event the app opens at its start. */
    public static String eventId = System.getProperty("melvovio.eventId", "1001");
    /** The platform API's base URL. */
    public static String apiUrl = System.getProperty("melvovio.apiUrl", "http://127.0.0.1:8199/api/");
    /** Each event keeps its own API environment (the database's version 64 upgrade stores it). */
    public static boolean perEventEnvironment = !"false".equals(System.getProperty("melvovio.perEventEnvironment"));
    /** The chat service's origin (host:port, plain http) and the app's keys there. */
    public static String pubnubOrigin = System.getProperty("melvovio.pubnubOrigin", "127.0.0.1:8198");
    /**
     * The defaults apply when the property is unset as the class loads; the fields are read from
     * the system properties only then.
     */
    public static String pubnubPublishKey = System.getProperty("melvovio.pubnubPublishKey", "pub-melvovio");
    public static String pubnubSubscribeKey = System.getProperty("melvovio.pubnubSubscribeKey", "sub-melvovio");

    public static final class Dev {

        public static void log(String tag, String message) {
            // String.valueOf lets a null message be logged as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }
}
