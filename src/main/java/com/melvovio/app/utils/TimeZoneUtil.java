package com.melvovio.app.utils;

import java.util.TimeZone;

public class TimeZoneUtil {

    /** The device's time zone id, such as "Europe/Brussels". */
    public static String getTimezone() {
        // The zone's id, not its offset, so it stays the same across daylight saving changes.
        return TimeZone.getDefault().getID();
    }
}
