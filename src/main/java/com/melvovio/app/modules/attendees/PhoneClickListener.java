/*
 * Starts a phone call to the attendee's phonenr value when tapped, through the shared action
 * helper with the fragment passed along, then logs the call together with that number in
 * analytics.
 */
package com.melvovio.app.modules.attendees;

import android.view.View;

import com.melvovio.app.utils.ActionUtils;
import com.melvovio.app.utils.Analytics;

class PhoneClickListener implements View.OnClickListener {

    final AttendeeBaseFragment fragment;

    PhoneClickListener(AttendeeBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ActionUtils.call(
                fragment.getActivity(), fragment.attendee.get("phonenr"), fragment);
        Analytics.Tracker.track(
                "call",
                "attendees",
                fragment.attendeeId,
                fragment.attendee.get("phonenr"));
    }
}
