package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.push.PushMessageHandler;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

/**
 * Stores one channel's fetched history, oldest first, and updates the conversation's summary or,
 * for the personal channel, each message's conversation (as a live message does) and its last
 * message time. When every channel of the backfill is done, failed ones too, the completed
 * broadcast goes out.
 */
class HistoryCallback extends PNCallback<PNHistoryResult> {

    private final PubNubChannels.GetChannelsHistoryTask task;
    private final boolean isPersonalChannel;
    private final String conversationId;
    private final String conversationChannelId;

    HistoryCallback(PubNubChannels.GetChannelsHistoryTask task, boolean isPersonalChannel, String conversationId, String conversationChannelId) {
        this.task = task;
        this.isPersonalChannel = isPersonalChannel;
        this.conversationId = conversationId;
        this.conversationChannelId = conversationChannelId;
    }

    @Override
    public void onResponse(PNHistoryResult result, PNStatus status) {
        // A failed channel still counts towards the total below; otherwise the completed broadcast
        // would never go out.
        if (status.isError()) {
            AppConfig.Dev.log("PubNub", "History of " + conversationChannelId + " failed: " + status.getErrorData());
        } else {
            for (PNHistoryItemResult item : result.getMessages()) {
                if (isPersonalChannel) {
                    // Personal-channel history goes through the same handler as a live push, so
                    // each message lands in its own conversation.
                    PushMessageHandler.handleMessage(task.context, item.getEntry());
                    task.storeLastMessageTime(item.getEntry());
                } else {
                    PubNubChannels.insertMessage(task.context, item.getEntry());
                }
            }
        }
        if (!isPersonalChannel) {
            // This runs after a failure too, so the summary matches whatever is stored.
            PubNubChannels.updateLastMessage(task.context, conversationId);
        }
        // The PubNubChannels class lock keeps callbacks running at the same time from losing an
        // increment.
        synchronized (PubNubChannels.class) {
            PubNubChannels.historyDoneCount++;
            // For example, with 3 channels the broadcast goes out from the third callback to
            // finish, whichever channel that is.
            if (PubNubChannels.historyDoneCount >= PubNubChannels.historyTotalCount) {
                PubNubChannels.sendBroadcast(task.context, "TC.PUBNUB.loading_channels_completed");
            }
        }
    }
}
