/*
 * Shows a text or email field as an edit box under the label and checks its trimmed text. Empty
 * text passes unless the field is required, and an email field's text must pass
 * ValidationUtils.isValidEmail.
 */
package com.melvovio.app.utils.formfields;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.ValidationUtils;
import com.melvovio.app.utils.localization.LocalizationManager;

/**
 * A text field ("text"), or an email address ("email"), which must then be a valid one.
 */
class TextFormField extends FormFieldView {

	private final EditText input;

	TextFormField(Context context, TCObject field) {
		super(context, field);
		input = new EditText(context);
		if (isEmail())
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		addView(input);
	}

	private boolean isEmail() {
		return "email".equals(field.get("type"));
	}

	@Override
	String getValue() {
		return input.getText().toString().trim();
	}

	@Override
	public boolean isValid() {
		if (getValue().isEmpty())
			return !isRequired();
		return !isEmail() || ValidationUtils.isValidEmail(getValue());
	}

	@Override
	public void updateValidationState() {
		// When the text is empty, the field can only fail by being required, so it asks to
		// complete the form. Any other failure can only be a bad email address, so that message is
		// shown.
		input.setError(isValid() ? null : LocalizationManager.get(getValue().isEmpty() ? "form_alert_message_complete_form" : "form_error_invalid_email"));
	}
}
