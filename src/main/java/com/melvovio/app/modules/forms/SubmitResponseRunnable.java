package com.melvovio.app.modules.forms;

import android.widget.Toast;

import com.melvovio.app.utils.localization.LocalizationManager;

import org.json.JSONObject;

/**
 * Shows the server's reason for rejecting a lead form submission; a toast, since the form's
 * activity may already be finished.
 */
class SubmitResponseRunnable implements Runnable {

	final FormSubmitThread thread;
	final JSONObject response;

	SubmitResponseRunnable(FormSubmitThread thread, JSONObject response) {
		this.thread = thread;
		this.response = response;
	}

	@Override
	public void run() {
		// A response without an "error" field falls back to the generic localized message.
		String message = response.optString("error", LocalizationManager.get("general_alert_message_something_wrong"));
		// The application context outlives the activity, so the toast still shows after the form's
		// activity has finished.
		Toast.makeText(thread.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
}
