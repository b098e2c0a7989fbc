package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.database.MelvovioDatabase;

/**
 * Chat pushes: the device's push id, whether an event sends pushes, and the tap on a chat push.
 */
public class PushUtil {

    /**
     * The id the device gets pushes under (this installation's id).
     */
    public static String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    /**
     * Whether the event's messaging settings turn chat pushes on.
     */
    public static boolean isPushEnabled(String eventId) {
        // Only exactly "1" turns pushes on; "0", empty or a missing value means off.
        return "1".equals(MelvovioDatabase.queryFirstByKey("messagingsettings", "eventid", eventId).get("pushenabled"));
    }

    /**
     * Opens the conversation a chat push tells of (extras conversationid and title).
     */
    public static void handlePushIntent(Context context, Intent intent) {
        // The conversationid extra is passed on as "id".
        Intent extras = new Intent().putExtra("id", intent.getStringExtra("conversationid"));
        // A push may arrive outside an activity, so openModule then opens it in a new task.
        Navigation.openModule(context, extras, Navigation.CONVERSATION, intent.getStringExtra("title"));
    }
}
