package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;

/**
 * Push registration of the event's channels: logs how it went.
 */
class PushAddedCallback extends PNCallback<PNPushAddChannelResult> {

    @Override
    public void onResponse(PNPushAddChannelResult result, PNStatus status) {
        AppConfig.Dev.log("PubNub", "PushAddedCallback: " + (status.isError() ? "failed " + status.getErrorData() : "done"));
    }
}
