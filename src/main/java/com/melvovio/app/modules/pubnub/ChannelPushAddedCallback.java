package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;

/**
 * Push registration of a new conversation's channel: logs how it went.
 */
class ChannelPushAddedCallback extends PNCallback<PNPushAddChannelResult> {

    @Override
    public void onResponse(PNPushAddChannelResult result, PNStatus status) {
        AppConfig.Dev.log("PubNub", "ChannelPushAddedCallback: " + (status.isError() ? "failed " + status.getErrorData() : "done"));
    }
}
