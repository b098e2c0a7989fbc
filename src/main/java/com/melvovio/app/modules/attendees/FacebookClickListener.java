/*
 * Opens the attendee's facebook value as a URL through the shared action helper when the view is
 * tapped, passing the fragment and an empty string along.
 */
package com.melvovio.app.modules.attendees;

import android.view.View;

import com.melvovio.app.utils.ActionUtils;

class FacebookClickListener implements View.OnClickListener {

    final AttendeeInfoFragment fragment;

    FacebookClickListener(AttendeeInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ActionUtils.openUrl(
                fragment, fragment.attendee.get("facebook"), "");
    }
}
