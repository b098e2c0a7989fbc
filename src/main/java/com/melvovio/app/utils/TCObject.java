package com.melvovio.app.utils;

import android.database.Cursor;
import android.text.Html;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

/**
 * One row of a table, or one JSON object: its values by column name.
 */
public class TCObject {

    /**
     * Values are strings; a column that is SQL NULL is stored as null.
     */
    public HashMap<String, String> fields = new HashMap<>();

    /** The row as LiveData, for a screen to observe. */
    public static MutableLiveData<TCObject> getMutableLiveTCObject(TCObject entry) {
        return new MutableLiveData<>(entry);
    }

    public TCObject() {
    }

    /**
     * Copies the cursor's current row.
     */
    public TCObject(Cursor cursor) {
        // Reads only the row the cursor is on; the caller positions the cursor.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            fields.put(cursor.getColumnName(i), cursor.getString(i));
        }
    }

    public String get(String key) {
        return fields.get(key);
    }

    /**
     * False for a missing, null or empty value.
     */
    public boolean has(String key) {
        // Unlike get, this treats "" as absent.
        return !StringUtils.isEmpty(fields.get(key));
    }

    public String get(String key, String fallback) {
        return getOrDefault(key, fallback);
    }

    public String getOrDefault(String key, String fallback) {
        String value = fields.get(key);
        // A missing key and a null value both give the fallback; "" is returned as it is.
        return value == null ? fallback : value;
    }

    /**
     * The value's text, "" when there is none; plain strips its HTML markup.
     */
    public String getText(String key, boolean plain) {
        String text = getOrDefault(key, "");
        // Also turns entities into characters; for example, "<b>A &amp; B</b>" gives "A & B".
        return plain ? Html.fromHtml(text).toString() : text;
    }
}
