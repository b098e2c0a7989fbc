package com.melvovio.app.utils.formfields;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TCObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field of a form screen, built from its formfields row (type, label, required): it checks
 * its answer, gives it as JSON and, for a choice, names the screen the chosen option leads to.
 */
public abstract class FormFieldView extends LinearLayout {

	final TCObject field;
	final TextView label;

	/**
	 * The label is added first, so subclasses place their input below it.
	 */
	FormFieldView(Context context, TCObject field) {
		super(context);
		this.field = field;
		setOrientation(VERTICAL);
		label = new TextView(context);
		label.setText(field.get("label"));
		addView(label);
	}

	/**
	 * The view of the field's type; null for a type the app does not show.
	 */
	public static FormFieldView create(Fragment fragment, TCObject field, Bundle arguments) {
		// Any other type gives null, so callers must skip that field.
		switch (field.getOrDefault("type", "")) {
			case "text":
			case "email":
				// text and email share one view, which tells them apart by the type value.
				return new TextFormField(fragment.getActivity(), field);
			case "select":
				return new ChoiceFormField(fragment.getActivity(), field);
		}
		return null;
	}

	boolean isRequired() {
		// Only "1" makes a field required; null, "0" or any other value does not.
		return "1".equals(field.get("required"));
	}

	/** The answer; empty or null when none is given. */
	abstract String getValue();

	public abstract boolean isValid();

	/** Shows why the field is not valid, or clears that. */
	public abstract void updateValidationState();

	/** The id of the screen the answer leads to; "0" for none. */
	public String getNextPageId() {
		return "0";
	}

	/** Whether an answer of this field can lead to another screen. */
	public boolean hasNextPage() {
		return false;
	}

	/** {"id": field id, "value": answer}; null when the field is left empty. */
	public String getJSONString() {
		// An empty answer yields no entry at all rather than an empty value.
		if (StringUtils.isEmpty(getValue()))
			return null;
		try {
			// Example: {"id":"12","value":"Yes"}.
			return new JSONObject().put("id", field.get("id")).put("value", getValue()).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** The form is sent: the keyboard goes away. */
	public void onSubmitted() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
