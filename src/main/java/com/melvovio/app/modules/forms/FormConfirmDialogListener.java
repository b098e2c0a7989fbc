package com.melvovio.app.modules.forms;

import android.view.View;

import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.views.AlertDialogFragment;

/**
 * OK button of the confirmation dialog: opens the event when data capture was just completed and
 * then finishes the activity.
 */
class FormConfirmDialogListener implements AlertDialogFragment.IPositiveButtonClickListener {

	final FormFragment fragment;
	final String eventId;

	FormConfirmDialogListener(FormFragment fragment, String eventId) {
		this.fragment = fragment;
		this.eventId = eventId;
	}

	@Override
	public void onPositiveButtonClick(View view, AlertDialogFragment dialogFragment) {
		dialogFragment.dismiss();

		// The event opens only when data capture was just completed.
		if(fragment.dataCaptureDone) {
			EventLauncher.openEvent(fragment, eventId, true);
		}
		// The activity finishes either way, after any event launch has started.
		fragment.getActivity().finish();
	}
}
