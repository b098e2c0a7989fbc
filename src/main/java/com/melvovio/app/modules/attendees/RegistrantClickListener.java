/*
 * Opens a one-to-one chat with the attendee when tapped, but only for a logged-in user; anyone
 * else is sent to the login screen instead.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.pubnub.PubNubChannels;
import com.melvovio.app.utils.settings.EventSettings;

class RegistrantClickListener implements View.OnClickListener {

    final AttendeeBaseFragment fragment;

    RegistrantClickListener(AttendeeBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!EventSettings.isLoggedIn(fragment.getActivity())) {
            Intent intent = Login.newIntent(fragment.getActivity());
            intent.putExtra("homebutton", true);
            intent.putExtra("restart", true);
            fragment.getActivity().startActivityForResult(intent, 0);
        } else {
            // The chat is keyed by the attendee's registrantid, not its id, and the fragment's
            // chat progress dialog is handed over together with the fragment.
            PubNubChannels.openOneOnOneChat(fragment.getActivity(), fragment.attendee.get("registrantid"), fragment.chatProgressDialog , fragment);
        }
    }
}
