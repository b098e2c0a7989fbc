/*
 * Opens the device's add-contact flow for the host fragment's attendee on tap, then records an
 * addcontact analytics event under attendees for that attendee id.
 */
package com.melvovio.app.modules.attendees;

import android.view.View;

import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.LinkLauncher;

class AddContactClickListener implements View.OnClickListener {

    final AttendeeBaseFragment host;

    AddContactClickListener(AttendeeBaseFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        // Missing email or address become empty strings, while the display name joins first name
        // and name with a single space.
        LinkLauncher.addContact(host.hostActivity(),
                host.attendee.get("firstname") + " " + host.attendee.get("name"),
                host.attendee.get("phonenr"),
                host.attendee.getOrDefault("email", ""),
                host.attendee.getOrDefault("address", ""));
        Analytics.Tracker.track("addcontact", "attendees", host.attendeeId);
    }
}
