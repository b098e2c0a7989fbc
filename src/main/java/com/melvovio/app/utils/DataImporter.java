package com.melvovio.app.utils;

import android.content.ContentValues;
import android.text.TextUtils;

import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
     * Stores each row in the table, in place of the stored row with the same id (or, without an
     * id, the same values). Keys that are not columns of the table are left out.
     */
    public static void importTable(String table, JSONArray rows) throws JSONException {
        // The columns are read from the table's schema on each call, so new columns are picked up
        // without changes here.
        Set<String> columns = columns(table);
        for (int i = 0; i < rows.length(); i++) {
            ContentValues values = values(rows.getJSONObject(i), columns);
            if (values.containsKey("id")) {
                // Delete then insert replaces the whole row, so columns absent from the JSON lose
                // their stored values.
                MelvovioDatabase.deleteWhereEquals(table, "id", values.getAsString("id"));
            } else if (values.size() > 0) {
                // A row without an id replaces the same stored row, so a new import adds no copy.
                List<String> where = new ArrayList<>(), args = new ArrayList<>();
                for (String key : values.keySet()) {
                    where.add("\"" + key + "\"" + (values.get(key) == null ? " IS NULL" : " = ?"));
                    // Only non-null values get an argument, so the number of ? always equals
                    // args.size().
                    if (values.get(key) != null) {
                        args.add(values.getAsString(key));
                    }
                }
                MelvovioDatabase.deleteRows(table, TextUtils.join(" AND ", where), args.toArray(new String[0]));
            }
            // An object with no known column still reaches the insert, with nothing deleted before
            // it.
            MelvovioDatabase.insertRow(table, values);
        }
    }

    /**
     * Stores one attendee in place of the stored one with the same id, marked as a meeting
     * attendee or not (meetingAttendee "1" or "0").
     */
    public static void importAttendee(JSONObject attendee, boolean meetingAttendee) throws JSONException {
        // The attendee is parsed into a copy, so the caller's object never gets the
        // meetingAttendee key.
        importTable("attendees", new JSONArray().put(new JSONObject(attendee.toString()).put("meetingAttendee", meetingAttendee ? "1" : "0")));
    }

    /**
     * Stores one registrant of a search in tmp_registrant, in place of the row with the same id.
     */
    public static void importRegistrant(JSONObject registrant) throws JSONException {
        importTable("tmp_registrant", new JSONArray().put(registrant));
    }

    /**
     * Updates each row's stored row, matched by where with the row's values of the key columns,
     * and inserts the rows that match none.
     */
    public static void updateOrInsert(String table, JSONArray rows, String where, String[] keyColumns) throws JSONException {
        Set<String> columns = columns(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String[] args = new String[keyColumns.length];
            for (int k = 0; k < keyColumns.length; k++) {
                // optString gives "" for a missing key, so such a row is matched against stored
                // rows whose key is "".
                args[k] = row.optString(keyColumns[k]);
            }
            ContentValues values = values(row, columns);
            // The update keeps stored columns the row lacks, unlike importTable. Every row
            // matching where is updated.
            if (MelvovioDatabase.updateRowsWhere(table, values, where, args) == 0) {
                MelvovioDatabase.insertRow(table, values);
            }
        }
    }

    /**
     * Inserts every row.
     */
    public static void insertAll(String table, JSONArray rows) throws JSONException {
        Set<String> columns = columns(table);
        for (int i = 0; i < rows.length(); i++) {
            MelvovioDatabase.insertRow(table, values(rows.getJSONObject(i), columns));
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
            // Fixed values overwrite the row's values of the same name. fixed must not be null.
            values.putAll(fixed);
            if (keys.length > 0) {
                String[] keyValues = new String[keys.length];
                for (int k = 0; k < keys.length; k++) {
                    // Keys are read after the merge, so a key column may come from the fixed
                    // values.
                    keyValues[k] = values.getAsString(keys[k]);
                }
                // For example, keys {"eventid", "id"} give "eventid = ? AND id = ?".
                MelvovioDatabase.deleteRows(table, TextUtils.join(" = ? AND ", keys) + " = ?", keyValues);
            }
            MelvovioDatabase.insertRow(table, values);
        }
    }

    /** Adds each row with the fixed values the map holds for the table. */
    public static void importRows(String table, JSONArray rows, Map<String, ContentValues> fixedByTable) throws JSONException {
        // The map needs an entry for this table, because its value goes straight to putAll.
        importRows(table, rows, fixedByTable.get(table));
    }

    /**
     * Stores a conversation, keeping its local summary, and its participants. A conversation
     * without a name is one-on-one: its participant other than the registrant is noted.
     */
    public static void importObject(JSONObject conversation, String registrantId) throws JSONException {
        String id = conversation.getString("id");
        ContentValues values = values(conversation, columns("conversation"));
        JSONArray participants = conversation.optJSONArray("participants");
        if (participants != null) {
            // Participants are replaced only when the response lists them; without the key, the
            // stored ones stay.
            MelvovioDatabase.deleteWhereEquals("conversationparticipant", "conversationid", id);
            Set<String> columns = columns("conversationparticipant");
            for (int i = 0; i < participants.length(); i++) {
                ContentValues participant = values(participants.getJSONObject(i), columns);
                participant.put("conversationid", id);
                MelvovioDatabase.insertRow("conversationparticipant", participant);
                // optString gives "" for a missing name. With several other participants, the last
                // one is the one noted.
                if (conversation.optString("name").isEmpty() && !participant.getAsString("registrantid").equals(registrantId)) {
                    values.put("one_on_one_registrant_id", participant.getAsString("registrantid"));
                }
            }
        }
        // Updating first keeps local columns the response lacks, such as the summary.
        if (MelvovioDatabase.updateRowsWhere("conversation", values, "id = ?", new String[]{id}) == 0) {
            MelvovioDatabase.insertRow("conversation", values);
        }
    }

    static ContentValues values(JSONObject row, Set<String> columns) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (columns.contains(key)) {
                // Everything is stored as text: 5 becomes "5", true becomes "true", nested objects
                // become their JSON text, and JSON null becomes SQL NULL.
                values.put(key, row.isNull(key) ? null : row.opt(key).toString());
            }
        }
        return values;
    }

    static Set<String> columns(String table) {
        Set<String> columns = new HashSet<>();
        // An unknown table yields no rows, so the set is empty and every key is left out.
        for (TCObject column : MelvovioDatabase.rawQueryList("PRAGMA table_info(" + table + ")")) {
            columns.add(column.get("name"));
        }
        return columns;
    }
}
