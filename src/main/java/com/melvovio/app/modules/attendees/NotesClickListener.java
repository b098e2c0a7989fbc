/*
 * Opens the notes screen for the shown attendee when tapped and records the tap in analytics.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtils;

class NotesClickListener implements View.OnClickListener {

    final AttendeeBaseFragment fragment;

    NotesClickListener(AttendeeBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        Intent i = new Intent();
        // The notes screen gets the item type 'attendees', the attendee id, and the event id read
        // from the loaded attendee record.
        i.putExtra("type", "attendees");
        i.putExtra("typeid", fragment.attendeeId);
        i.putExtra("eventid", fragment.attendee.get("eventid"));
        // One display name built from firstname and name serves as both the title extra and the
        // navigation argument.
        String displayName =
                StringUtils.fullName(fragment.attendee.get("firstname"), fragment.attendee.get("name"));
        i.putExtra("displayTitle", displayName);
        Navigation.navigate(fragment.getActivity(), i, Navigation.NOTES, displayName);
        Analytics.Tracker.track("notes", "attendees", fragment.attendeeId);
    }
}
