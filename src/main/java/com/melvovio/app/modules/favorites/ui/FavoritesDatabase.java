/*
 * Keeps favorites in the favoritesv2 table, keyed by table_value and tableid, with soft deletion
 * and an isSynced flag. Adding and deleting both set isSynced to '0'. markAllSynced sets it to '1'
 * and purges the rows flagged as deleted. Lookups skip deleted rows. getFavoritesList joins one
 * event's favorites with the exhibitors, sessions, catalog and attendees tables, plus 'other'
 * rows, into a flat list where each non-empty section is a header string followed by its
 * ListItems.
 */
package com.melvovio.app.modules.favorites.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDatabase {
    /**
     * String.valueOf turns null into "null". The escape wraps the value in single quotes and
     * doubles any inner quote, e.g. O'Neil becomes 'O''Neil', so the value can be placed in WHERE
     * text.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public static List<TCObject> getAll() {
        return MelvovioDatabase.rawQueryList("SELECT * FROM favoritesv2");
    }
    /**
     * Includes rows flagged as deleted that still wait for sync.
     */
    public static List<TCObject> getUnsynced() {
        return MelvovioDatabase.rawQueryList("SELECT * FROM favoritesv2 WHERE isSynced == '0'");
    }

    /**
     * Updates first, so a row removed earlier is revived rather than duplicated. Re-adding a
     * deleted favorite matches 1 row and skips the insert.
     */
    public static void add(String tableValue, TCObject item) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", "0");
        values.put("isSynced", "0");
        int updatedRows = MelvovioDatabase.updateRows("favoritesv2", values, String.format("table_value == %1$s AND tableid == %2$s", quote(tableValue), quote(item.get("id"))));

        // Inserts only when no row matched. eventid and venueid are copied from the item so that
        // per-event queries can find the row.
        if (updatedRows == 0) {
            ContentValues newValues = new ContentValues();
            newValues.put("tableid", item.get("id"));
            newValues.put("eventid", item.get("eventid"));
            newValues.put("venueid", item.get("venueid"));
            newValues.put("table_value", tableValue);
            newValues.put("isDeleted", "0");
            newValues.put("isSynced", "0");
            MelvovioDatabase.insertRow("favoritesv2", newValues);
        }
    }

    public static void markAllSynced() {
        ContentValues values = new ContentValues();
        values.put("isSynced", "1");
        // No condition is passed, so the flag is not limited to certain rows.
        MelvovioDatabase.updateRow("favoritesv2", values);
        // Runs after the flag is set, removing the rows whose deletion the sync has just covered.
        MelvovioDatabase.deleteWhereEquals("favoritesv2", "isDeleted", "1");
    }
    public static void markAllUnsynced() {
        ContentValues values = new ContentValues();
        values.put("isSynced", "0");
        MelvovioDatabase.updateRow("favoritesv2", values);
    }


    /**
     * True when at least one row for this table and id is not flagged as deleted.
     */
    public static boolean isFavorite(String tableValue, TCObject item) {
        String query = String.format("SELECT * FROM favoritesv2 WHERE table_value == %1$s AND tableid == %2$s AND isDeleted == '0'", quote(tableValue), quote(item.get("id")));
        return MelvovioDatabase.rawQueryList(query).size() > 0;
    }

    /**
     * Soft delete: the row stays, flagged as deleted and unsynced, so getUnsynced returns it until
     * markAllSynced deletes it. If no row matches, nothing changes.
     */
    public static void markDeleted(String tableValue, String tableId) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", "1");
        values.put("isSynced", "0");
        MelvovioDatabase.updateRows("favoritesv2", values, String.format("table_value == %1$s AND tableid == %2$s", quote(tableValue), quote(tableId)));
    }

    public static void remove(String tableValue, TCObject item) {
        markDeleted(tableValue, item.get("id"));
    }

    public static ArrayList<Object> getFavoritesList(Context context, String eventId) {
        ArrayList<Object> list = new ArrayList<Object>();

        // The event id is bound through the ? placeholder, and exhibitors are sorted by name
        // regardless of case.
        List<TCObject> exhibitorsList = MelvovioDatabase.rawQueryList(String.format("SELECT t.id, t.name, t.booth FROM exhibitors t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'exhibitors' AND favoritesv2.isDeleted == '0' AND favoritesv2.eventid == ? " + "ORDER BY t.name COLLATE NOCASE", eventId), eventId);

        String exhibitorsStr = FeatureFlags.getModuleTitle(FeatureFlags.EXHIBITORS, eventId);
        // A header is added only for a non-empty section. The contains check skips a title already
        // in the list, so if two modules share a title, the second section's items follow the
        // first header.
        if (exhibitorsList.size() > 0 && !list.contains(exhibitorsStr)) {
            list.add(exhibitorsStr);
        }

        //Exhibitors
        for (TCObject entry : exhibitorsList) {
            // Entries without a booth get an empty sublabel instead of the booth label.
            String sublabel = entry.has("booth") ? LocalizationManager.get("exhibitor_label_booth") + " " + entry.get("booth") : "";
            // The item id combines the module flag and the row id, separated by a colon.
            list.add(new ListItem(FeatureFlags.EXHIBITORS + ":" + entry.get("id"), entry.get("name"), sublabel, null, null));
        }


        //sessions
        List<TCObject> sessionsList = MelvovioDatabase.rawQueryList(String.format("SELECT t.id, t.name, t.starttime, t.endtime FROM sessions t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'sessions' AND favoritesv2.isDeleted == '0' AND favoritesv2.eventid == ? " + "ORDER BY DATETIME(t.startdate)", eventId), eventId);

        String sessionsStr = FeatureFlags.getModuleTitle(FeatureFlags.SESSIONS, eventId);
        if (sessionsList.size() > 0 && !list.contains(sessionsStr)) {
            list.add(sessionsStr);
        }

        for (TCObject entry : sessionsList) {
            // Sessions are sorted by startdate, and the sublabel shows "starttime - endtime".
            list.add(new ListItem(FeatureFlags.SESSIONS + ":" + entry.get("id"), entry.get("name"), entry.get("starttime") + " - " + entry.get("endtime"), null, null));
        }

        List<TCObject> productlist = MelvovioDatabase.rawQueryList(String.format("SELECT t.id, t.name FROM catalog t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'catalog' AND favoritesv2.isDeleted == '0' AND favoritesv2.eventid == ? " + "ORDER BY t.name COLLATE NOCASE", eventId), eventId);

        String productStr = FeatureFlags.getModuleTitle(FeatureFlags.CATALOG, eventId);
        if (productlist.size() > 0 && !list.contains(productStr)) {
            list.add(productStr);
        }
        for (TCObject entry : productlist) {
            // Catalog entries have no sublabel.
            list.add(new ListItem(FeatureFlags.CATALOG + ":" + entry.get("id"), entry.get("name"), "", null, null));
        }

        List<TCObject> attendeeslist = MelvovioDatabase.rawQueryList(String.format("SELECT t.id, t.name, t.company FROM attendees t INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'attendees' AND favoritesv2.isDeleted == '0' AND favoritesv2.eventid == ? ORDER BY t.name COLLATE NOCASE", eventId), eventId);

        String attendeeStr = FeatureFlags.getModuleTitle(FeatureFlags.ATTENDEES, eventId);
        if (attendeeslist.size() > 0 && !list.contains(attendeeStr)) {
            list.add(attendeeStr);
        }
        //attendees
        for (TCObject entry : attendeeslist) {
            // The attendee's company serves as the sublabel.
            list.add(new ListItem(FeatureFlags.ATTENDEES + ":" + entry.get("id"), entry.get("name"), entry.get("company"), null, null));
        }

        // 'other' favorites have no source table, so favoritesv2 rows are read directly.
        List<TCObject> otherlist = MelvovioDatabase.rawQueryList(String.format("SELECT * FROM favoritesv2 WHERE favoritesv2.table_value == 'other' AND favoritesv2.isDeleted == '0' AND favoritesv2.eventid == ?", eventId), eventId);

        String others_str = LocalizationManager.get("favorites_label_other");
        if (otherlist.size() > 0 && !list.contains(others_str)) {
            list.add(others_str);
        }
        for (TCObject entry : otherlist) {
            // Every 'other' entry shares the id "other", and its stored tableid is shown as the
            // label.
            list.add(new ListItem("other", entry.get("tableid"), null, null, null));
        }

        // Sections always come in the order exhibitors, sessions, catalog, attendees, other; the
        // list is empty when the event has no live favorites.
        return list;
    }
}
