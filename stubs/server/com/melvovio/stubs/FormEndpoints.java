// Part of the API stand-in (see ApiServer): form submissions, kept per form in the table
// formsubmissions; lead forms are taken only for a lead code the store knows (table leads).
package com.melvovio.stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FormEndpoints {

    static void register(ApiServer server) {
        server.register("submitForm", FormEndpoints::store);
        server.register("leadform/submit", (params, api) -> api.rows("leads", "code", params.get("leadcode")).length() == 0
                ? ApiServer.error("404", "Unknown lead code " + params.get("leadcode"))
                : store(params, api));
    }

    /** Stores the sent fields of the form, with who sent them; answers the new row's id. */
    private static JSONObject store(Map<String, String> params, ApiServer api) throws JSONException {
        JSONObject row = new JSONObject(params).put("fields", new JSONArray(params.get("fields")));
        synchronized (api) {
            JSONArray rows = api.rows("formsubmissions");
            row.put("id", String.valueOf(rows.length() + 1));
            rows.put(row);
        }
        return ApiServer.ok(new JSONObject().put("id", row.getString("id")));
    }
}
