package com.melvovio.app.utils;

import android.content.ContentValues;
import android.text.TextUtils;

import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the server's JSON rows into the local tables.
 */
public class DataImporter {

    /**
     * Stores each row in the table, in place of the stored row with the same id. Keys that are
     * not columns of the table are left out.
     */
    public static void importTable(String table, JSONArray rows) throws JSONException {
        Set<String> columns = columns(table);
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = values(rows.getJSONObject(i), columns);
            if (values.containsKey("id")) {
                MelvovioDatabase.deleteWhereEquals(table, "id", values.getAsString("id"));
            }
            MelvovioDatabase.insertRow(table, values);
        }
    }

    /**
     * Stores each row with the fixed values added, in place of the stored rows that have the same
     * values in the key columns (with no key columns, each row is added).
     */
    public static void importRows(String table, JSONArray rows, ContentValues fixed, String... keys) throws JSONException {
        Set<String> columns = columns(table);
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = values(rows.getJSONObject(i), columns);
            values.putAll(fixed);
            if (keys.length > 0) {
                String[] keyValues = new String[keys.length];
                for (int k = 0; k < keys.length; k++) {
                    keyValues[k] = values.getAsString(keys[k]);
                }
                MelvovioDatabase.deleteRows(table, TextUtils.join(" = ? AND ", keys) + " = ?", keyValues);
            }
            MelvovioDatabase.insertRow(table, values);
        }
    }

    /** Adds each row with the fixed values the map holds for the table. */
    public static void importRows(String table, JSONArray rows, Map<String, ContentValues> fixedByTable) throws JSONException {
        importRows(table, rows, fixedByTable.get(table));
    }

    static ContentValues values(JSONObject row, Set<String> columns) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (columns.contains(key)) {
                values.put(key, row.isNull(key) ? null : row.opt(key).toString());
            }
        }
        return values;
    }

    static Set<String> columns(String table) {
        Set<String> columns = new HashSet<>();
        for (LeaderEntry column : MelvovioDatabase.rawQueryList("PRAGMA table_info(" + table + ")")) {
            columns.add(column.get("name"));
        }
        return columns;
    }
}
