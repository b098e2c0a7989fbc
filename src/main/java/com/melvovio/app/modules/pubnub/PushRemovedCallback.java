package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

/**
 * Push removal of the event's channels when its pushes are off: logs how it went.
 */
class PushRemovedCallback extends PNCallback<PNPushRemoveChannelResult> {

    @Override
    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
        AppConfig.Dev.log("PubNub", "PushRemovedCallback: " + (status.isError() ? "failed " + status.getErrorData() : "done"));
    }
}
