/*
 * Formats the current moment as "yyyy-MM-dd HH:mm:ss" in the device's time zone, with US digits.
 */
package com.melvovio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
