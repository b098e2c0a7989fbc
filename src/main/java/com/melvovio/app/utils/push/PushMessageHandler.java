package com.melvovio.app.utils.push;

import android.content.Context;

import com.google.gson.JsonElement;
import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

/**
 * Handles a chat message received live: stores it and updates its conversation's summary.
 */
public class PushMessageHandler {

    public static void handleMessage(Context context, PNMessageResult result) {
        handleMessage(context, result.getMessage());
    }

    /** Stores the message and updates its conversation's summary. */
    public static void handleMessage(Context context, JsonElement message) {
        PubNubChannels.insertMessage(context, message);
        // A message that is not an object, or lacks messageConversationId, is still stored but
        // updates no conversation summary.
        if (message.isJsonObject() && message.getAsJsonObject().has("messageConversationId")) {
            PubNubChannels.updateLastMessage(context, message.getAsJsonObject().get("messageConversationId").getAsString());
        }
    }
}
