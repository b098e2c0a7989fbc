/*
 * Navigates to the attendee detail screen on tap, carrying the attendee's id as the attendeeid
 * extra and passing the target string given at construction straight through to
 * Navigation.navigate.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.Navigation;

class AttendeeDetailClickListener implements View.OnClickListener {

    final AttendeeBaseFragment owner;
    final String target;

    AttendeeDetailClickListener(AttendeeBaseFragment owner, String target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("attendeeid", owner.attendee.get("id"));
        Navigation.navigate(owner.hostActivity(), intent, Navigation.ATTENDEE_DETAIL, target);
    }
}
