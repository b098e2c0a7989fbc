package com.melvovio.app.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /**
     * The stored date (yyyy-MM-dd, a time may follow) in the pattern; text that is no such date
     * is given back as it is.
     */
    public static String formatDate(Context context, String date, String pattern) {
        try {
            // The input is parsed in Locale.US so its digits read alike on every device, and only
            // the leading date is parsed, so a trailing time is ignored. The output follows the
            // device's locale.
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            // A null date comes back as null.
            return date;
        }
    }
}
