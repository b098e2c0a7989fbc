// Part of the API stand-in (see ApiServer): the search of an event's attendees.
package com.melvovio.stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class AttendeeEndpoints {

    static void register(ApiServer server) {
        // The event's attendees (at most 100) whose first name, name or company holds the sent
        // text and, when groupids are sent, that are in one of those groups, with their meta
        // values; image names become urls of this server.
        server.register("attendees/search", (params, api) -> {
            String eventId = params.get("eventid"), text = params.get("search");
            if (eventId == null || text == null) {
                return ApiServer.error("400", "A search needs an event and a text");
            }
            String wanted = text.trim().toLowerCase(Locale.ROOT);
            Set<String> inGroups = null;
            if (params.get("groupids") != null) {
                Set<String> groups = new HashSet<>(Arrays.asList(params.get("groupids").split(",")));
                inGroups = new HashSet<>();
                JSONArray items = api.rows("groupitems", "itemtable", "attendees");
                for (int i = 0; i < items.length(); i++) {
                    if (groups.contains(items.getJSONObject(i).getString("groupid"))) {
                        inGroups.add(items.getJSONObject(i).getString("itemid"));
                    }
                }
            }
            JSONArray attendees = api.rows("attendees", "eventid", eventId), found = new JSONArray();
            Set<String> ids = new HashSet<>();
            String images = api.url().replace("/api/", "/images/");
            for (int i = 0; i < attendees.length() && found.length() < 100; i++) {
                JSONObject attendee = new JSONObject(attendees.getJSONObject(i).toString());
                String words = (attendee.optString("firstname") + " " + attendee.optString("name") + " " + attendee.optString("company")).toLowerCase(Locale.ROOT);
                if (words.contains(wanted) && (inGroups == null || inGroups.contains(attendee.getString("id")))) {
                    if (attendee.has("imageurl")) {
                        attendee.put("imageurl", images + attendee.getString("imageurl"));
                    }
                    found.put(attendee);
                    ids.add(attendee.getString("id"));
                }
            }
            JSONArray values = api.rows("metavalues", "parentType", "attendees"), foundValues = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                if (ids.contains(values.getJSONObject(i).getString("parentId"))) {
                    foundValues.put(values.getJSONObject(i));
                }
            }
            return ApiServer.ok(new JSONObject().put("attendees", found).put("metavalues", foundValues));
        });
    }
}
