package com.melvovio.app.modules.forms;

import android.view.View;

import com.melvovio.app.utils.TCObject;

/**
 * Next / Submit of a form screen: nothing happens while a field of the screen is invalid; then the
 * next screen is shown, or the form is submitted when no screen follows.
 */
class SubmitClickListener implements View.OnClickListener {

	final FormFragment fragment;

	SubmitClickListener(FormFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		// Nothing is advanced or submitted while validation fails.
		if (!fragment.validateFields())
			return;
		// With branching, the chosen option may end the form even on a screen that offers Next.
		TCObject next = fragment.hasMoreScreens() ? fragment.getNextScreen() : null;
		// Both a last screen and a null next screen lead to submitForm.
		if (next != null)
			fragment.showScreen(next);
		else
			fragment.submitForm();
	}
}
