// Part of the API stand-in (see ApiServer): networking between registrants (contact requests,
// contacts, discovery, discoverability, their interests and moods), the registrant download,
// Loopd badges with their contact exchanges, and notes. The calling user is the request's userid.
package com.melvovio.stubs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NetworkingEndpoints {

    static void register(ApiServer server) {
        server.register("registrant/get", (params, api) -> api.rows("events", "id", params.get("eventid")).length() == 0
                ? ApiServer.error("404", "Unknown event")
                : ApiServer.ok(new JSONObject().put("registrants", api.rows("registrants", "eventid", params.get("eventid")))));
        // The user's contacts: the connected requests the user is part of.
        server.register("networking/1.0/contact/get", (params, api) -> {
            JSONArray contacts = contacts(api, params, "connected", "from", "to");
            JSONArray more = contacts(api, params, "connected", "to", "from");
            for (int i = 0; i < more.length(); i++) {
                contacts.put(more.get(i));
            }
            return profiles(api, new JSONObject().put("contacts", contacts), contacts, "1".equals(params.get("showinterests")));
        });
        // The event's discoverable registrants; with badgeids[i], only those wearing one of the badges.
        server.register("networking/1.0/contact/discover", (params, api) -> {
            Set<String> wearers = new HashSet<>();
            for (int i = 0; params.containsKey("badgeids[" + i + "]"); i++) {
                JSONObject badge = find(api.rows("badges"), "badgeId", params.get("badgeids[" + i + "]"));
                wearers.add(badge == null ? null : badge.getString("registrantid"));
            }
            JSONArray registrants = new JSONArray(), all = api.rows("registrants", "eventid", params.get("eventid"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject registrant = all.getJSONObject(i);
                if ("1".equals(registrant.optString("isdiscoverable")) && (wearers.isEmpty() || wearers.contains(registrant.getString("id")))) {
                    registrants.put(registrant);
                }
            }
            return profiles(api, new JSONObject().put("registrants", registrants), registrants, "1".equals(params.get("showinterests")));
        });
        server.register("networking/1.0/contactrequest/send", (params, api) -> {
            if (find(api.rows("registrants"), "eventid", params.get("eventid"), "id", params.get("registrantid")) == null) {
                return ApiServer.error("404", "Unknown registrant");
            }
            JSONObject request = new JSONObject().put("id", UUID.randomUUID().toString()).put("eventid", params.get("eventid"))
                    .put("from", params.get("userid")).put("to", params.get("registrantid")).put("status", "pending")
                    .put("date", now()).put("lat", params.get("lat")).put("lng", params.get("lng")).put("timezone", params.get("timezone"));
            api.rows("contactrequests").put(request);
            return ApiServer.ok(new JSONObject().put("id", request.get("id")).put("registrantid", request.get("to")));
        });
        server.register("networking/1.0/contactrequest/accept", (params, api) -> answer(api, params, "connected"));
        server.register("networking/1.0/contactrequest/deny", (params, api) -> answer(api, params, "denied"));
        server.register("networking/1.0/contactrequest/cancel", (params, api) -> remove(api.rows("contactrequests"),
                find(api.rows("contactrequests"), "eventid", params.get("eventid"), "status", "pending", "from", params.get("userid"), "to", params.get("registrantid"))));
        server.register("networking/1.0/contact/delete", (params, api) -> {
            JSONObject sent = find(api.rows("contactrequests"), "eventid", params.get("eventid"), "status", "connected", "from", params.get("userid"), "to", params.get("registrantid"));
            return remove(api.rows("contactrequests"), sent != null ? sent
                    : find(api.rows("contactrequests"), "eventid", params.get("eventid"), "status", "connected", "from", params.get("registrantid"), "to", params.get("userid")));
        });
        // The pending requests made to the user, and those the user sent.
        server.register("networking/1.0/contactrequest/get", (params, api) -> {
            JSONArray received = contacts(api, params, "pending", "to", "from"), sent = contacts(api, params, "pending", "from", "to");
            JSONObject data = new JSONObject().put("requests", received).put("sent", sent);
            profiles(api, data, sent, true);
            return profiles(api, data, received, true);
        });
        server.register("networking/1.0/registrant/updatediscoverable", (params, api) -> {
            JSONObject registrant = find(api.rows("registrants"), "eventid", params.get("eventid"), "id", params.get("userid"));
            if (registrant == null) {
                return ApiServer.error("404", "Unknown registrant");
            }
            registrant.put("isdiscoverable", params.get("discoverable"));
            return ApiServer.ok("OK");
        });
        // The event's badges of the user with this external id.
        server.register("loopd/badges/search/", (params, api) -> {
            JSONArray found = new JSONArray(), badges = api.rows("badges", "externalid", params.get("pathid"));
            for (int i = 0; i < badges.length(); i++) {
                if (badges.getJSONObject(i).getString("eventid").equals(params.get("eventid"))) {
                    found.put(new JSONObject().put("badgeId", badges.getJSONObject(i).getString("badgeId")));
                }
            }
            return new JSONObject().put("results", new JSONObject().put("data", found));
        });
        // Stores the badges that the user's badge exchanged contacts with; total is how many were sent.
        server.register("loopd/relationships/upload", (params, api) -> {
            int total = 0;
            for (; params.containsKey("badgeIds[" + total + "]"); total++) {
                api.rows("relationships").put(new JSONObject().put("eventid", params.get("eventid"))
                        .put("badgeId", params.get("badgeId")).put("otherBadgeId", params.get("badgeIds[" + total + "]")));
            }
            return new JSONObject().put("results", new JSONObject().put("total", total));
        });
        server.register("addNote", (params, api) -> {
            remove(api.rows("notes"), find(api.rows("notes"), "guid", params.get("guid")));
            api.rows("notes").put(new JSONObject(params));
            return ApiServer.ok(new JSONObject().put("guid", params.get("guid")));
        });
        server.register("removeNote", (params, api) -> remove(api.rows("notes"), find(api.rows("notes"), "guid", params.get("guid"))).has("data")
                ? ApiServer.ok("success") : ApiServer.error("404", "Unknown note"));
    }

    /**
     * The event's requests with the status where the user is in column user, as the user's contact
     * rows: id is the registrant in column other.
     */
    private static JSONArray contacts(ApiServer api, Map<String, String> params, String status, String user, String other) throws JSONException {
        JSONArray contacts = new JSONArray(), requests = api.rows("contactrequests", "eventid", params.get("eventid"));
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            if (status.equals(request.getString("status")) && params.get("userid").equals(request.getString(user))) {
                contacts.put(new JSONObject().put("id", request.getString(other)).put("registrantid", params.get("userid"))
                        .put("requestid", request.getString("id")).put("dateconnected", request.getString("date")));
            }
        }
        return contacts;
    }

    /** Adds the moods, and the interests when asked, of the rows' registrants to the data. */
    private static JSONObject profiles(ApiServer api, JSONObject data, JSONArray rows, boolean interests) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            String id = rows.getJSONObject(i).getString("id");
            for (String table : interests ? new String[]{"interests", "moods"} : new String[]{"moods"}) {
                JSONArray found = api.rows("registrant" + table, "registrantid", id);
                for (int f = 0; f < found.length(); f++) {
                    data.append(table, found.get(f));
                }
            }
        }
        return ApiServer.ok(data);
    }

    /** Answers a pending request made to the user. */
    private static JSONObject answer(ApiServer api, Map<String, String> params, String status) throws JSONException {
        JSONObject request = find(api.rows("contactrequests"), "eventid", params.get("eventid"), "id", params.get("requestid"),
                "to", params.get("userid"), "status", "pending");
        if (request == null) {
            return ApiServer.error("404", "Unknown request");
        }
        request.put("status", status).put("date", now());
        return ApiServer.ok("OK");
    }

    /** The first row whose columns hold the values (given as column, value, column, value, ...). */
    private static JSONObject find(JSONArray rows, String... columnValues) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            boolean match = true;
            for (int c = 0; c < columnValues.length; c += 2) {
                match &= columnValues[c + 1] != null && columnValues[c + 1].equals(rows.getJSONObject(i).optString(columnValues[c], null));
            }
            if (match) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** Removes the row from the rows: "OK", or 404 when it is not there. */
    private static JSONObject remove(JSONArray rows, JSONObject row) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.get(i) == row) {
                rows.remove(i);
                return ApiServer.ok("OK");
            }
        }
        return ApiServer.error("404", "Not found");
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }
}
