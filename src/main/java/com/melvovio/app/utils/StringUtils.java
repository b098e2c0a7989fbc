package com.melvovio.app.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        // Only null and "" count as empty; whitespace counts as text.
        return text == null || text.length() == 0;
    }

    /**
     * "first last", leaving out an empty part.
     */
    public static String fullName(String first, String last) {
        // For example, ("Ann", null) gives "Ann", because trim removes the separating space.
        return ((isEmpty(first) ? "" : first) + " " + (isEmpty(last) ? "" : last)).trim();
    }

    /**
     * The first letters of the first and the last name, in capitals.
     */
    public static String initials(String first, String last) {
        // For example, ("ann", "lee") gives "AL"; a missing part gives one letter, or "" when both
        // are missing.
        return ((isEmpty(first) ? "" : first.substring(0, 1)) + (isEmpty(last) ? "" : last.substring(0, 1))).toUpperCase();
    }

    /**
     * The text as one line to share.
     */
    public static String toShareText(String text) {
        // For example, " a \n b " gives "a b".
        return text.trim().replaceAll("\\s+", " ");
    }
}
