package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

/**
 * Push removal of the old channel of the messaging-settings conversation: logs how it went.
 */
class OldChannelPushRemovedCallback extends PNCallback<PNPushRemoveChannelResult> {

    @Override
    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
        AppConfig.Dev.log("PubNub", "OldChannelPushRemovedCallback: " + (status.isError() ? "failed " + status.getErrorData() : "done"));
    }
}
