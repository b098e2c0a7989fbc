/*
 * Shows a select field as a radio group, with one button for each option row, read in numeric
 * order of order_value. The checked option gives the answer (its label) and the screen it leads
 * to. hasNextPage reports whether any option leads to another screen.
 */
package com.melvovio.app.utils.formfields;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;

import java.util.List;

/**
 * A choice of one of the field's options (formfieldoptions); an option may lead to a screen
 * (formflow_nextscreenid, "0" for none).
 */
class ChoiceFormField extends FormFieldView {

	private final RadioGroup group;
	private final List<TCObject> options;

	ChoiceFormField(Context context, TCObject field) {
		super(context, field);
		group = new RadioGroup(context);
		// The "+0" sorts order_value as a number, so 10 comes after 2. Buttons are added in this
		// same order, so each button's child index matches the index of its option in the list.
		options = MelvovioDatabase.queryList("formfieldoptions", "formfieldid", field.get("id"), "order_value +0");
		for (TCObject option : options) {
			RadioButton button = new RadioButton(context);
			button.setText(option.get("label"));
			group.addView(button);
		}
		addView(group);
	}

	private TCObject chosen() {
		// With nothing checked, the lookup finds no button and the index is -1, so the result is
		// null.
		int index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
		return index < 0 ? null : options.get(index);
	}

	private static String nextScreenOf(TCObject option) {
		return option != null && option.has("formflow_nextscreenid") ? option.get("formflow_nextscreenid") : "0";
	}

	@Override
	String getValue() {
		return chosen() == null ? null : chosen().get("label");
	}

	@Override
	public boolean isValid() {
		return !isRequired() || chosen() != null;
	}

	@Override
	public void updateValidationState() {
		label.setError(isValid() ? null : LocalizationManager.get("form_alert_message_complete_form"));
	}

	@Override
	public String getNextPageId() {
		return nextScreenOf(chosen());
	}

	@Override
	public boolean hasNextPage() {
		for (TCObject option : options) {
			if (!nextScreenOf(option).equals("0"))
				return true;
		}
		return false;
	}
}
