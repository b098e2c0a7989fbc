package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class FeatureFlags2 {

    /**
     * Whether every event stores its own environment.
     */
    public static boolean isEnabled() {
        return AppConfig.perEventEnvironment;
    }

    /**
     * Sends the app-internal broadcast with the extras.
     */
    public static void sendBroadcast(Context context, String action, Bundle extras) {
        context.sendBroadcast(new Intent(action).putExtras(extras).setPackage(context.getPackageName()));
    }

    /**
     * Lets the receiver hear the app-internal broadcast.
     */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }
}
