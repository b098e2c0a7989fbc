package com.melvovio.app.modules.pubnub;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

/**
 * Stores one channel's fetched history, oldest first, and updates the conversation's summary or,
 * for the personal channel, its last message time and the summary of each message's conversation.
 * When every channel of the backfill is done, failed ones too, the completed broadcast goes out.
 */
class HistoryCallback extends PNCallback<PNHistoryResult> {

    private final PubNubChannels.getChannelsHistoryTask task;
    private final boolean isPersonalChannel;
    private final String conversationId;
    private final String conversationChannelId;

    HistoryCallback(PubNubChannels.getChannelsHistoryTask task, boolean isPersonalChannel, String conversationId, String conversationChannelId) {
        this.task = task;
        this.isPersonalChannel = isPersonalChannel;
        this.conversationId = conversationId;
        this.conversationChannelId = conversationChannelId;
    }

    @Override
    public void onResponse(PNHistoryResult result, PNStatus status) {
        if (status.isError()) {
            AppConfig.Dev.log("PubNub", "History of " + conversationChannelId + " failed: " + status.getErrorData());
        } else {
            for (PNHistoryItemResult item : result.getMessages()) {
                PubNubChannels.insertMessage(task.context, item.getEntry());
                if (isPersonalChannel) {
                    task.storeLastMessageTime(item.getEntry());
                    if (item.getEntry().isJsonObject() && item.getEntry().getAsJsonObject().has("messageConversationId")) {
                        PubNubChannels.updateLastMessage(task.context, item.getEntry().getAsJsonObject().get("messageConversationId").getAsString());
                    }
                }
            }
        }
        if (!isPersonalChannel) {
            PubNubChannels.updateLastMessage(task.context, conversationId);
        }
        synchronized (PubNubChannels.class) {
            PubNubChannels.historyDoneCount++;
            if (PubNubChannels.historyDoneCount >= PubNubChannels.historyTotalCount) {
                PubNubChannels.sendBroadcast(task.context, "TC.PUBNUB.loading_channels_completed");
            }
        }
    }
}
