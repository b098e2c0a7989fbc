/*
 * Keeps the local conversation tables in step with an event's PubNub chat channels, and sends,
 * receives and stores chat messages. Refreshes go through refreshSubscriptions. It calls the
 * conversation/get endpoint and imports the returned conversations, then drops local ones the
 * server no longer lists. Finally it subscribes to, and sets push on, the remaining channels plus
 * the registrant's personal channel. It is reached from GetChannelsTask, from the background task
 * started by scheduleChannelTask, and from handleIntent. After a successful GetChannelsTask,
 * GetChannelsHistoryTask fetches each channel's history from the conversation's last message date.
 * insertMessage writes incoming messages, matched on timestamp, sender and conversation, and
 * updateLastMessage recomputes a conversation's preview and unread count. Static state shared
 * across calls includes the running refresh task, the open conversation id that marks messages
 * read, and the history flag and counters.
 */
package com.melvovio.app.modules.pubnub;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.scc73mobileapp8199.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.DataImporter;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.DateUtil;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.registrant.RegistrantHelper;
import com.melvovio.app.utils.push.PushMessageHandler;
import com.melvovio.app.listener.RegistrantSearchListener;
import com.melvovio.app.listeners.ChatCreationListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubNubChannels implements BackgroundTaskUtil.IBackgroundTask {

    /** The channel refresh started last, cancelled when the next one starts. */
    private static GetChannelsTask channelsTask;

    /**
     * This starts a channel refresh for the current event. The refresh started before is
     * cancelled first so that only the newest one runs; the incoming-message tasks, which also run
     * as "Get_Channel_Task", are left alone. The application context is used so the task does not
     * hold an Activity.
     */
    public static void loadChannels(Context context) {
        if (context == null || TCApplication.getPubNub() == null || context.getApplicationContext() == null) {
            return;
        }

        if (channelsTask != null) {
            channelsTask.cancel(true);
        }

        channelsTask = new GetChannelsTask(context.getApplicationContext(), null);
        channelsTask.execute();

    }

    /**
     * Sends a message that carries only a linked-item payload, with no text body and no image.
     */
    public static void sendMessageWithPayload(final TCActivity activity, final String chatId, String payload) {
        postMessage(activity, null, null, payload, chatId);
    }

    /**
     * Same as loadChannels but refreshes the given event instead of the current one. Both methods
     * share channelsTask, so starting either cancels a refresh started by the other.
     */
    public static void loadChannelsForEvent(Context context, String eventId) {
        if (context == null || TCApplication.getPubNub() == null || context.getApplicationContext() == null) {
            return;
        }

        if (channelsTask != null) {
            channelsTask.cancel(true);
        }

        channelsTask = new GetChannelsTask(context.getApplicationContext(), null, eventId);
        channelsTask.execute();

    }

    // Update last message
    public static void updateLastMessage(Context context, String conversationId) {
        AppConfig.Dev.log("PubNub", "Updating last message for conversation : " + conversationId);
        // Picks the newest non-deleted message of the conversation. The "+0" makes SQLite order
        // the text timestamps as numbers, so "10.5" sorts above "9.9" rather than below it as
        // plain text would.
        TCObject le = MelvovioDatabase.queryFirst("conversationmessage", "isdeleted = '0' AND conversationid", conversationId, "timestamp +0 DESC");
        TCObject sender = null;
        // The sender's registrant row is only looked up when the message names a sender; it is
        // used below for the author name.
        if (le != null && le.has("senderid"))
            sender = MelvovioDatabase.queryFirstByKey("registrant", "id", le.get("senderid"));
        ContentValues cv = new ContentValues();
        // A message with a timestamp supplies the preview text and date; otherwise both preview
        // columns are cleared to empty strings.
        if (le.has("timestamp")) {
            String message = le.get("messagebody");
            // A message with no text but a linked payload uses the linked item's title as its
            // preview, for example the name of a shared session.
            if ((message == null || message.equals("")) && le.has("messagepayload"))
                message = new LinkedMessageObject(context, message, le.get("messagepayload")).title;
            // Image messages get the fixed image marker string in front of the preview, followed
            // by a space and the text, or the marker alone when there is no text.
            if (le.has("imageurl")) {

                if (message == null)
                    message = "\uD83D\uDCF7";
                else
                    message = "\uD83D\uDCF7" + " " + message;
            }
            cv.put("lastmessage", message);
            cv.put("lastmessagedate", (le.getOrDefault("timestamp", "")));
        } else {
            cv.put("lastmessage", "");
            cv.put("lastmessagedate", "");
        }

        if (sender != null && sender.has("firstname")) {
            // The author name is only written when counting the conversation with this id and
            // fromorganizer matching "0" finds a row; otherwise the column keeps its old value.
            if (MelvovioDatabase.countRows("conversation", "id == " + sqlLiteral(conversationId) + " AND fromorganizer", "0") > 0) {
                cv.put("lastmessageauthor", StringUtils.fullName(sender.get("firstname"), sender.get("name")));
            }
        }

        // Unread count covers non-deleted rows with read = '0' and is rewritten on every call, so
        // it drops back to 0 once the messages are marked read.
        int unreadCount = MelvovioDatabase.countRows("conversationmessage", "isdeleted = '0' AND read = '0' AND conversationid", conversationId);
        AppConfig.Dev.log("PubNub", "Unread msg count for " + conversationId + " is " + unreadCount);
        cv.put("unreadcount", unreadCount);

        MelvovioDatabase.updateRowsWhere("conversation", cv, "id = ?", new String[]{String.valueOf(conversationId)});
    }

    /**
     * Id of the conversation currently on screen. insertMessage marks incoming messages for this
     * conversation as read right away.
     */
    public static String openConversationId = null;

    public static boolean messageExists(String timestamp, String senderId, String conversationId) {
        // Checks for a stored row with the same timestamp, sender and conversation. "IS" is used
        // for the sender so that a null sender matches rows whose senderid is NULL, which "="
        // would not match.
        String sql = "SELECT * FROM conversationmessage WHERE timestamp = " + sqlLiteral(timestamp) + " AND senderid IS " + (senderId == null ? "NULL" : sqlLiteral(senderId)) + " AND conversationid = " + sqlLiteral(conversationId);
        List<TCObject> cursor = MelvovioDatabase.rawQueryList(sql);
        return cursor.size() > 0;
    }

    private static String sqlLiteral(String value) {
        // Escapes and single-quotes a value for use inside SQL text. String.valueOf turns a null
        // into the four-letter text null, so a null becomes a quoted literal rather than SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public Context getContext() {
        // The background task runs on the application context, so its work does not depend on
        // whichever screen started it.
        return TCApplication.getInstance().getApplicationContext();
    }

    /**
     * The action name is prefixed with the package name, matching sendBroadcast below. For package
     * "a.b" and broadcast "X" the receiver listens for "a.b.X".
     */
    public static void registerReceiver(Context context, String broadcast, BroadcastReceiver broadcastReceiver) {
        if (context != null) {
            FeatureFlags.registerReceiver(context, context.getPackageName() + "." + broadcast, broadcastReceiver);
        }
    }

    /**
     * Hands an incoming PubNub message to BackgroundTaskUtil under the "Get_Channel_Task" tag.
     * doInBackground then refreshes the channels of the message's event before handling it.
     */
    public void scheduleChannelTask(Context context, PNMessageResult result) {
        if (context == null || TCApplication.getPubNub() == null) return;
        BackgroundTaskUtil.startTask(this, "Get_Channel_Task", result);
    }

    /**
     * Turns a linked-message payload into display fields: title, subtitle, image, icon and share
     * text. It looks up the linked launcher and then the detail record in the module's table.
     */
    public static class LinkedMessageObject {
        public int iconRes;
        public String title;
        public String shareText;
        public String imageUrl;
        public String subtitle;
        public boolean isEmpty = false;
        public String moduleTypeId;

        public LinkedMessageObject(Context context, String defaultTitle, String payLoad) {
            // Strips the prefixes so that "path:launcherId:12/detailId:34" becomes "12/34", which
            // splits into launcher id "12" and detail id "34".
            payLoad = payLoad.replace("path:launcherId:", "");
            payLoad = payLoad.replace("detailId:", "");

            String[] linkData = payLoad.split("/");

            // Any other shape leaves every field at its default, with a null title.
            if (linkData.length != 2) {
                return;
            }

            String launcherId = linkData[0];
            String detailId = linkData[1];

            // A launcher without a module type falls back to "70", which leads to the
            // no-permission branch below.
            moduleTypeId = MelvovioDatabase.queryFirstByKey("launchers", "id", launcherId).getOrDefault("moduletypeid", "70");
            if (moduleTypeId == null) {
                return;
            }

            TCObject le = null;
            boolean success = true;

            // Exhibitors are matched against the module type map before it is reloaded. The other
            // modules are matched after loadModuleTypeIds has refilled the same map, since the
            // local variable and FeatureFlags.moduleTypeIds are one object.
            if (moduleTypeId.equals(FeatureFlags.moduleTypeIds.get(FeatureFlags.EXHIBITORS))) {
                le = MelvovioDatabase.queryFirstByKey(FeatureFlags.EXHIBITORS, "id", detailId);
                title = le.get("name");
                subtitle = le.get("booth");
                imageUrl = le.get("imageurl");
                iconRes = R.drawable.icon_share_exhibitor;
            } else {
                HashMap<String, String> moduleTypeIds = FeatureFlags.moduleTypeIds;
                FeatureFlags.loadModuleTypeIds(moduleTypeIds);
                if (moduleTypeId.equals(moduleTypeIds.get(FeatureFlags.SESSIONS))) {
                    le = MelvovioDatabase.queryFirstByKey(FeatureFlags.SESSIONS, "id", detailId);
                    title = le.get("name");
                    String day = le.get("date");
                    String date = DateUtil.formatDate(context, day, "dd/MM/yyyy");
                    subtitle = date + " " + le.get("starttime") + " - " + le.get("endtime");
                    imageUrl = le.get("imageurl");
                    iconRes = R.drawable.icon_share_session;
                } else if (moduleTypeId.equals(FeatureFlags.moduleTypeIds.get(FeatureFlags.SPEAKERS))) {
                    le = MelvovioDatabase.queryFirstByKey(FeatureFlags.SPEAKERS, "id", detailId);
                    title = StringUtils.fullName(le.get("firstname"), le.get("name"));
                    subtitle = le.get("company");
                    imageUrl = le.get("imageurl");
                    iconRes = R.drawable.icon_share_speaker;
                } else if (moduleTypeId.equals(FeatureFlags.moduleTypeIds.get(FeatureFlags.SPONSORS))) {
                    le = MelvovioDatabase.queryFirstByKey(FeatureFlags.SPONSORS, "id", detailId);
                    title = le.get("name");
                    imageUrl = le.get("imageurl");
                    iconRes = R.drawable.icon_share_sponsor;
                } else if (moduleTypeId.equals(FeatureFlags.moduleTypeIds.get(FeatureFlags.CONTACTS))) {
                    le = MelvovioDatabase.queryFirstByKey(FeatureFlags.CONTACTS, "id", detailId);
                    title = le.get("firstname") + " " + le.get("name");
                    subtitle = le.get("company");
                    imageUrl = le.get("imageurl");
                    iconRes = R.drawable.icon_share_contact;
                } else if (moduleTypeId.equals(FeatureFlags.moduleTypeIds.get(FeatureFlags.PLACES))) {
                    le = MelvovioDatabase.queryFirstByKey(FeatureFlags.PLACES, "id", detailId);
                    title = le.get("title");
                    imageUrl = le.get("imageurl");
                    iconRes = R.drawable.icon_share_places;

                } else if (moduleTypeId.equals("102")) {
                    iconRes = R.drawable.icon_acces_denied;
                    subtitle = defaultTitle;
                } else if (moduleTypeId.equals("70")) {
                    title = LocalizationManager.get("inbox_error_no_permission");
                    iconRes = R.drawable.icon_acces_denied;
                    subtitle = defaultTitle;
                    success = false;
                }
            }
            // Share text exists only for resolved items that have a non-empty title.
            if (success && !StringUtils.isEmpty(title)) {
                shareText = StringUtils.toShareText(title);
            }
            // A lookup that returned a record with no fields marks the link as empty, meaning the
            // detail item was not found locally.
            if (!moduleTypeId.equals("102") && le != null) {
                if (le.fields != null && le.fields.size() == 0) {
                    isEmpty = true;
                }
            }
        }

    }

    /**
     * Synchronized so that two deliveries of the same message cannot both pass the messageExists
     * check and insert duplicate rows.
     */
    public static synchronized void insertMessage(Context context, JsonElement message) {
        try {
            if (message.isJsonObject()) {
                JSONObject jsonObject = new JSONObject(message.toString());

                // A missing conversation id throws JSONException, which is caught below, so
                // nothing is stored for such a message.
                String chatId = jsonObject.getString("messageConversationId");
                AppConfig.Dev.log("PubNub", "Insert new msg " + jsonObject);
                String senderId = jsonObject.has("messageSenderId") ? jsonObject.getString("messageSenderId") : null;
                String body = jsonObject.has("messageBody") ? jsonObject.getString("messageBody") : null;
                String payload = jsonObject.has("messagePayload") ? jsonObject.getString("messagePayload") : null;
                // Missing deletion and notification flags default to "0".
                String isDeleted = jsonObject.has("messageIsDeleted") ? jsonObject.getString("messageIsDeleted") : "0";
                String isNotification = jsonObject.has("isNotification") ? jsonObject.getString("isNotification") : "0";
                ContentValues cv = new ContentValues();
                cv.put("messagebody", body);
                cv.put("messagepayload", payload);
                cv.put("senderid", senderId);
                cv.put("isdeleted", isDeleted);
                cv.put("isnotification", isNotification);
                if (jsonObject.has("messageImageUrl")) {
                    cv.put("imageurl", jsonObject.getString("messageImageUrl"));
                } else {
                    cv.put("imageurl", "");
                }
                // The message inherits the event id of its conversation row, so per-event queries
                // find it.
                TCObject le1 = MelvovioDatabase.queryFirstByKey("conversation", "id", chatId);
                if (le1.has("eventid")) {
                    cv.put("eventid", le1.get("eventid"));
                }
                TCObject currentRegistrant = RegistrantHelper.getCurrentRegistrant(context);
                double timestamp = jsonObject.getDouble("messageTimestamp");

                // Normalises the timestamp to the form used for matching. "1700000000.120" parses
                // to 1.70000000012E9, and String.valueOf, stripTrailingZeros and toPlainString
                // turn it back into "1700000000.12".
                String formattedTimestamp = new BigDecimal(String.valueOf(timestamp))
                        .stripTrailingZeros().toPlainString();
                cv.put("timestamp", formattedTimestamp);

                cv.put("conversationid", chatId);

                // The first copy of a message is inserted; later copies with the same timestamp,
                // sender and conversation update that row instead, for example when a message is
                // marked deleted.
                if ((!messageExists(formattedTimestamp, senderId, chatId))) {

                    // Messages sent by the current registrant, or arriving in the conversation
                    // open on screen, are stored as read so they do not raise the unread count.
                    if (currentRegistrant.getOrDefault("id", "").equals(senderId) || (openConversationId != null && openConversationId.equals(chatId))) {
                        cv.put("read", "1");

                    } else {
                        cv.put("read", "0");

                    }
                    MelvovioDatabase.insertRow("conversationmessage", cv);
                } else {
                    String[] whereArgs = {formattedTimestamp, senderId, String.valueOf(chatId)};
                    MelvovioDatabase.updateRowsWhere("conversationmessage", cv, "timestamp = ? AND senderid IS ? AND conversationid = ?", whereArgs);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This refreshes the subscriptions for the given event and forwards the push intent only if
     * the refresh succeeds.
     */
    public void handleIntent(Context context, String eventId, Intent intent) {
        // Each event has its own PubNub instance; without one, the intent is dropped.
        PubNub pubnub = TCApplication.getPubNubForEvent(eventId);
        if (pubnub == null) {
            return;
        }
        if (refreshSubscriptions(context, pubnub, eventId)) {
            PushUtil.handlePushIntent(TCApplication.getInstance().getApplicationContext(), intent);
        }
    }

    static void sendBroadcast(Context context, String broadcast) {
        if (context != null) {
            // Sends the package-prefixed action with an empty Bundle, so receivers registered
            // through registerReceiver under the same short name get it.
            FeatureFlags.sendBroadcast(context, context.getPackageName() + "." + broadcast, new Bundle());
        }
    }

    @Override
    public Object doInBackground(String s, Object obj) {
        // Only the "Get_Channel_Task" tag does any work; any other tag returns null.
        switch (s) {
            case "Get_Channel_Task":
                String eventId = "";
                if (obj != null) {
                    // The message payload is the object built by postMessage. Its event id is read
                    // from pn_apns.aps.payload, which postMessage fills with the conversation id
                    // and event id.
                    PNMessageResult result = (PNMessageResult) obj;

                    JsonElement message = result.getMessage();

                    if (message != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(message.toString());
                            if (jsonObject.has("pn_apns")) {
                                JSONObject apns = jsonObject.getJSONObject("pn_apns");
                                if (apns.has("aps")) {
                                    JSONObject aps = apns.getJSONObject("aps");
                                    if (aps.has("alert")) {
                                        JSONObject alert = aps.getJSONObject("payload");
                                        if (alert.has("eventid") && !alert.isNull("eventid")) {
                                            eventId = alert.getString("eventid");
                                        }
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Messages without an event id fall back to the event currently selected in
                // AppSettings.
                if (StringUtils.isEmpty(eventId)) {
                    eventId = AppSettings.getInstance().getEventId();
                }
                // The message is handed to PushMessageHandler only after the event's channels
                // refresh successfully, so the conversation it targets exists locally.
                if (refreshSubscriptions(getContext(), TCApplication.getPubNubForEvent(eventId), eventId)) {

                    PushMessageHandler.handleMessage(getContext(), (PNMessageResult) obj);

                }
                break;
        }
        return null;
    }

    /**
     * Returns false when the event id is empty or the response cannot be parsed as JSON, and true
     * otherwise, even when the server status is not "200".
     */
    private static boolean refreshSubscriptions(Context context, PubNub pubnubInstance, String eventId) {
        if (StringUtils.isEmpty(eventId)) {
            AppConfig.Dev.log("Pubnub", "Get Channel Failed : Event Id not found");
            return false;
        }
        // Switches the current event first; the registrant lookup and the push-enabled check
        // further down both read AppSettings.
        AppSettings.getInstance().setCurrentEvent(context, eventId);
        TCObject le = RegistrantHelper.getRegistrant(context, AppSettings.getInstance());
        String registrantId = le.get("id");

        List<NameValuePair> rews = new ArrayList<>();
        rews.add(new BasicNameValuePair("eventid", eventId));
        rews.add(new BasicNameValuePair("registrantid", registrantId));

        String response = ApiClient.request("conversation/get", rews, context, true);


        // The messaging settings of the event name one conversation. Its stored channel id is
        // compared with the server's below to detect a channel change.
        TCObject msgSetting = MelvovioDatabase.queryFirstByKey("messagingsettings", "eventid", eventId);

        String id = msgSetting.get("conversationid");
        String currentChannelId = null;
        if (id != null) {
            currentChannelId = MelvovioDatabase.queryFirstByKey("conversation", "id", id)
                    .get("pubnubchannelid");
        }
        try {
            // Listed before the import loop, so the removal pass below only looks at conversations
            // that were stored before this refresh.
            List<TCObject> channels = MelvovioDatabase.listAll("conversation", "eventid", eventId);

            List<String> serverChannels = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(response);
            String devId = PushUtil.getDeviceId(context);
            if (jsonObject.has("status")) {
                if (jsonObject.getString("status").equals("200")) {
                    JSONArray dataArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);

                        // When the server gives that conversation a different channel id, push and
                        // the subscription on the old channel are dropped and its local messages
                        // are deleted, since they belong to the old channel.
                        if (currentChannelId != null) {
                            if (id.equals(dataObject.getString("id")) && !currentChannelId.equals(dataObject.getString("pubnubchannelid"))) {
                                List<String> oldChannel = new ArrayList<>();
                                oldChannel.add(currentChannelId);

                                pubnubInstance.removePushNotificationsFromChannels().deviceId(devId)
                                        .channels(oldChannel)
                                        .pushType(PNPushType.GCM)
                                        .async(new OldChannelPushRemovedCallback());
                                pubnubInstance.unsubscribe().channels(oldChannel).execute();

                                MelvovioDatabase.deleteWhereEquals("conversationmessage", "conversationid", id);
                            }
                        }
                        // Every server conversation id is kept so the removal pass can tell which
                        // local rows the server no longer lists.
                        serverChannels.add(dataObject.getString("id"));

                        if (currentChannelId != null) {
                            if (id.equals(dataObject.getString("id")) && !currentChannelId.equals(dataObject.getString("pubnubchannelid"))) {
                                MelvovioDatabase.deleteWhereEquals("conversationmessage", "conversationid", id);
                            }
                        }
                        // Writes or updates the conversation, with its data, in the local tables
                        // for the current registrant.
                        DataImporter.importObject(dataObject, RegistrantHelper.getRegistrantId(context, AppSettings.getInstance()));
                    }
                }
            }

            // Only local conversations that carry both an id and a channel id, and that are absent
            // from the server list, are removed. If the response was not status 200, there is no
            // server list, so every local conversation of the event stays.
            List<String> channelsToRemove = new ArrayList<>();
            for (TCObject channel : channels) {
                if (channel.has("id") && channel.has("pubnubchannelid") && "200".equals(jsonObject.optString("status"))) {
                    if (!serverChannels.contains(channel.get("id"))) {
                        channelsToRemove.add(channel.get("pubnubchannelid"));
                        MelvovioDatabase.deleteWhereEquals("conversation", "id", channel.get("id"));
                    }
                }
            }
            // Push registration and the subscription are dropped for the removed channels; with
            // nothing to remove, these calls get an empty channel list.
            pubnubInstance.removePushNotificationsFromChannels()
                    .deviceId(devId)
                    .channels(channelsToRemove)
                    .pushType(PNPushType.GCM)
                    .async(new StaleChannelsPushRemovedCallback());
            pubnubInstance.unsubscribe().channels(channelsToRemove).execute();

            // Re-read after the import and deletion, so the subscription covers exactly the
            // conversations now stored for the event.
            List<TCObject> localDbChannels = MelvovioDatabase.listAll("conversation", "eventid", eventId);
            List<String> allChannels = new ArrayList<>();
            for (TCObject leaderEntry : localDbChannels) {
                allChannels.add(leaderEntry.get("pubnubchannelid"));
            }
            // The registrant's personal channel is added so direct pushes to this user are
            // received too.
            if (le.has("pubnubchannelid")) {
                allChannels.add(le.get("pubnubchannelid"));
            }
            SubscribeBuilder subscribe = pubnubInstance.subscribe();
            subscribe.channels(allChannels);
            subscribe.execute();

            // The event id read here is the one set at the start of this method. Push is added on
            // all channels when enabled and removed from all of them when not.
            if (PushUtil.isPushEnabled(AppSettings.getInstance().getEventId())) {
                pubnubInstance.addPushNotificationsOnChannels().channels(allChannels).pushType(PNPushType.GCM)
                        .deviceId(devId)
                        .async(new PushAddedCallback());
            } else {
                pubnubInstance.removePushNotificationsFromChannels().deviceId(devId)
                        .channels(allChannels).pushType(PNPushType.GCM)
                        .async(new PushRemovedCallback());
            }
        } catch (JSONException je) {
            AppConfig.Dev.log("Pubnub", "Error while getting channels : " + je.getMessage());
            return false;
        }
        return true;
    }

    public static void sendTextMessage(final TCActivity activity, final String conversationId, String message) {
        postMessage(activity, message, null, null, conversationId);
    }

    public static void sendMessageWithImage(final TCActivity activity, final String conversationId, String imageObject, String message) {
        postMessage(activity, message, imageObject, null, conversationId);
    }

    /**
     * This publishes a chat message on the conversation's PubNub channel. Along with the message
     * fields, it attaches pn_apns and pn_gcm blocks so that PubNub sends mobile pushes to other
     * devices. The timestamp is in seconds with milliseconds, for example "1700000000.123".
     */
    private static void postMessage(final TCActivity activity, String message, String imageObject, String payLoad, final String conversationId) {

        TCObject conversation = MelvovioDatabase.queryFirstByKey("conversation", "id", conversationId);
        TCObject currentRegistrant = RegistrantHelper.getCurrentRegistrant(activity);

        final String senderId = currentRegistrant.get("id");

        final String timestamp = BigDecimal.valueOf(System.currentTimeMillis(), 3).toPlainString();
        String title = "";

        // Notification title: the sender's name for one-on-one chats, "First Last @ Group" for
        // named group conversations, and the sender's name otherwise.
        if (conversation.has("one_on_one_registrant_id")) {
            title = currentRegistrant.getOrDefault("firstname", "") + " " + currentRegistrant.getOrDefault("name", "");
        } else if (conversation.has("name")) {
            title = currentRegistrant.getOrDefault("firstname", "") + " " + currentRegistrant.getOrDefault("name", "") + " @ " + conversation.getOrDefault("name", "");
        } else {
            title = currentRegistrant.getOrDefault("firstname", "") + " " + currentRegistrant.getOrDefault("name", "");
        }
        String body = "";

        // The push body prefixes the image marker directly to the text, with no space, when an
        // image is attached.
        if (imageObject != null && (!imageObject.isEmpty())) {
            body = message == null ? "\uD83D\uDCF7" : "\uD83D\uDCF7" + message;
        } else {
            body = message;
        }
        // The message fields read by insertMessage on receiving devices: body, image, payload,
        // sender, timestamp and conversation.
        JSONObject pubnubMessage = new JSONObject();

        try {
            pubnubMessage.put("messageBody", message);
            pubnubMessage.put("messageImageUrl", imageObject);
            pubnubMessage.put("messagePayload", payLoad);
            pubnubMessage.put("messageSenderId", senderId);
            pubnubMessage.put("messageTimestamp", timestamp);

            pubnubMessage.put("messageConversationId", conversationId);

            // Builds pn_apns.aps with an alert of title, body and event id, and a payload of
            // conversation id and event id. doInBackground reads the event id back from that
            // payload.
            JSONObject pn_apns = new JSONObject();
            JSONObject innerPayApns = new JSONObject();
            JSONObject apsAlert = new JSONObject();

            apsAlert.put("title", title);
            apsAlert.put("body", body);
            apsAlert.put("eventid", AppSettings.getInstance().getEventId());

            innerPayApns.put("alert", apsAlert);

            JSONObject childObjInnerPayApns = new JSONObject();
            childObjInnerPayApns.put("conversationid", conversationId);
            childObjInnerPayApns.put("eventid", AppSettings.getInstance().getEventId());

            innerPayApns.put("payload", childObjInnerPayApns);
            pn_apns.put("aps", innerPayApns);

            pubnubMessage.put("pn_apns", pn_apns);


            // Builds pn_gcm.data with an alert of title, body, conversation, sender and event,
            // plus the raw linked payload.
            JSONObject gcm = new JSONObject();
            gcm.put("title", title);
            gcm.put("body", body);
            gcm.put("conversationid", conversationId);
            gcm.put("messageSenderId", senderId);
            gcm.put("eventid", AppSettings.getInstance().getEventId());

            JSONObject pn_gcm = new JSONObject();
            JSONObject childObjgcmPayApns = new JSONObject();
            childObjgcmPayApns.put("alert", gcm);
            childObjgcmPayApns.put("payload", payLoad);
            pn_gcm.put("data", childObjgcmPayApns);

            pubnubMessage.put("pn_gcm", pn_gcm);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The org.json object is re-parsed into a Gson tree, the same form the receiving side gets
        // from PNMessageResult.getMessage.
        JsonParser parser = new JsonParser();
        JsonElement asJsonObject = parser.parse(pubnubMessage.toString());

        // Publishes on the conversation row's channel id through the default PubNub instance; when
        // there is none, the message is silently not sent.
        if (TCApplication.getPubNub() != null) {
            TCApplication.getPubNub().publish().channel(conversation.get("pubnubchannelid")).message(asJsonObject)
                    .async(new PublishMessageCallback(message, conversationId, senderId));
        }
    }

    /**
     * Subscribes to one channel and registers push on it when push is enabled for the current
     * event; when push is off, it does not remove push.
     */
    public static void subscribeToChannel(TCActivity activity, String conversationChannelId) {
        if (conversationChannelId == null || TCApplication.getPubNub() == null) {
            return;
        }
        List<String> channels = new ArrayList<>();
        channels.add(conversationChannelId);

        SubscribeBuilder subscribe = TCApplication.getPubNub().subscribe();
        subscribe.channels(channels);
        subscribe.execute();

        String devId = PushUtil.getDeviceId(activity);

        if (PushUtil.isPushEnabled(AppSettings.getInstance().getEventId())) {
            TCApplication.getPubNub().addPushNotificationsOnChannels().channels(channels)
                    .pushType(PNPushType.GCM)
                    .deviceId(devId).async(new ChannelPushAddedCallback());
        }
    }

    public static void openOneOnOneChat(final FragmentActivity activity,
                                        final String registrantId,
                                        final ProgressDialog pd, final Fragment frag) {

        String chatId = null;
        // Finds a conversation with no name in which the given registrant has joined, excluding
        // rows where the participant is the current user. The LIMIT gives at most one row.
        String sql = "SELECT Conversation.* FROM Conversation INNER " +
                "JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != " + sqlLiteral(RegistrantHelper.getCurrentRegistrantId(activity.getApplicationContext())) + " " +
                "AND (Conversation.name IS NULL OR Conversation.name = '') " +
                "AND ConversationParticipant.status = 'joined'" +
                " AND ConversationParticipant.registrantid = " + sqlLiteral(registrantId) + " " +
                "LIMIT 1";
        List<TCObject> conversationCursor = MelvovioDatabase.rawQueryList(sql);
        // Only a row without a name is taken as a one-on-one chat id; otherwise chatId stays null
        // and a new chat is created.
        for (TCObject lee : conversationCursor) {
            final String id = lee.get("id");
            if (lee.has("id")) {
                if (!lee.has("name")) {//means this is a 1-1 chat
                    chatId = id;
                }
            }
        }

        if (activity != null) {
            if (chatId == null) {
                // Chat creation needs a TCActivity; for other activities with no existing chat,
                // nothing happens.
                if (activity instanceof TCActivity) {
                    // The dialog is shown when the task starts and dismissed on either outcome. On
                    // success the optional fragment is removed before the new conversation opens.
                    new CreateNewOneOnOneChatTask((TCActivity) activity, registrantId, new ChatCreationListener() {
                        @Override
                        public void onStarted() {
                            if (pd != null) {
                                pd.show();
                            }
                        }

                        @Override
                        public void onSuccess(String conversationId) {
                            if (pd != null) {
                                pd.dismiss();
                            }
                            Intent i = new Intent();
                            i.putExtra("id", conversationId);
                            if (frag != null) {
                                Navigation.removeFragment(frag);
                            }
                            Navigation.openModule(activity, i, Navigation.CONVERSATION, LocalizationManager.get("inbox_new_chat"));
                        }

                        @Override
                        public void onError(String message) {
                            if (pd != null) {
                                pd.dismiss();
                            }
                        }
                    }).execute();
                }
            } else {
                // An existing chat opens directly, titled with the other registrant's first name
                // and last name.
                TCObject le = MelvovioDatabase.queryFirstByKey("registrant", "id", registrantId);
                String conversationName = le.getOrDefault("firstname", "") + " " + le.getOrDefault("name", "");
                Intent i = new Intent();
                i.putExtra("id", chatId);
                if (frag != null) {
                    Navigation.removeFragment(frag);
                }
                Navigation.openModule(activity, i, Navigation.CONVERSATION, conversationName);
            }
        }
    }

    @Override
    public void onTaskCompleted(String s, Object o) {
    }

    @Override
    public void onTaskCancelled(String s) {
    }

    @Override
    public void onTaskProgress(String s, Object o) {
    }

    /**
     * Creates a one-on-one conversation on the server in the background, imports it and subscribes
     * to its channel, then reports the result to the listener on the main thread.
     */
    public static class CreateNewOneOnOneChatTask extends AsyncTask<Void, String, String> {

        TCActivity activity;
        String registrantId;
        ChatCreationListener listener;
        String chatId = null;

        public CreateNewOneOnOneChatTask(TCActivity activity, String registrantId, ChatCreationListener listener) {
            this.activity = activity;
            this.registrantId = registrantId;
            this.listener = listener;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStarted();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (listener != null) {
                // The outcome is taken from the chatId field set in doInBackground, not from the
                // returned string; a missing id is reported as an error.
                if (chatId != null) {
                    listener.onSuccess(chatId);
                } else {
                    listener.onError("Something went wrong, this should not happen");
                }
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (activity != null) {
                RegistrantHelper.getCurrentRegistrant(activity);

                // The registrants parameter is a bracketed list with one id, so "42" is sent as
                // "[42]".
                String registrants = "[" + registrantId + "]";

                List<NameValuePair> rews = new ArrayList<>();
                rews.add(new BasicNameValuePair("eventid", AppSettings.getInstance().getEventId()));
                // A new random UUID is sent as the channel id for the conversation.
                rews.add(new BasicNameValuePair("pubnubchannelid", UUID.randomUUID().toString()));
                rews.add(new BasicNameValuePair("registrants", registrants));
                String response = ApiClient.request("POST", "conversation/add", rews, activity);
                try {
                    JSONObject jObj = new JSONObject(response);

                    // The data object is read and imported only on status "200"; other responses
                    // leave chatId null.
                    if (jObj.has("status") && jObj.getString("status").equals("200")) {
                        JSONObject dataObject = jObj.getJSONObject("data");//get only if status is 200
                        DataImporter.importObject(dataObject, RegistrantHelper.getCurrentRegistrantId(activity));
                        if(dataObject.has("id")){
                            // The server id is read as an int and turned into text, e.g. 57
                            // becomes "57".
                            chatId = "" + dataObject.getInt("id");
                        }
                        String pubnubchannelid = null;

                        if (dataObject.has("pubnubchannelid")) {
                            pubnubchannelid = dataObject.getString("pubnubchannelid");
                        }

                        // A missing channel id reaches subscribeToChannel as null, which returns
                        // without subscribing.
                        subscribeToChannel(activity, pubnubchannelid);
                    }
                } catch (JSONException e) {
                    return "Something went wrong";
                }
                if (chatId == null) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Runs refreshSubscriptions in the background and reports the outcome through broadcasts and
     * the optional listener. On success it starts the history fetch.
     */
    public static class GetChannelsTask extends AsyncTask<Void, String, Boolean> {
        Context context;
        RegistrantSearchListener listener;
        private String eventId;

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context != null) {
                if (context != null) {
                    // Screens listening for the started broadcast can show a loading state before
                    // the refresh runs.
                    PubNubChannels.sendBroadcast(context, "TC.PUBNUB.loading_channels_started");
                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                }
                if (listener != null) {
                    listener.onSearchStarted();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // true comes from a refresh that parsed its response. On success the completed
            // broadcast is sent and the history fetch starts unless one is already running.
            if (result) {//Result will be true if everything happened fine.
                if (context != null) {
                    if (context != null) {
                        PubNubChannels.sendBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");
                        if (!historyRunning) {
                            new GetChannelsHistoryTask(context).execute();
                        }
                    }
                    if (listener != null) {
                        listener.onSearchSuccess();
                    }
                }
            } else {
                if (context != null) {
                    if (context != null) {
                        PubNubChannels.sendBroadcast(context, "TC.PUBNUB.loading_channels_error");
                        Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }
                    if (listener != null) {
                        listener.onSearchFailed("Something went wrong");
                    }
                }
            }
        }

        public GetChannelsTask(Context context, RegistrantSearchListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A missing context or default PubNub instance fails the refresh and leads to the
            // error broadcast.
            if (context == null) {
                return false;
            }
            if (TCApplication.getPubNub() == null) {
                return false;
            }
            // Tasks built without an event id refresh the event currently selected in AppSettings.
            if (StringUtils.isEmpty(eventId)) {
                return refreshSubscriptions(context, TCApplication.getPubNub(), AppSettings.getInstance().getEventId());
            }
            return refreshSubscriptions(context, TCApplication.getPubNub(), eventId);
        }

        public GetChannelsTask(Context context, RegistrantSearchListener listener, String eventId) {
            this.context = context;
            this.listener = listener;
            this.eventId = eventId;
        }

    }

    /**
     * Shared history state: historyRunning keeps a second history task from running at the same
     * time, and the counters track how many conversations have been processed out of the total.
     */
    protected static boolean historyRunning = false;
    protected static int historyDoneCount = 0;
    protected static int historyTotalCount = 0;

    /**
     * Fetches PubNub history for every stored conversation and the registrant's personal channel,
     * starting just after each one's last known message time.
     */
    public static class GetChannelsHistoryTask extends AsyncTask<Void, String, Boolean> {

        Context context;

        public GetChannelsHistoryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task started while another is running cancels itself. A cancelled AsyncTask does
            // not get onPostExecute, so the flag set by the running task stays in place until that
            // task ends.
            if (historyRunning) {
                cancel(true);
            } else {
                historyRunning = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared when the loop has queued its requests; the history callbacks may still be
            // arriving.
            historyRunning = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (context == null) {
                return true;
            }
            if (TCApplication.getPubNub() == null) {
                return true;
            }
            // All conversations of all events are fetched, not just the current event's.
            List<TCObject> conversations = MelvovioDatabase.listAllOf("conversation");

            TCObject personalConversation = new TCObject();

            TCObject currentRegistrant = RegistrantHelper.getCurrentRegistrant(context);

            // The personal channel has no conversation row, so a stand-alone object is built from
            // the registrant's channel id and its stored last message date. It has no id.
            personalConversation.fields.put("name", "personal channel");
            personalConversation.fields.put("lastmessagedate", currentRegistrant.get("pubnubchannellastmessagedate"));
            personalConversation.fields.put("pubnubchannelid", currentRegistrant.get("pubnubchannelid"));

            conversations.add(personalConversation);

            Log.v("FRD_REF", "history counter = 0");

            // The total counts every conversation plus the personal channel. Here the done count
            // only moves on the failing path below.
            historyTotalCount = conversations.size();
            historyDoneCount = 0;

            for (TCObject conversation : conversations) {
                AppConfig.Dev.log("PubNub", "Fetching history for msg : " + conversation.get("name") + " : " + conversation.get("lastmessagedate") + " : " + conversation.get("pubnubchannelid"));
                try {
                    long fetchFrom;
                    // Conversations with no last message date fetch from timetoken 0.
                    if (StringUtils.isEmpty(conversation.get("lastmessagedate"))) {
                        fetchFrom = 0;
                    } else {
                        // Converts a seconds timestamp to PubNub's timetoken units of ten million
                        // per second; "1700000000.123" gives about 17000000001230000.
                        Double epoch = Double.valueOf(conversation.get("lastmessagedate")) * 10000000;
                        fetchFrom = epoch.longValue();
                    }
                    fetchHistory(conversation.get("id"), conversation.get("pubnubchannelid"), fetchFrom, "personal channel".equals(conversation.get("name")));
                } catch (Exception e) {
                    AppConfig.Dev.log("FRD_PUB_LIFE", "Async loop iteration: " + historyDoneCount + " / " + historyTotalCount + " THREW ERROR : " + e.getMessage());
                    e.printStackTrace();
                    PubNubChannels.updateLastMessage(context, conversation.get("id"));
                    historyDoneCount = historyDoneCount + 1;
                    if (historyDoneCount >= historyTotalCount) {
                        PubNubChannels.sendBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                        AppConfig.Dev.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                    }
                }

            }
            return true;
        }

        /**
         * Asks PubNub for the channel's messages from one unit past the given timetoken, oldest
         * first, and passes them to HistoryCallback with the conversation and channel ids.
         */
        final void fetchHistory(final String conversationId, String conversationChannelId, final long startTime, final boolean isPersonalChannel) {
            AppConfig.Dev.log("Pubnub", "Fetching history for : " + conversationChannelId + " : " + startTime + " : " + isPersonalChannel);

            PubNub pubnub = TCApplication.getPubNub();

            pubnub.history().channel(conversationChannelId)
                    .start(startTime + 1)
                    .reverse(true)
                    .async(new HistoryCallback(this, isPersonalChannel, conversationId, conversationChannelId));
        }

        /**
         * Records the timestamp of a personal-channel message on the current registrant. The next
         * history run reads it back as that channel's last message date.
         */
        final void storeLastMessageTime(JsonElement jsonElement) {
            AppConfig.Dev.log("PubNub", "Updating last message time : " + jsonElement.toString());
            if (jsonElement.isJsonObject()) {
                try {

                    JSONObject jsonObject = new JSONObject(jsonElement.toString());
                    double timestamp = jsonObject.getDouble("messageTimestamp");
                    String[] args = {RegistrantHelper.getCurrentRegistrant(context).get("id")};

                    ContentValues cv = new ContentValues();
                    // Stored as the raw double, which is the seconds value that the history task
                    // multiplies into a timetoken.
                    cv.put("pubnubchannellastmessagedate", timestamp);
                    MelvovioDatabase.updateRowsWhere("registrant", cv, "id =?", args);
                } catch (Exception e) {
                    AppConfig.Dev.log("PubNub", "Error while storing registrant last message time stamp : " + e.getMessage());
                }
            }

        }

    }


}
