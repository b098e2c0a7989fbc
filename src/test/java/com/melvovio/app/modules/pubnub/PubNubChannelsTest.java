/*
 * Robolectric tests that run PubNubChannels against two local stubs: a PubNubServer for the
 * messaging traffic and the Screens.Api server for conversation data. Setup empties the database
 * and points the app's PubNub origin at the stub. It also fixes event 1001 and user 501, counts
 * the "loading channels completed" broadcasts, and builds a second client (peer) that publishes,
 * reads history and audits push registrations on the same stub. Most tests launch TCActivity
 * through openEvent, then check database rows through the insert and column helpers, or check
 * subscriptions, push provisions, published payloads and started intents. Teardown destroys both
 * PubNub clients before stopping the stub.
 */
package com.melvovio.app.modules.pubnub;

import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.aventri.scc73mobileapp8199.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.PubNubServer;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.enums.PNPushType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PubNubChannelsTest {

    @Rule
    public final Screens.Api api = new Screens.Api();
    /**
     * Local PubNub stub; both the app and the peer client reach it only through the address that
     * origin() returns.
     */
    private PubNubServer service;
    /** Registrant 502's client. */
    private PubNub peer;
    /**
     * Set by openEvent and used as the Activity context for sending messages and opening
     * one-on-one chats.
     */
    private TCActivity activity;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counts up across the whole test and is never reset, so a later wait must add to what earlier
     * steps produced, as the failed-refresh test does by waiting for 4 after openEvent's 2.
     */
    private int completed;

    @Before
    public void start() throws Exception {
        // Clears stored rows before anything is inserted, because the database persists from one
        // test to the next.
        MelvovioDatabase.clearTableWhere(null, null);
        service = new PubNubServer(0);
        // Must be set before openEvent builds the app's PubNub client, otherwise the app would not
        // talk to this stub.
        AppConfig.pubnubOrigin = service.origin();
        AppConfig.eventId = "1001";
        // User 501 is why the app's own personal channel is "personal-501" and why sent messages
        // carry sender id 501.
        EventSettings.setUserId(app, "501");
        // Every completion broadcast from a refresh or a backfill bumps the counter that the waits
        // below poll.
        PubNubChannels.registerReceiver(app, "TC.PUBNUB.loading_channels_completed", new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { completed++; }
        });
        // The peer uses the same keys and stub origin as the app, so it can see the app's
        // channels, history and push registrations; setSecure(false) makes it connect without TLS.
        PNConfiguration configuration = new PNConfiguration();
        configuration.setSubscribeKey(AppConfig.pubnubSubscribeKey);
        configuration.setPublishKey(AppConfig.pubnubPublishKey);
        configuration.setOrigin(service.origin());
        configuration.setSecure(false);
        peer = new PubNub(configuration);
    }

    @After
    public void stop() {
        // The app's client is reached through TCApplication and must exist, which holds when
        // openEvent ran or a history task used it.
        peer.forceDestroy();
        TCApplication.getPubNub().forceDestroy();
        service.stop();
    }

    /** Opens the event: the splash refreshes its chat, then backfills the history. */
    private void openEvent() {
        activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        // A new test instance starts at zero, so two broadcasts mean that this launch finished
        // both stages.
        waitFor(() -> completed >= 2);
    }

    private void publish(String channel, String json) {
        // The body is parsed into a JSON element and published as an object, so the app reads
        // fields such as messageConversationId; the call is synchronous, and a failure turns into
        // an AssertionError through sync.
        sync(() -> peer.publish().channel(channel).message(JsonParser.parseString(json)).sync());
    }

    /**
     * Wraps checked exceptions from PubNub's blocking calls in AssertionError, so that they can be
     * called inside waitFor lambdas and any failure fails the test.
     */
    private static <T> T sync(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Inserts a row given as "table column=value ...". */
    private static void insert(String row) {
        // For "conversation id=8000 eventid=1001 pubnubchannelid=ch-gone" the text after the first
        // space splits into three pairs, each cut at '=', and the first word gives the table
        // "conversation"; a value therefore cannot contain a space or '='.
        ContentValues values = new ContentValues();
        for (String pair : row.substring(row.indexOf(' ') + 1).split(" ")) {
            values.put(pair.split("=")[0], pair.split("=")[1]);
        }
        MelvovioDatabase.insertRow(row.split(" ")[0], values);
    }

    /**
     * Runs the query and collects the named column from each row in order, returning
     * List.toString, for example "[9001, 9002]".
     */
    private static String column(String sql, String column) {
        List<String> values = new ArrayList<>();
        MelvovioDatabase.rawQueryList(sql).forEach(row -> values.add(row.get(column)));
        return values.toString();
    }

    @Test
    public void refreshImportsSubscribesAndRegistersPushForTheServersChannelsOnly() {
        // Conversation 8000 exists only locally; the refresh must drop it and must never subscribe
        // or register its channel.
        insert("conversation id=8000 eventid=1001 pubnubchannelid=ch-gone");
        openEvent();

        assertEquals("[9001, 9002]", column("SELECT id FROM conversation ORDER BY id", "id"));
        // Conversation 9002 from the server is the one-on-one chat with registrant 502.
        assertEquals("[502]", column("SELECT * FROM conversation WHERE id = '9002'", "one_on_one_registrant_id"));
        List<String> subscribed = TCApplication.getPubNub().getSubscribedChannels();
        assertTrue(subscribed.containsAll(List.of("ch-lounge", "ch-501-502", "personal-501")));
        assertTrue(!subscribed.contains("ch-gone"));
        // Push registration finishes after the completion broadcasts, so the peer re-audits this
        // device's GCM provisions until all three channels appear.
        waitFor(() -> sync(() -> peer.auditPushChannelProvisions().deviceId(DeviceUtil.getDeviceId(app)).pushType(PNPushType.GCM).sync())
                .getChannels().containsAll(List.of("ch-lounge", "ch-501-502", "personal-501")));
    }

    @Test
    public void backfillStoresEachChannelsHistoryAndItsSummary() {
        // Both messages are published before the app starts, so only the history backfill can
        // bring them in.
        publish("ch-lounge", "{\"messageConversationId\": \"9001\", \"messageSenderId\": \"502\", \"messageBody\": \"Welcome\", \"messageTimestamp\": \"1700000000\"}");
        publish("personal-501", "{\"messageConversationId\": \"9002\", \"messageSenderId\": \"502\", \"messageBody\": \"Psst\", \"messageTimestamp\": \"1700000001.5\"}");
        openEvent();

        assertEquals("[Welcome]", column("SELECT * FROM conversationmessage WHERE conversationid = '9001' AND read = '0'", "messagebody"));
        TCObject lounge = MelvovioDatabase.queryFirstByKey("conversation", "id", "9001");
        // The summary columns come from the lounge's newest message: its body, its timestamp as
        // sent, the display name of sender 502 from the stub data, and an unread count of 1.
        assertEquals("Welcome / 1700000000 / Alan Turing / 1", lounge.get("lastmessage") + " / " + lounge.get("lastmessagedate")
                + " / " + lounge.get("lastmessageauthor") + " / " + lounge.get("unreadcount"));
        assertEquals("[Psst]", column("SELECT * FROM conversationmessage WHERE conversationid = '9002'", "messagebody"));
        // The personal channel's newest timestamp is stored on the user's registrant row exactly
        // as published, with the ".5" fraction kept.
        assertEquals("[1700000001.5]", column("SELECT * FROM registrant WHERE id = '501'", "pubnubchannellastmessagedate"));
    }

    @Test
    public void aFailedRefreshKeepsTheLocalConversationsAndTheirSubscriptions() {
        openEvent();
        // From here on the conversation list call fails with a 503 error, yet the reload must
        // still send its completion broadcasts for the wait below to end.
        api.server.register("conversation/get", (params, server) -> ApiServer.error("503", "Unavailable"));
        PubNubChannels.loadChannels(app);
        waitFor(() -> completed >= 4);

        assertEquals("[9001, 9002]", column("SELECT id FROM conversation ORDER BY id", "id"));
        assertTrue(TCApplication.getPubNub().getSubscribedChannels().containsAll(List.of("ch-lounge", "ch-501-502")));
    }

    @Test
    public void personalChannelHistoryUpdatesTheSummaryOfEachMessagesConversation() {
        insert("conversation id=9002 eventid=1001 pubnubchannelid=ch-501-502");
        publish("personal-501", "{\"messageConversationId\": \"9002\", \"messageSenderId\": \"502\", \"messageBody\": \"Psst\", \"messageTimestamp\": \"1700000001.5\"}");
        // Runs the history task directly, without opening the event, so the only completions
        // awaited are its own; the summary it updates belongs to the conversation named inside the
        // message (9002), not to the channel.
        new PubNubChannels.GetChannelsHistoryTask(app).fetchHistory(null, "personal-501", 0, true);
        waitFor(() -> completed >= 1);

        assertEquals("Psst", MelvovioDatabase.queryFirstByKey("conversation", "id", "9002").get("lastmessage"));
    }

    @Test
    public void receivedMessageIsStoredUnreadInItsConversation() {
        openEvent();
        // The message carries a pn_apns block the same way real pushes do; delivery is
        // asynchronous, so the test waits for the unread count.
        publish("ch-501-502", "{\"messageConversationId\": \"9002\", \"messageSenderId\": \"502\", \"messageBody\": \"Lunch?\", \"messageTimestamp\": \"1700000100\","
                + " \"pn_apns\": {\"aps\": {\"alert\": {}, \"payload\": {\"eventid\": \"1001\", \"conversationid\": \"9002\"}}}}");

        waitFor(() -> "1".equals(MelvovioDatabase.queryFirstByKey("conversation", "id", "9002").get("unreadcount")));
        assertEquals("[Lunch?]", column("SELECT * FROM conversationmessage WHERE conversationid = '9002' AND read = '0'", "messagebody"));
        assertEquals("Lunch?", MelvovioDatabase.queryFirstByKey("conversation", "id", "9002").get("lastmessage"));
    }

    @Test
    public void aNewRefreshCancelsTheOneBeforeIt() {
        openEvent();
        int[] failed = {0};
        PubNubChannels.registerReceiver(app, "TC.PUBNUB.loading_channels_error", new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { failed[0]++; }
        });
        // With the API server down, both loads fail; a single error broadcast shows that the first
        // load was cancelled and did not report.
        api.server.stop();
        PubNubChannels.loadChannels(app);
        PubNubChannels.loadChannels(app);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this no-op task is
        // done, every task the two loads queued on it before it has finished.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        waitFor(after::isDone);
        // Runs the main-thread work posted by those tasks, such as broadcast delivery, before the
        // error count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, failed[0]);
    }

    @Test
    public void sentMessagesGoOutOnTheConversationsChannelWithTheirPushes() {
        openEvent();
        // Conversation 9001 is the one on the "ch-lounge" channel, so all three messages should
        // appear in that channel's history.
        PubNubChannels.sendTextMessage(activity, "9001", "Hello");
        PubNubChannels.sendMessageWithImage(activity, "9001", "http://127.0.0.1/photo.png", null);
        PubNubChannels.sendMessageWithPayload(activity, "9001", "path:launcherId:31/detailId:1");

        List<JsonObject> sent = new ArrayList<>();
        waitFor(() -> {
            // The list is cleared on every poll, so re-reading the history never counts a message
            // twice.
            sent.clear();
            sync(() -> peer.history().channel("ch-lounge").sync()).getMessages().forEach(item -> sent.add(item.getEntry().getAsJsonObject()));
            return sent.size() == 3;
        });
        JsonObject text = sent.stream().filter(m -> m.has("messageBody")).findFirst().get();
        JsonObject image = sent.stream().filter(m -> m.has("messageImageUrl")).findFirst().get();
        JsonObject linked = sent.stream().filter(m -> m.has("messagePayload")).findFirst().get();
        assertEquals("501", text.get("messageSenderId").getAsString());
        JsonObject alert = text.getAsJsonObject("pn_apns").getAsJsonObject("aps").getAsJsonObject("alert");
        // The alert title joins the sender's name and the conversation title with " @ ", its body
        // is the text, and it carries the event id.
        assertEquals("Ada Lovelace @ Summit lounge / Hello / 1001", alert.get("title").getAsString() + " / " + alert.get("body").getAsString()
                + " / " + alert.get("eventid").getAsString());
        // An image message's push body is this fixed string rather than the image URL.
        assertEquals("\uD83D\uDCF7", image.getAsJsonObject("pn_gcm").getAsJsonObject("data").getAsJsonObject("alert").get("body").getAsString());
        assertEquals("http://127.0.0.1/photo.png", image.get("messageImageUrl").getAsString());
        assertEquals("path:launcherId:31/detailId:1", linked.getAsJsonObject("pn_gcm").getAsJsonObject("data").get("payload").getAsString());
        // Messages the user sent are stored locally as already read, which gives three read rows
        // in 9001.
        waitFor(() -> MelvovioDatabase.countRows("conversationmessage", "read = '1' AND conversationid", "9001") == 3);
    }

    @Test
    public void oneOnOneChatOpensTheExistingConversationOrCreatesOne() {
        openEvent();
        // Registrant 502 already has conversation 9002, so the chat opens at once with the
        // partner's name as the title.
        PubNubChannels.openOneOnOneChat(activity, "502", null, null);
        Intent existing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigation.CONVERSATION + " 9002 Alan Turing", existing.getStringExtra("clazz") + " "
                + existing.getStringExtra("id") + " " + existing.getStringExtra("title"));

        // Registrant 503 has no conversation, so one is created through the server first; the
        // intent therefore arrives later, and the new conversation (9004 from the stub) must be
        // stored and its channel subscribed.
        PubNubChannels.openOneOnOneChat(activity, "503", null, null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent created = shadowOf(activity).getNextStartedActivity();
        assertEquals(Navigation.CONVERSATION + " 9004", created.getStringExtra("clazz") + " " + created.getStringExtra("id"));
        assertEquals("[503]", column("SELECT * FROM conversation WHERE id = '9004'", "one_on_one_registrant_id"));
        String channel = MelvovioDatabase.queryFirstByKey("conversation", "id", "9004").get("pubnubchannelid");
        assertTrue(TCApplication.getPubNub().getSubscribedChannels().contains(channel));
    }

    @Test
    public void linkedItemsDescribeEachModulesItemAndAPushIntentOpensItsConversation() {
        openEvent();
        // Each launcher row binds a launcher id to a moduletypeid; the payloads below refer to the
        // launcher id and to the detail row's id.
        String[] rows = {"exhibitors id=1 name=Stand booth=B12", "sessions id=1 name=Keynote date=2026-12-01 starttime=09:00 endtime=10:00",
                "speakers id=1 firstname=Edsger name=Dijkstra company=TU", "sponsors id=1 name=Acme", "places id=1 title=Hall",
                "launchers id=31 moduletypeid=3", "launchers id=32 moduletypeid=1", "launchers id=33 moduletypeid=4",
                "launchers id=34 moduletypeid=5", "launchers id=35 moduletypeid=6", "launchers id=36 moduletypeid=54", "launchers id=37 moduletypeid=102"};
        for (String row : rows) {
            insert(row);
        }
        // Expected "title subtitle icon" for each launcher; a missing field prints as "null"
        // through string concatenation, and launcher 35's detail 502 is the stub registrant rather
        // than an inserted row. Launcher 37 (moduletypeid 102) and launcher 99, which is absent,
        // both fall back to the access-denied icon with the passed "Shared" as subtitle, and only
        // launcher 99 gets the no-access title.
        String[][] expected = {
                {"31/detailId:1", "Stand B12 " + R.drawable.icon_share_exhibitor}, {"32/detailId:1", "Keynote 01/12/2026 09:00 - 10:00 " + R.drawable.icon_share_session},
                {"33/detailId:1", "Edsger Dijkstra TU " + R.drawable.icon_share_speaker}, {"34/detailId:1", "Acme null " + R.drawable.icon_share_sponsor},
                {"35/detailId:502", "Alan Turing Bletchley Park " + R.drawable.icon_share_contact}, {"36/detailId:1", "Hall null " + R.drawable.icon_share_places},
                {"37/detailId:1", "null Shared " + R.drawable.icon_acces_denied}, {"99/detailId:1", "You have no access to this item Shared " + R.drawable.icon_acces_denied}};
        for (String[] link : expected) {
            PubNubChannels.LinkedMessageObject item = new PubNubChannels.LinkedMessageObject(app, "Shared", "path:launcherId:" + link[0]);
            assertEquals(link[1], item.title + " " + item.subtitle + " " + item.iconRes);
        }
        // Launcher 31 exists but there is no exhibitor with id 2, so the item is marked empty.
        assertTrue(new PubNubChannels.LinkedMessageObject(app, "Shared", "path:launcherId:31/detailId:2").isEmpty);

        new PubNubChannels().handleIntent(app, "1001", new Intent().putExtra("conversationid", "9002").putExtra("title", "Alan Turing"));
        // handleIntent got the application context, so the conversation screen is started from the
        // application rather than from an activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Navigation.CONVERSATION + " 9002", opened.getStringExtra("clazz") + " " + opened.getStringExtra("id"));
    }
}
