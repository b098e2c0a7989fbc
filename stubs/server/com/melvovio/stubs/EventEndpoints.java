// Part of the API stand-in (see ApiServer): the event and its localizations.
package com.melvovio.stubs;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class EventEndpoints {

    static void register(ApiServer server) {
        // The event row and every row of the store that belongs to the event, by table, with
        // the event's image urls and the urls of the images the rows name.
        server.register("getEvent", (params, api) -> {
            JSONArray events = api.rows("events", "id", params.get("eventid"));
            if (events.length() == 0) {
                return ApiServer.error("404", "Unknown event");
            }
            JSONObject event = new JSONObject(events.getJSONObject(0).toString());
            JSONObject data = new JSONObject().put("images", api.imageUrls((JSONObject) event.remove("images")));
            data.put("events", new JSONArray().put(event));
            for (Iterator<String> tables = api.store.keys(); tables.hasNext(); ) {
                String table = tables.next();
                // An event with server search gives its attendees only by search.
                if (!table.equals("events") && !(table.equals("attendees") && "1".equals(event.optString("attendeeserversearch")))) {
                    JSONArray rows = api.rows(table, "eventid", params.get("eventid"));
                    if (rows.length() > 0) {
                        data.put(table, api.withImageUrls(rows));
                    }
                }
            }
            return ApiServer.ok(data);
        });
        // The localizations of the app in the sent language, only those changed after
        // lastsynctimestamp when it is sent.
        server.register("getApplocalizations", (params, api) -> {
            JSONArray languages = api.rows("languages", "code", params.get("lang"));
            String languageId = languages.length() == 0 ? null : languages.getJSONObject(0).getString("id");
            String since = params.get("lastsynctimestamp");
            JSONArray rows = api.rows("localizations", "language_id", languageId), changed = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                if (since == null || rows.getJSONObject(i).getString("timestampupdated").compareTo(since) > 0) {
                    changed.put(rows.getJSONObject(i));
                }
            }
            return ApiServer.ok(new JSONObject().put("localization", changed));
        });
    }
}
