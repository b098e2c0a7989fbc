package com.melvovio.app.utils;

public class NetworkUtil {

    public static boolean isNull(Object object) {
        return object == null;
    }
}
