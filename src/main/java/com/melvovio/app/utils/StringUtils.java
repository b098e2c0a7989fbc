package com.melvovio.app.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The first and last name as one display name.
     */
    public static String fullName(String firstName, String lastName) {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    /**
     * The text as one line to share.
     */
    public static String toShareText(String text) {
        return text.trim().replaceAll("\\s+", " ");
    }
}
