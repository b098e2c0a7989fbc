/*
 * Robolectric tests of forms on event 1004: a data-capture form shown at start, multi-screen and
 * branching forms opened from the launcher, a lead form whose upload the server rejects, and the
 * PDF viewer. start(false) leaves the data-capture flag unset, so the start opens a form, which is
 * replayed into a new TCActivity; start(true) stores the flag first and returns the launcher. The
 * helpers treat each child of R.id.screen as a field group, with child 0 the label and child 1 the
 * input. stored reads the ApiServer's formsubmissions rows for a form id.
 */
package com.melvovio.app.modules.forms;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.app.views.AlertDialogFragment;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    @Rule
    public final Screens.Api api = new Screens.Api();

    @Before
    public void startServer() throws Exception {
        // Set before every test because both start variants build their activity for this event.
        AppConfig.eventId = "1004";
    }

    /** Starts the app on the event 1004; the launcher, or the screen the start opened instead. */
    private TCActivity start(boolean dataCaptured) {
        // The flag lives in the event's own preferences and must be written before the activity is
        // built for the start to skip the form.
        if (dataCaptured) {
            EventSettings.getEventPreferences(RuntimeEnvironment.getApplication(), "1004").edit().putString("datacapturemodulecompleted", "1").commit();
        }
        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        // The start either shows the launcher or starts another activity; waiting for either
        // covers both cases.
        waitFor(() -> screen(activity) instanceof LauncherUtil.LauncherFragment || shadowOf(activity).peekNextStartedActivity() != null);
        // Without the flag, the started intent is the data-capture form, built here as its own
        // TCActivity.
        return dataCaptured ? activity : opened(activity);
    }

    private static TCActivity opened(TCActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    private static TCActivity open(TCActivity launcher, int position) {
        ListView list = (ListView) screen(launcher).getView();
        // Clicking a launcher row starts the module as an intent, which opened replays into a new
        // activity.
        list.performItemClick(null, position, position);
        return opened(launcher);
    }

    /** The field views of the screen shown. */
    private static ViewGroup fields(TCActivity form) {
        return form.findViewById(R.id.screen);
    }

    /**
     * The input is cast to EditText here and to RadioGroup in choose, so a field index must match
     * the kind of field on the form.
     */
    private static void type(TCActivity form, int field, String text) {
        ((EditText) ((ViewGroup) fields(form).getChildAt(field)).getChildAt(1)).setText(text);
    }

    private static void choose(TCActivity form, int field, int option) {
        ((RadioGroup) ((ViewGroup) fields(form).getChildAt(field)).getChildAt(1)).getChildAt(option).performClick();
    }

    private static TextView button(TCActivity form) {
        return form.findViewById(R.id.submit);
    }

    private static String fieldLabel(TCActivity form) {
        return ((TextView) ((ViewGroup) fields(form).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static CharSequence error(TCActivity form, int field) {
        // The input's error set by validation; null when the field passed.
        return ((TextView) ((ViewGroup) fields(form).getChildAt(field)).getChildAt(1)).getError();
    }

    private JSONArray stored(String formId) {
        try {
            // Any exception is rethrown as an AssertionError, so waitFor lambdas can call this
            // without a throws clause.
            return api.server.rows("formsubmissions", "formid", formId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void formWhoseViewIsBuiltAgainKeepsItsScreen() {
        TCActivity form = start(false);
        // Rebuilding the view must keep the current form screen rather than reset it.
        Screens.rebuildView(form);
        assertEquals("Full name", fieldLabel(form));
    }

    @Test
    public void dataCaptureFormIsSentAndThenOpensTheEvent() throws Exception {
        TCActivity form = start(false);
        assertEquals("Full name", fieldLabel(form));
        assertEquals("Continue", button(form).getText().toString());
        type(form, 0, "Ada Park");
        type(form, 1, "ada@example.com");
        // Continue on the one-screen data-capture form validates it, stores the completed flag,
        // finishes the form and starts the event's launcher.
        button(form).performClick();

        assertEquals("1", EventSettings.getEventPreferences(form, "1004").getString("datacapturemodulecompleted", ""));
        assertTrue(form.isFinishing());
        TCActivity event = opened(form);
        // With the form completed, the event's launcher shows six rows.
        assertEquals(6, ((ListView) screen(event).getView()).getAdapter().getCount());

        // The submission is queued locally and uploaded in the background; it is done once the
        // server holds it and the local formsubmission table is empty.
        waitFor(() -> stored("501").length() == 1 && MelvovioDatabase.countAll("formsubmission") == 0);
        JSONArray sent = stored("501").getJSONObject(0).getJSONArray("fields");
        // Each value is sent with its field id, in screen order.
        assertEquals("701", sent.getJSONObject(0).getString("id"));
        assertEquals("Ada Park", sent.getJSONObject(0).getString("value"));
        assertEquals("ada@example.com", sent.getJSONObject(1).getString("value"));
    }

    @Test
    public void formShowsItsScreensInOrderGoesBackAndShowsAClosedVote() {
        TCActivity launcher = start(true);
        // Launcher row 2 opens a form of two screens: the button reads next on the first and
        // submit on the last.
        TCActivity form = open(launcher, 2);
        assertEquals("Your question", fieldLabel(form));
        assertEquals(LocalizationManager.get("form_action_next"), button(form).getText().toString());

        type(form, 0, "When is lunch?");
        button(form).performClick();
        assertEquals("Email for the answer", fieldLabel(form));
        assertEquals(LocalizationManager.get("form_action_submit"), button(form).getText().toString());

        // Back returns to the previous screen first; only on the first screen does it finish the
        // activity.
        form.onBackPressed();
        assertEquals("Your question", fieldLabel(form));
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());

        // Row 3 is a closed vote: it shows the closed message and has no submit button.
        TCActivity vote = open(launcher, 3);
        assertEquals(LocalizationManager.get("form_alert_message_voting_closed"), ((TextView) vote.findViewById(R.id.voting_closed)).getText().toString());
        assertNull(vote.findViewById(R.id.submit));
    }

    @Test
    public void nextChecksEveryFieldOfTheScreenAndTheEmailsForm() {
        TCActivity form = start(false);
        // Pressing with both fields empty flags each of them, not just the first.
        button(form).performClick();
        assertNotNull(error(form, 0));
        assertNotNull(error(form, 1));

        type(form, 0, "Ada Park");
        type(form, 1, "ada@");
        button(form).performClick();
        assertNull(error(form, 0));
        // The name passes, the malformed email gets the localized invalid-email error, and nothing
        // is queued or finished.
        assertEquals(LocalizationManager.get("form_error_invalid_email"), error(form, 1).toString());
        assertFalse(form.isFinishing());
        assertEquals(0, MelvovioDatabase.countAll("formsubmission"));
    }

    @Test
    public void branchingFollowsTheChosenOptionAndTheConfirmationEndsTheForm() {
        TCActivity form = open(start(true), 1);
        assertEquals(LocalizationManager.get("form_action_next"), button(form).getText().toString());
        // Option 0 of the first field's radio group branches to a follow-up screen; option 1,
        // chosen after going back, ends the form.
        choose(form, 0, 0);
        button(form).performClick();
        assertEquals("What did you like?", fieldLabel(form));

        form.onBackPressed();
        choose(form, 0, 1);
        button(form).performClick();
        // The confirmation is an AlertDialogFragment found by its class-name tag; it appears only
        // after the submit is handled, so it is waited for.
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName()) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getName())).getDialog();
        // The submit has already logged its Analytics entry before the dialog is confirmed, and
        // the form is still open.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("sessionrated/form/502")));
        assertFalse(form.isFinishing());

        // Only the dialog's positive button finishes the form, and nothing new is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        waitFor(() -> stored("502").length() == 1);
    }

    @Test
    public void uploadKeepsWhatTheServerDidNotTakeAndShowsARejectedLeadForm() throws Exception {
        TCActivity launcher = start(true);
        // A form opened with a launcher id and a barcode keeps the barcode as the submission's
        // lead code.
        Intent leadForm = new Intent(launcher, TCActivity.class).putExtra("clazz", FormFragment.class.getName())
                .putExtra("launcherid", "35").putExtra("barcode", "LEAD-9999");
        TCActivity form = Robolectric.buildActivity(TCActivity.class, leadForm).setup().get();
        // Toolbar menu item 64 appearing is taken as the form having loaded, before any typing.
        waitFor(() -> ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(64) != null);
        type(form, 0, "Wants a demo");
        button(form).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server rejects the unknown code: the toast names it, the submission stays local with
        // its leadcode, and the server stores nothing for form 505.
        assertEquals("Unknown lead code LEAD-9999", ShadowToast.getTextOfLatestToast());
        assertEquals("LEAD-9999", MelvovioDatabase.listAllOf("formsubmission").get(0).get("leadcode"));
        assertEquals(0, stored("505").length());
        // A second lead kept from offline: the run sends both.
        MelvovioDatabase.getDatabase().execSQL("INSERT INTO formsubmission (id, formid, json, leadcode) SELECT id + 1, formid, json, leadcode FROM formsubmission");

        // Adding the code to the server's leads table makes it accept the lead; the copied local
        // row gives two queued submissions.
        api.server.rows("leads").put(new JSONObject().put("code", "LEAD-9999"));
        // Starting and joining FormSubmitThread makes the upload finish before the checks: both
        // rows are sent and removed locally.
        FormSubmitThread nextRun = new FormSubmitThread(RuntimeEnvironment.getApplication());
        nextRun.start();
        nextRun.join();
        assertEquals(0, MelvovioDatabase.countAll("formsubmission"));
        assertEquals(2, stored("505").length());
        assertEquals("LEAD-9999", stored("505").getJSONObject(0).getString("leadcode"));
        // Tracked with the form's id on submit; the upload tracks each row's id.
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.equals("submittedform/form/505")).count());
    }

    private TCActivity pdfViewer(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class)
                .putExtra("clazz", PdfViewerFragment.class.getName()).putExtra("url", url);
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    @Test
    public void pdfIsDownloadedAndHandedToTheViewerOncePermitted() throws Exception {
        // FileProvider's static root cache is emptied first so its roots come from this test's
        // application folders.
        Screens.clearFileRoots();
        TCActivity viewer = open(start(true), 5);
        // The viewer asks for storage with request code 80; the started permission intent is taken
        // off the queue so the next one read is the viewer's.
        assertEquals(80, shadowOf(viewer).getLastRequestedPermission().requestCode);
        shadowOf(viewer).getNextStartedActivity();
        // Granting starts the download; afterwards an ACTION_VIEW intent of type application/pdf
        // is started and the screen finishes.
        viewer.onRequestPermissionsResult(80, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        byte[] sent = Files.readAllBytes(Paths.get("stubs/server/images/event-guide.pdf"));
        // The bytes read back through the content uri must equal the file the server sent.
        assertArrayEquals(sent, viewer.getContentResolver().openInputStream(view.getData()).readAllBytes());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void pdfScreenClosesWithoutAPdfOrPermission() {
        // The server's url with /api/ replaced by /images/ points at the same PDF.
        TCActivity refused = pdfViewer(api.server.url().replace("/api/", "/images/") + "event-guide.pdf");
        shadowOf(refused).getNextStartedActivity();
        // With permission denied the screen finishes without starting anything.
        refused.onRequestPermissionsResult(80, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
        // An empty url and a url to an HTML page each finish the screen straight after setup.
        assertTrue(pdfViewer("").isFinishing());
        assertTrue(pdfViewer(api.server.url() + "guide.html").isFinishing());
    }
}
