/*
 * Keeps the Application object in a static field and one PubNub chat client per event id, created
 * only when first asked for. At start it makes the database and syncs localization. Opening an
 * event logs the id and loads that event's channels through PubNubChannels. getPubNub looks up the
 * current event id in AppSettings and hands it to getPubNubForEvent. Every client gets a listener
 * that logs status changes and passes each received message to a new PubNubChannels task. Until
 * onCreate has run, getInstance is null and no client can be made.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.Application;

import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.util.HashMap;

public class TCApplication extends Application {

    private static TCApplication instance;

    /** The chat client of each event. */
    private final HashMap<String, PubNub> pubnubs = new HashMap<>();

    public static TCApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs, and getPubNubForEvent checks for that
        // before making any client.
        instance = this;
        // Called only for what it does on creation; the returned database is not kept here.
        MelvovioDatabase.getInstance(this);
        LocalizationManager.sync();
    }

    /**
     * Runs when the user enters an event: the event's chat is refreshed.
     */
    public static void onEventOpened(Activity activity, String eventId) {
        AppConfig.Dev.log("TCApplication", "Event opened: " + eventId);
        PubNubChannels.loadChannelsForEvent(activity, eventId);
    }

    /**
     * The chat client of the current event.
     */
    public static PubNub getPubNub() {
        // When AppSettings holds no event id, the empty check in getPubNubForEvent makes this
        // return null.
        return getPubNubForEvent(AppSettings.getInstance().getEventId());
    }

    /**
     * The chat client of the event, made on the first call; each message it receives is handed
     * to PubNubChannels. Null without an app or an event.
     */
    public static synchronized PubNub getPubNubForEvent(String eventId) {
        // With no application yet or an empty event id, no client is made and nothing is cached,
        // so a later call can still create one.
        if (instance == null || StringUtils.isEmpty(eventId)) {
            return null;
        }
        // A second call for "e1" finds the client stored by the put below and returns it, so each
        // event keeps a single client and a single listener; the class lock of this static
        // synchronized method lets only one thread make it.
        PubNub pubnub = instance.pubnubs.get(eventId);
        if (pubnub == null) {
            PNConfiguration configuration = new PNConfiguration();
            configuration.setSubscribeKey(AppConfig.pubnubSubscribeKey);
            configuration.setPublishKey(AppConfig.pubnubPublishKey);
            configuration.setOrigin(AppConfig.pubnubOrigin);
            configuration.setSecure(false);
            pubnub = new PubNub(configuration);
            // The listener is attached once, when the client is made, so each message on a client
            // is handled once.
            pubnub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {
                    AppConfig.Dev.log("PubNub", "Status: " + status.getCategory());
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    // A new PubNubChannels is made for each message and given the application as
                    // its context, which outlives any screen.
                    new PubNubChannels().scheduleChannelTask(instance, message);
                }

                // Presence, signal, user, space, membership and message-action events are received
                // but ignored.
                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                }

                @Override
                public void signal(PubNub pubnub, PNSignalResult signal) {
                }

                @Override
                public void user(PubNub pubnub, PNUserResult user) {
                }

                @Override
                public void space(PubNub pubnub, PNSpaceResult space) {
                }

                @Override
                public void membership(PubNub pubnub, PNMembershipResult membership) {
                }

                @Override
                public void messageAction(PubNub pubnub, PNMessageActionResult messageAction) {
                }
            });
            // Stored under the event id only once the listener is attached, so a cached client
            // always passes its messages on.
            instance.pubnubs.put(eventId, pubnub);
        }
        return pubnub;
    }
}
