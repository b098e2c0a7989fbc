package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

/**
 * A PubNub call whose answer is only logged, under the callback's name: how it went.
 */
class LoggingCallback<T> extends PNCallback<T> {

    @Override
    public void onResponse(T result, PNStatus status) {
        // getClass() returns the subclass, so each empty subclass below names its own call in the
        // log, e.g. "PushAddedCallback: done".
        AppConfig.Dev.log("PubNub", getClass().getSimpleName() + ": " + (status.isError() ? "failed " + status.getErrorData() : "done"));
    }
}

/** Push registration of a new conversation's channel. */
class ChannelPushAddedCallback extends LoggingCallback<PNPushAddChannelResult> {}

/** Push registration of the event's channels. */
class PushAddedCallback extends LoggingCallback<PNPushAddChannelResult> {}

/** Push removal of the event's channels when its pushes are off. */
class PushRemovedCallback extends LoggingCallback<PNPushRemoveChannelResult> {}

/** Push removal of the old channel of the messaging-settings conversation. */
class OldChannelPushRemovedCallback extends LoggingCallback<PNPushRemoveChannelResult> {}

/** Push removal of the channels the server no longer lists. */
class StaleChannelsPushRemovedCallback extends LoggingCallback<PNPushRemoveChannelResult> {}
