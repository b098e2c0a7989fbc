/*
 * Reacts to a tap on an attendee's message action: a user who is not logged in is sent to the
 * login screen, otherwise the send-message screen opens for this attendee and the tap is recorded
 * in analytics.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.settings.EventSettings;

class AttendeeClickListener implements View.OnClickListener {

    final AttendeeBaseFragment fragment;
    final String attendeeId;

    AttendeeClickListener(AttendeeBaseFragment fragment, String attendeeId) {
        this.fragment = fragment;
        this.attendeeId = attendeeId;
    }

    @Override
    public void onClick(View view) {
        if (!EventSettings.isLoggedIn(fragment.getActivity())) {
            Intent intent = Login.newIntent(fragment.getActivity());
            intent.putExtra("homebutton", true);
            intent.putExtra("restart", true);
            // startActivityForResult is called on the host activity rather than the fragment, so
            // the result for request code 0 is delivered to the activity's onActivityResult.
            fragment.getActivity().startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent();
            intent.putExtra("attendeeid", fragment.attendee.get("id"));
            Navigation.navigate(fragment.getActivity(), intent, Navigation.SEND_MESSAGE, attendeeId);
            Analytics.Tracker.track("sendmessage", "attendees", fragment.attendeeId);
        }
    }
}
