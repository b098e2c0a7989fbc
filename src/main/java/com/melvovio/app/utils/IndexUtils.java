package com.melvovio.app.utils;

/**
 * The section headers of sorted lists.
 */
public class IndexUtils {

    /**
     * The header a row sorts under: its header text, or "#" for a row without one, so that rows
     * without a name or company still get a header of their own.
     */
    public static String getSectionKey(String headerText) {
        // A non-empty text is used whole, not cut to its first letter.
        return StringUtils.isEmpty(headerText) ? "#" : headerText;
    }
}
