package com.melvovio.app.utils;

import android.content.ContentValues;

import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.HashSet;
import java.util.Iterator;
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
