// Part of the API stand-in (see ApiServer): the event's leaderboard.
package com.melvovio.stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LeaderboardEndpoints {

    static void register(ApiServer server) {
        // The event's registrants ranked by points (Position from 1): the top three, then up to
        // limit ranks after the offset. Offset -1 asks for the ranks around the sent registrant.
        // An offset past the last rank has no page.
        server.register("getLeaderboard", (params, api) -> {
            JSONArray rows = api.rows("leaderboard", "eventid", params.get("eventid"));
            List<JSONObject> ranked = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                ranked.add(rows.getJSONObject(i));
            }
            ranked.sort((a, b) -> Integer.compare(b.optInt("points"), a.optInt("points")));
            int offset = Integer.parseInt(params.get("offset")), limit = Integer.parseInt(params.get("limit"));
            if (offset < 0) {
                offset = 0;
                for (int i = 0; i < ranked.size(); i++) {
                    if (ranked.get(i).optString("registrantid").equals(params.get("registrantid"))) {
                        offset = Math.max(0, i - limit / 2);
                    }
                }
            }
            JSONArray page = new JSONArray();
            if (offset < Math.max(ranked.size(), 3)) {
                String images = api.url().replace("/api/", "/images/");
                for (int i = 0; i < ranked.size(); i++) {
                    if (i < 3 || (i >= offset && i < Math.max(offset, 3) + limit)) {
                        JSONObject row = ranked.get(i);
                        page.put(new JSONObject().put("Position", String.valueOf(i + 1)).put("Points", row.getString("points"))
                                .put("FirstName", row.getString("firstname")).put("Name", row.getString("name"))
                                .put("ImageUrl", row.has("image") ? images + row.getString("image") : "")
                                .put("RegistrantId", row.getString("registrantid")));
                    }
                }
            }
            return ApiServer.ok(page);
        });
    }
}
