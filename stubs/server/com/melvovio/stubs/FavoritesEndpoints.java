// Part of the API stand-in (see ApiServer): the favorites and email address of each device.
package com.melvovio.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

class FavoritesEndpoints {

    static void register(ApiServer server) {
        // Stores the sent favorites of the device (one per table_value and tableid, with the sent
        // email); a row sent as deleted is dropped. Answers with the favorites it holds for the device.
        server.register("syncFavorites", (params, api) -> {
            synchronized (api) {
                JSONArray held = api.rows("device_favorites"), sent = new JSONArray(params.get("favorites"));
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject row = sent.getJSONObject(i);
                    for (int j = held.length() - 1; j >= 0; j--) {
                        JSONObject old = held.getJSONObject(j);
                        if (old.optString("deviceid").equals(params.get("deviceid")) && old.optString("table_value").equals(row.optString("table_value"))
                                && old.optString("tableid").equals(row.optString("tableid"))) {
                            held.remove(j);
                        }
                    }
                    if (!"1".equals(row.optString("isDeleted"))) {
                        held.put(new JSONObject().put("deviceid", params.get("deviceid")).put("email", params.get("email"))
                                .put("table_value", row.optString("table_value")).put("tableid", row.optString("tableid"))
                                .put("eventid", row.optString("eventid")));
                    }
                }
                return ApiServer.ok(api.rows("device_favorites", "deviceid", params.get("deviceid")));
            }
        });
        // Stores the email address sent for the device; answers with the addresses the device sent.
        server.register("submitEmail", (params, api) -> {
            api.rows("submittedemails").put(new JSONObject().put("deviceid", params.get("deviceid")).put("email", params.get("email")));
            return ApiServer.ok(api.rows("submittedemails", "deviceid", params.get("deviceid")));
        });
    }
}
