package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

/**
 * Hears whether a sent message went out. The message comes back through the subscription, which
 * stores it; a failure is logged with the message, its conversation and its sender.
 */
class PublishMessageCallback extends PNCallback<PNPublishResult> {

    private final String message;
    private final String conversationId;
    private final String senderId;

    PublishMessageCallback(String message, String conversationId, String senderId) {
        this.message = message;
        this.conversationId = conversationId;
        this.senderId = senderId;
    }

    @Override
    public void onResponse(PNPublishResult result, PNStatus status) {
        // The timetoken is read only when the publish succeeded. It is PubNub's publish time,
        // counted in 100-nanosecond units since the Unix epoch.
        AppConfig.Dev.log("PubNub", (status.isError() ? "Sending failed: " : "Sent at " + result.getTimetoken() + ": ")
                + message + " in conversation " + conversationId + " by " + senderId);
    }
}
