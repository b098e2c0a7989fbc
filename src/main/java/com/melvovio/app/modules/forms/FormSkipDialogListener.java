/*
 * Handles the cancel button of FormFragment's submission confirmation dialog. It dismisses the
 * dialog, reopens the event when dataCaptureDone is set, and then finishes the activity.
 */
package com.melvovio.app.modules.forms;

import android.view.View;

import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.views.AlertDialogFragment;

class FormSkipDialogListener implements AlertDialogFragment.INegativeButtonClickListener{

	final FormFragment fragment;
	final String eventId;

	FormSkipDialogListener(FormFragment fragment, String eventId) {
		this.fragment = fragment;
		this.eventId = eventId;
	}

	@Override
	public void onNegativeButtonClick(View view, AlertDialogFragment dialogFragment) {
		dialogFragment.dismiss();

		if(fragment.dataCaptureDone) {
			EventLauncher.openEvent(fragment, eventId, true);
		}
		fragment.getActivity().finish();
	}
}
