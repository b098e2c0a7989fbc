// Part of the API stand-in (see ApiServer): the chat conversations of an event and their
// participants (tables conversations and conversationparticipants of the store).
package com.melvovio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConversationEndpoints {

    static void register(ApiServer server) {
        // The event's conversations the registrant has joined, each with its participants.
        server.register("conversation/get", (params, api) -> {
            if (params.get("eventid") == null || params.get("eventid").isEmpty()) {
                return ApiServer.error("400", "No event");
            }
            JSONArray conversations = api.rows("conversations", "eventid", params.get("eventid")), found = new JSONArray();
            for (int i = 0; i < conversations.length(); i++) {
                JSONObject conversation = withParticipants(api, conversations.getJSONObject(i));
                JSONArray participants = conversation.getJSONArray("participants");
                for (int p = 0; p < participants.length(); p++) {
                    if (participants.getJSONObject(p).getString("registrantid").equals(params.get("registrantid"))) {
                        found.put(conversation);
                        break;
                    }
                }
            }
            return ApiServer.ok(found);
        });
        // A new conversation of the event on the sent channel, joined by the sender (the registrant
        // of the event whose id is the user's, userid) and the listed registrants.
        server.register("conversation/add", (params, api) -> {
            String eventId = params.get("eventid"), channel = params.get("pubnubchannelid"), sender = null;
            JSONArray users = api.rows("registrant", "id", params.get("userid"));
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("eventid").equals(eventId)) {
                    sender = params.get("userid");
                }
            }
            if (eventId == null || channel == null || sender == null || params.get("registrants") == null) {
                return ApiServer.error("400", "A conversation needs an event, a channel, the user's registrant and registrants");
            }
            JSONArray registrants = new JSONArray(params.get("registrants")).put(sender);
            JSONObject conversation;
            synchronized (api) {
                JSONArray all = api.rows("conversations");
                int id = 1;
                for (int i = 0; i < all.length(); i++) {
                    id = Math.max(id, all.getJSONObject(i).getInt("id") + 1);
                }
                conversation = new JSONObject().put("id", String.valueOf(id)).put("eventid", eventId)
                        .put("pubnubchannelid", channel).put("name", "").put("fromorganizer", "0");
                all.put(conversation);
                for (int i = 0; i < registrants.length(); i++) {
                    api.rows("conversationparticipants").put(new JSONObject().put("conversationid", String.valueOf(id))
                            .put("registrantid", registrants.getString(i)).put("status", "joined"));
                }
            }
            return ApiServer.ok(withParticipants(api, conversation));
        });
    }

    private static JSONObject withParticipants(ApiServer api, JSONObject conversation) throws JSONException {
        return new JSONObject(conversation.toString())
                .put("participants", api.rows("conversationparticipants", "conversationid", conversation.getString("id")));
    }
}
