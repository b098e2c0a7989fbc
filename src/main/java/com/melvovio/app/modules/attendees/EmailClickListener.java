/*
 * Opens an email to the attendee's stored address from the host info fragment's activity when the
 * view is tapped.
 */
package com.melvovio.app.modules.attendees;

import android.view.View;

import com.melvovio.app.utils.LinkLauncher;

class EmailClickListener implements View.OnClickListener {

    final AttendeeInfoFragment host;

    EmailClickListener(AttendeeInfoFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        LinkLauncher.sendEmail(host.hostActivity(), host.attendee.get("email"));
    }
}
