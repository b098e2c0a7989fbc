/*
 * Opens the attendee's Facebook link on tap, passing the fragment itself and an empty extra
 * argument, then logs a facebook analytics event with the attendee id and that link.
 */
package com.melvovio.app.modules.attendees;

import android.view.View;

import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.LinkLauncher;

class FacebookProfileClickListener implements View.OnClickListener {

    final AttendeeBaseFragment owner;

    FacebookProfileClickListener(AttendeeBaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        LinkLauncher.openFacebook(owner, owner.attendee.get("facebook"), "");
        Analytics.Tracker.track("facebook", "attendees", owner.attendeeId, owner.attendee.get("facebook"));
    }
}
