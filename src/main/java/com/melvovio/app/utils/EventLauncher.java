package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.database.MelvovioDatabase;

public class EventLauncher {

    /**
     * Opens the event's launcher as a new screen; the caller closes its own. With clearTop the
     * screens above an earlier one of the app are closed too.
     */
    public static void openEvent(Fragment fragment, String eventId, boolean clearTop) {
        Activity activity = fragment.getActivity();
        // The title comes from the stored events row, so the event must be imported before it is
        // opened.
        Intent intent = Navigation.intent(activity, new Intent().putExtra("eventid", eventId),
                LauncherUtil.LauncherFragment.class.getName(), MelvovioDatabase.queryFirstByKey("events", "id", eventId).get("name"));
        if (clearTop) {
            // Without an earlier instance in the task, the flag only opens the new screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }
}
