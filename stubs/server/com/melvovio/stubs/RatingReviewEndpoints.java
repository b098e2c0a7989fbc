// Part of the API stand-in (see ApiServer): ratings and reviews, one per user and item.
package com.melvovio.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

class RatingReviewEndpoints {

    static void register(ApiServer server) {
        // Stores the sent rating, review and anonymous flag of the item for the user (the signed-in
        // user, else the device); a second one of the same user and item is refused.
        server.register("ratingreview/submit", (params, api) -> {
            String user = params.getOrDefault("userid", "").isEmpty() ? "device:" + params.get("deviceid") : params.get("userid");
            JSONArray ratings = api.rows("ratings", "user", user);
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject rating = ratings.getJSONObject(i);
                if (rating.getString("type").equals(params.get("type")) && rating.getString("itemid").equals(params.get("itemid"))) {
                    return ApiServer.error("409", "ERROR_ALREADY_RATED");
                }
            }
            JSONObject rating = new JSONObject(params).put("user", user);
            api.rows("ratings").put(rating);
            return ApiServer.ok(rating);
        });
    }
}
