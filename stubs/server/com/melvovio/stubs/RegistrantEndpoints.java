// Part of the API stand-in (see ApiServer): the search of an event's registrants.
package com.melvovio.stubs;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RegistrantEndpoints {

    static void register(ApiServer server) {
        // The event's registrants whose name, first name, company or email holds the sent text,
        // with their categories, meta values and seats.
        server.register("registrant/search", (params, api) -> {
            String eventId = params.get("eventid"), text = params.get("search");
            if (eventId == null || eventId.isEmpty() || text == null || text.trim().isEmpty()) {
                return ApiServer.error("400", "A search needs an event and a text");
            }
            String wanted = text.trim().toLowerCase(Locale.ROOT);
            JSONArray registrants = api.rows("registrant", "eventid", eventId), found = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < registrants.length(); i++) {
                JSONObject registrant = registrants.getJSONObject(i);
                for (String key : new String[]{"name", "firstname", "company", "email"}) {
                    if (registrant.optString(key).toLowerCase(Locale.ROOT).contains(wanted)) {
                        found.put(registrant);
                        ids.add(registrant.getString("id"));
                        break;
                    }
                }
            }
            return ApiServer.ok(new JSONObject().put("registrants", found)
                    .put("registrantcategories", of(api, "registrantcategory", ids))
                    .put("registrantmetavalues", of(api, "registrantmetavalue", ids))
                    .put("registranteseatingdata", of(api, "registranteseatingdata", ids)));
        });
    }

    /** The table's rows of the registrants. */
    private static JSONArray of(ApiServer api, String table, Set<String> registrantIds) throws JSONException {
        JSONArray rows = api.rows(table), found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (registrantIds.contains(rows.getJSONObject(i).optString("registrantid"))) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }
}
