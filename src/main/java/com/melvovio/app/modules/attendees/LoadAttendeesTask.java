/*
 * Builds the attendee list for the fragment. It reads the selected groups from preferences, picks
 * one of four SQL queries by session, group selection and server-search flag, and runs it on the
 * local database. The rows become a flat list mixing section-header strings and ListItem rows,
 * which is stored as the fragment's PersonAdapter before a message is sent to the fragment's
 * handler.
 */
package com.melvovio.app.modules.attendees;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.widget.ListView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.IndexUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

class LoadAttendeesTask implements Runnable {

    final AttendeeListFragment fragment;

    LoadAttendeesTask(AttendeeListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Makes any value a single-quoted SQL literal with embedded quotes doubled, so ids can be
     * spliced into query text; a null becomes the literal 'null'.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void run() {
        //Get groups from prefs fields
        String groupquery = "";
        Activity activity = fragment.getActivity();
        ListView lv = fragment.rootView.findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);

        //Get the selected groups
        SharedPreferences prefs = activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
        groupquery = prefs.getString("selecteditems", "");
        // Preferences hold a comma list such as ',group:12,group:15'; only the first leading comma
        // is removed.
        if (groupquery.startsWith(","))
            groupquery = groupquery.replaceFirst(",", "");
        if (!groupquery.equals("")) {
            StringBuilder groupIds = new StringBuilder();
            // The limit of -1 keeps empty parts, so a trailing comma yields an extra '' entry.
            // Worked: 'group:12,group:15' ends as '12','15'.
            for (String groupId : groupquery.replaceAll("group:", "").split(",", -1)) {
                if (groupIds.length() > 0)
                    groupIds.append(",");
                groupIds.append(quote(groupId));
            }
            groupquery = groupIds.toString();
        }

        String orderQuery = "";
        if (fragment.sortByName) {
            // order_value+1 DESC puts higher order values first; a NULL order_value gives NULL,
            // which SQLite sorts last when descending.
            orderQuery = "ORDER BY attendees.order_value+1 DESC, attendees.name COLLATE NOCASE, attendees.company COLLATE NOCASE";
        } else {
            // The CASE ranks a real company 1, an empty one 2 and a NULL one 3, so attendees
            // without a company fall to the end of each order_value block.
            orderQuery = "ORDER BY attendees.order_value+1 DESC, CASE WHEN attendees.company IS NULL then 3 WHEN attendees.company = '' THEN 2 ELSE 1 END, attendees.company COLLATE NOCASE  ASC,attendees.name COLLATE NOCASE";
        }

        //Check if it happens from Program module
        String query;
        // A session id wins over any group selection: only attendees linked to that session
        // through persprog are listed, with their tags joined into the tag column.
        if (fragment.sessionId != null) {
            query = String.format(
                    "SELECT attendees.id, attendees.firstname, attendees.name," +
                            " attendees.company, attendees.imageurl, attendees.order_value," +
                            " attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees" +
                            " INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == %1$s" +
                            " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees'" +
                            " WHERE attendees.eventid == %2$s GROUP BY attendees.id " + orderQuery, quote(fragment.sessionId), quote(fragment.eventId));
        } else {
            //If no groups selected
            if (groupquery.isEmpty()) {

                //Prepare Query
                query = String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company," +
                        " attendees.imageurl, attendees.order_value," +
                        " attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees" +
                        " LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees'" +
                        " WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + orderQuery, quote(fragment.eventId));
            } else if (FeatureFlags.usesServerSearch(fragment.eventId)) {
                // With server search on, groupquery is not used and no tag join is made, so every
                // non-meeting attendee row of the event is listed.
                query = String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company," +
                        " attendees.imageurl, attendees.order_value," +
                        " attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees" +
                        " WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + orderQuery, quote(fragment.eventId));
            } else {
                //Select all attendees in groups
                query = String.format("SELECT attendees.id, attendees.firstname, attendees.name, attendees.company," +
                        " attendees.imageurl, attendees.order_value," +
                        " attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees" +
                        " INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (" + groupquery + ")" +
                        " WHERE attendees.eventid == %1$s GROUP BY attendees.id " + orderQuery, quote(fragment.eventId));
            }
        }

        //Drop the meeting attendee filter unless the list comes from server search
        if (query.contains("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND") && !FeatureFlags.usesServerSearch(fragment.eventId)) {
            // Without server search only the no-group query still holds this text, so it loses the
            // condition and lists meeting attendees too.
            query = query.replace("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND", "");
        }

        //Perform query
        List<TCObject> results = MelvovioDatabase.rawQueryList(query);

        //Convert to listitems
        ArrayList<Object> items = new ArrayList<Object>();
        String prevChar = "";
        String keyChar = "";
        String current  = "";

        // The loop relies on the ORDER BY: rows sharing a section key must be adjacent, because a
        // header string is added only when the key differs from the previous row's.
        for (TCObject result : results) {
            current = "";

            if (fragment.sortByName) {
                // By name the key comes from the first letter of name, falling back to the whole
                // company; by company it is the whole company, and a row with neither gives ''.
                if (result.has("name"))
                    current = result.get("name").substring(0, 1).toUpperCase();
                else if (result.has("company"))
                    current = result.get("company").toUpperCase();

            } else {
                if (result.has("company"))
                    current = result.get("company").toUpperCase();
            }

            keyChar = IndexUtils.getSectionKey(current);
            if (!prevChar.equals(keyChar)) {
                items.add(keyChar);
                prevChar = keyChar;
            }

            ListItem li = new ListItem(result.get("id"), result.get("firstname"), result.get("name"),
                    result.get("company"), result.get("imageurl"));
            // Search text joins firstname, name and company with no separator, e.g. 'AnnLeeAcme'.
            li.setSearchText(result.get("firstname") +
                    result.get("name") + "" + result.get("company"));
            items.add(li);
        }

        //Check if the list is capped at 100 items
        if (FeatureFlags.usesServerSearch(fragment.eventId)) {
            // countAll counts the whole attendees table, not this query's rows; exactly 100 rows
            // appends a localized note string as the last entry.
            if (MelvovioDatabase.countAll("attendees") == 100) {
                items.add(LocalizationManager.get("attendees_label_showing_first_100_results"));
            }
        }

        //Update adapter
        if (fragment.getActivity() != null) {
            // Skipped once the fragment is detached; the adapter is assigned before message 0 is
            // sent, so the handler sees the new one.
            fragment.personAdapter = fragment.new PersonAdapter(fragment.getActivity(), items, R.drawable.icon_attendee);
            fragment.listHandler.sendEmptyMessage(0);
        }
    }
}
