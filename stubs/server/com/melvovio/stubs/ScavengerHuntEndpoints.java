// Part of the API stand-in (see ApiServer): the scavenger hunt's scans.
package com.melvovio.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

class ScavengerHuntEndpoints {

    static void register(ApiServer server) {
        // Stores the scan of a catalog item by the participant (user id and email) in the event;
        // the same item sent again by the same participant is stored once.
        server.register("scavengerhunt/add", (params, api) -> {
            JSONArray scans = api.rows("scavengerhunt_scans", "catalogid", params.get("catalogid"));
            for (int i = 0; i < scans.length(); i++) {
                JSONObject scan = scans.getJSONObject(i);
                if (scan.optString("eventid").equals(params.get("eventid")) && scan.optString("userid").equals(params.get("userid"))
                        && scan.optString("email").equals(params.get("email"))) {
                    return ApiServer.ok(scan);
                }
            }
            JSONObject scan = new JSONObject(params);
            api.rows("scavengerhunt_scans").put(scan);
            return ApiServer.ok(scan);
        });
    }
}
