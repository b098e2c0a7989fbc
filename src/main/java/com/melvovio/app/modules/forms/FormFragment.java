/*
 * Builds a multi-screen form from the "forms", "formscreens" and "formfields" tables and stores
 * the answers as a queued submission. Each shown screen is inflated and inserted at index 0 of
 * screenContainer, so child 0 is always the newest screen and goBack pops it. The next screen
 * comes either from the first field on the current screen that names a next page (branching) or
 * from the form's screen list, indexed by how many screens are already stacked. submitForm gathers
 * JSON from every stacked screen, inserts a "formsubmission" row, starts FormSubmitThread to send
 * the queue, and then finishes or shows a confirmation dialog whose listeners read
 * dataCaptureDone. onActivityCreated relies on onCreateView having already created
 * screenContainer.
 */
package com.melvovio.app.modules.forms;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.ViewUtil;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.formfields.FormFieldView;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.app.views.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends com.melvovio.app.BaseFragment{

	/**
	 * Id of the skip menu item; onOptionsItemSelected matches the selected item against it.
	 */
	private int skipMenuId = 64;
	private String launcherId;
	private String formId;
	private String barcode;
	private boolean hasBranching;
	private LayoutInflater inflater;
	private LinearLayout screenContainer;
	/**
	 * Row from the "forms" table, loaded in onActivityCreated; its "id" keys the screen queries
	 * and the stored submission.
	 */
	private TCObject form;
	/**
	 * Set by submitForm when the submitted form belongs to the event's launcher of module type
	 * "99"; the dialog listeners read it to decide whether to reopen the event.
	 */
	boolean dataCaptureDone;

	/**
	 * One listener instance is shared by the submit button of every screen built in showScreen.
	 */
	private View.OnClickListener submitClickListener = new SubmitClickListener(this);

	/**
	 * Fields are queried in descending numeric order_value and each is inserted at index 0, so
	 * they end up ascending: values 3, 1, 2 are read as 3, 2, 1, and prepending each gives 1, 2,
	 * 3. A null screen is ignored, and fields for which FormFieldView.create returns null are left
	 * out.
	 */
	void showScreen(TCObject screen) {
		if (screen == null)
			return;

		View v = inflater.inflate(R.layout.form_screen, screenContainer, false);

		final ViewGroup container = v.findViewById(R.id.screen);
		FormFieldView field;
		for (TCObject item : MelvovioDatabase.queryList("formfields", "formscreenid", screen.get("id"), "order_value +0 DESC")) {
			field = FormFieldView.create(this, item, getArguments());
			if (field != null)
				container.addView(field, 0);
		}

		// Inserting at index 0 is what makes getCurrentFields, getNextScreen and hasMoreScreens
		// treat child 0 as the current screen.
		screenContainer.addView(v, 0);

		TextView submit = v.findViewById(R.id.submit);
		submit.setBackgroundColor(ThemeColors.getColor("buttonBackgroundColor"));
		submit.setTextColor(ThemeColors.getColor("textcolorButtons"));
		// The check runs after the screen is added, so in linear mode the child count already
		// includes it. With 3 screens, the first screen gives 1 < 3, labelled "next"; the third
		// gives 3 < 3, false, and it takes the form's submission label.
		if(!hasMoreScreens())
			submit.setText(form.getOrDefault("submissionbuttonlabel", LocalizationManager.get("form_action_submit")));
		else
			submit.setText(LocalizationManager.get("form_action_next"));
		submit.setOnClickListener(submitClickListener);
	}

	private ArrayList<FormFieldView> getCurrentFields() {
		final ArrayList<FormFieldView> fields = new ArrayList<FormFieldView>();
		// Assumes the field container is the first child of the inflated screen layout;
		// getNextScreen finds the same container by id instead.
		ViewGroup rootView = (ViewGroup) ((ViewGroup) screenContainer.getChildAt(0)).getChildAt(0);
		View v;
		final int childCount = rootView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			v = rootView.getChildAt(i);
			if (v instanceof FormFieldView) {
				fields.add((FormFieldView) v);
			}
		}

		return fields;
	}

	/**
	 * Screens are visited from newest to oldest, so the submitted JSON lists the last screen's
	 * fields first.
	 */
	private ArrayList<FormFieldView> getAllFields() {
		final ArrayList<FormFieldView> fields = new ArrayList<FormFieldView>();
		int screenCount = screenContainer.getChildCount();
		for (int j = 0; j < screenCount; j++) {
			ViewGroup rootView = (ViewGroup) ((ViewGroup) screenContainer.getChildAt(j)).getChildAt(0);
			View v;
			final int childCount = rootView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				v = rootView.getChildAt(i);
				if (v instanceof FormFieldView) {
					fields.add((FormFieldView) v);
				}
			}
		}

		return fields;
	}

	/**
	 * In branching mode the first field on the current screen whose next page id is not "0" picks
	 * the next screen, and null is returned if none does. In linear mode the stacked screen count
	 * is the index: with 2 screens shown, index 2 gives the third screen.
	 */
	final TCObject getNextScreen() {
		if(hasBranching){
			final ViewGroup container = screenContainer.getChildAt(0).findViewById(R.id.screen);
			View v;
			FormFieldView field;
			final int childCount = container.getChildCount();
			for(int i = 0; i < childCount; i++){
				v = container.getChildAt(i);
				if(v instanceof FormFieldView){
					field = (FormFieldView) v;
					String nextscreenid = field.getNextPageId();
					if(!nextscreenid.equals("0"))
						return MelvovioDatabase.queryFirstByKey("formscreens", "id", nextscreenid);
				}
			}
		} else {
			final List<TCObject> screens = MelvovioDatabase.listAll("formscreens", "formid", form.get("id"));
			return screens.get(screenContainer.getChildCount());
		}

		return null;
	}

	/**
	 * Branching: any field on the current screen with a next page means more screens. Linear:
	 * compare the number shown with the form's total screen count.
	 */
	final boolean hasMoreScreens() {
		boolean result = false;
		if(hasBranching){
			final ViewGroup container = screenContainer.getChildAt(0).findViewById(R.id.screen);
			View v;
			FormFieldView field;
			final int childCount = container.getChildCount();
			for (int i = 0; i < childCount; i++) {
				v = container.getChildAt(i);
				if (v instanceof FormFieldView) {
					field = (FormFieldView) v;
					if (field.hasNextPage()) {
						result = true;
						break;
					}
				}
			}
		} else {
			final List<TCObject> screens = MelvovioDatabase.rawQueryList("SELECT * FROM formscreens WHERE formscreens.formid == '" + form.get("id") + "'");
			result = screenContainer.getChildCount() < screens.size();
		}

		return result;
	}

	/**
	 * updateValidationState runs on every field even after one fails, so all invalid fields are
	 * marked at once rather than only the first.
	 */
	final boolean validateFields() {
		boolean allGood = true;
		final ArrayList<FormFieldView> fields = getCurrentFields();
		for (FormFieldView field : fields) {
			if (!field.isValid())
				allGood = false;
			field.updateValidationState();
		}

		return allGood;
	}

	final void submitForm() {
		final JSONArray jArr = new JSONArray();
		JSONObject jObj = null;
		final ArrayList<FormFieldView> screenFields = getAllFields();
		for (FormFieldView field : screenFields) {
			// A single invalid field on any stacked screen shows an alert and stops the method
			// before anything is stored or sent.
			if(!field.isValid()){
				DialogHelper.showAlert(getActivity(),
						false,
						"",
						LocalizationManager.get("form_alert_message_complete_form"));
				return;
			}
			try {
				String jString = field.getJSONString();
				// A field that returns null contributes nothing; a field whose string fails to
				// parse is logged and skipped while the loop goes on.
				if (jString != null) {
					jObj = new JSONObject(jString);

					jArr.put(jObj);
				} else
					continue;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// onSubmitted runs only after every field has passed validation.
		for (FormFieldView field : screenFields) {
			field.onSubmitted();
		}

		// The new id is one above the highest stored id. The "+0" makes SQLite sort numerically,
		// so "10" ranks above "9": with ids 1, 2 and 7 the result is "8", and with an empty table
		// it is "1".
		String submid = "1", lastid;
		if (MelvovioDatabase.countAll("formsubmission") == 0) {
			submid = "1";

		} else {
			lastid = MelvovioDatabase.queryFirstSorted("formsubmission", "id +0 DESC").get("id");
			int last = Integer.valueOf(lastid);
			submid = String.valueOf(last + 1);
		}

		ContentValues cv = new ContentValues();
		cv.put("id", submid);
		cv.put("formid", form.get("id"));
		cv.put("json", jArr.toString());
		// An empty lead code tells FormSubmitThread to use the plain form endpoint instead of the
		// lead form one.
		cv.put("leadcode", getArguments().getString("barcode", ""));

		MelvovioDatabase.insertRow("formsubmission", cv);

		// The thread sends every queued row, including rows left from earlier failed sends.
		new FormSubmitThread(getActivity()).start();

		TCObject launcher = MelvovioDatabase.queryFirstByKey("launchers", "id", launcherId);
		// This local shadows the field and holds the launcher's module type id, which selects the
		// extra analytics event below.
		String launcherId = launcher.getOrDefault("moduletypeid", "");
		Analytics.Tracker.track("submittedform", "form", form.get("id"));

		if(launcherId.equals("60"))
			Analytics.Tracker.track("sessionrated", "form", form.get("id"));
		else if(launcherId.equals("61"))
			Analytics.Tracker.track("askedquestion", "form", form.get("id"));
		else if(launcherId.equals("62"))
			Analytics.Tracker.track("voted", "form", form.get("id"));
		else if(launcherId.equals("91"))
			Analytics.Tracker.track("submittedleadform", "form", form.get("id"));

		// Reset on each submission so a previous result does not carry over.
		dataCaptureDone = false;
		String eventId = form.get("eventid");
		// Only launchers with module type "99" in the form's event count, and only the first such
		// launcher's form is compared with this one.
		long dataCaptureCount = MelvovioDatabase.countRows("launchers", "moduletypeid = \"99\" AND eventid", eventId);
		if(dataCaptureCount > 0) {
			TCObject leaderEntry = MelvovioDatabase.queryFirstByKey("launchers", "moduletypeid = \"99\" AND eventid", eventId);
			TCObject forms = MelvovioDatabase.queryFirstByKey("forms", "launcherid", leaderEntry.get("id"));
			String leaderForm = forms.getOrDefault("id","");
			boolean submittedDataCaptureForm = form.get("id").equals(leaderForm);
			if(submittedDataCaptureForm) {
				// The completion flag is stored per event and skipped when no preferences exist,
				// but dataCaptureDone is still set.
				SharedPreferences preferences = EventSettings.getEventPreferences(getContext(), eventId);
				if (preferences != null) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("datacapturemodulecompleted", "1");
					editor.commit();
				}
				dataCaptureDone = true;
			}
		}

		String confirmation = form.getOrDefault("submissionconfirmationtext","");
		// With no confirmation text the activity closes at once, reopening the event first if data
		// capture was just completed. Otherwise closing is left to the dialog's buttons.
		if(confirmation.equals("")) {
			if(dataCaptureDone) {
				EventLauncher.openEvent(this, eventId, true);
			}
			getActivity().finish();
		} else {
			FormConfirmDialogListener positiveListener = new FormConfirmDialogListener(this, eventId);
			FormSkipDialogListener skipDialogListener = new FormSkipDialogListener(this, eventId);
			DialogHelper.showAlert(getActivity(),
					false,
					"",
					confirmation,
					LocalizationManager.get("general_alert_button_ok"),
					LocalizationManager.get("general_alert_button_cancel"),
					positiveListener,
					skipDialogListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tracks the launcher id from the arguments when one is present, otherwise the form id.
		Bundle i = getArguments();
		if (i != null && i.getString("launcherid", null) != null) {
			Analytics.Tracker.track("launcher", getArguments().getString("launcherid", null));
		} else {
			Analytics.Tracker.track("form", formId);
		}
	}

	@Override
	public boolean goBack() {
		// With one screen or none nothing is removed and false is returned; otherwise the newest
		// screen is dropped and the back press counts as handled.
		if (screenContainer.getChildCount() < 2)
			return false;
		screenContainer.removeViewAt(0);
		return true;
	}

	/**
	 * Save the launcher id
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("launcherid", launcherId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// viewReused is set by onCreateView when the old root view is returned, so the stacked
		// screens are kept rather than rebuilt.
		if (viewReused)
			return;
		
		Bundle bundle = getArguments();
		launcherId = bundle.getString("launcherid");
		formId = bundle.getString("formid");
		barcode = bundle.getString("barcode");
		// A barcode marks a lead form; only then is the options menu with the skip item enabled.
		if (barcode != null) {
			setHasOptionsMenu(true);
		}
		inflater = LayoutInflater.from(getActivity());

		// A launcher id takes precedence over a form id when both are given.
		if (launcherId != null) {
			form = MelvovioDatabase.queryFirstByKey("forms", "launcherid", launcherId);
		} else {
			form = MelvovioDatabase.queryFirstByKey("forms", "id", formId);
		}

		// Branching is turned on when any option of any field on the screen with order_value '0'
		// names a next screen other than '0'. Only that first screen is checked, and the result
		// applies to the whole form.
		List<TCObject> branchingFirstScreen = MelvovioDatabase.rawQueryList("SELECT * FROM forms INNER JOIN formscreens ON forms.id == formscreens.formid INNER JOIN formfields ON formscreens.id == formfields.formscreenid INNER JOIN formfieldoptions ON formfields.id == formfieldoptions.formfieldid WHERE formscreens.order_value == '0' AND formfieldoptions.formflow_nextscreenid != '0' AND forms.id == '" + form.get("id") + "'");
		//ensure that we check for an empty list
		hasBranching = branchingFirstScreen.size() > 0;

		TCObject firstScreen = MelvovioDatabase.queryFirstByKey("formscreens", "order_value == '0' AND formscreens.formid", form.get("id"));
		String visible = firstScreen.getOrDefault("visible", "");

		//voting form is closed
		if(visible.equals("0")) {
			View votingClosed = LayoutInflater.from(getActivity()).inflate(R.layout.layout_voting_closed, screenContainer, false);
			ViewUtil.setLocalizedText(votingClosed, R.id.voting_closed, "form_alert_message_voting_closed");
			screenContainer.addView(votingClosed);
		} else {
			showScreen(firstScreen);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a fresh instance launcherId is still null here, because onActivityCreated assigns it
		// later, so the path passed is "/".
		FragmentHelper.apply(this, "/" + (launcherId != null ? launcherId : ""));
		View view = rootView;
		// The root view is created once and reused; on reuse it is detached from an old parent it
		// still has, because a view cannot have two parents.
		if (view == null) {
			rootView = new FrameLayout(getActivity());

			screenContainer = new LinearLayout(getActivity());
			screenContainer.setOrientation(LinearLayout.VERTICAL);
			// 10 dp of padding, converted to pixels for this display, on all four sides.
			int p = DisplayUtils.dpToPx(10.0f, getActivity());
			screenContainer.setPadding(p, p, p, p);

			((ViewGroup) rootView).addView(screenContainer);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) parent.removeView(rootView);
			viewReused = true;
		}

		return rootView;
	}


	/**
	 * Skip action for lead forms
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if(barcode !=null){
			MenuItem item = menu.add(0, skipMenuId, 0, LocalizationManager.get("leadtracking_action_skip"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Skip logs the event and closes the activity without storing any submission; the item is
		// still passed on to super.
		if(id == skipMenuId) {
			Analytics.Tracker.track(
					"skippedleadform",
					"form",
					formId);
			getActivity().finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
