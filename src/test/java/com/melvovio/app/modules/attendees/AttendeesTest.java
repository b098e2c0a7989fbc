/*
 * Robolectric tests of the attendee list and detail screens, run against the ApiServer from the
 * Api rule and a PubNubServer started for each test. Each test starts from a cleared local
 * database, with AppConfig.pubnubOrigin set to the new PubNub server. openList starts the app on
 * an event, clicks the launcher row with the given title, replays the started intent into a new
 * TCActivity and waits until its list has an adapter. rows flattens that adapter into text, so a
 * whole list, headers included, can be compared as one comma-joined string; tap finds a detail
 * cell by its text.
 */
package com.melvovio.app.modules.attendees;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.stubs.PubNubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendeesTest {

    @Rule
    public final Screens.Api api = new Screens.Api();
    private PubNubServer pubnub;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Called with both arguments null before each test; later checks such as
        // countAll("attendees") being 0 count only on what this test adds after it.
        MelvovioDatabase.clearTableWhere(null, null);
        // A new server on a free port for each test; its origin is written to AppConfig before any
        // activity of the test is built.
        pubnub = new PubNubServer(0);
        AppConfig.pubnubOrigin = pubnub.origin();
    }

    @After
    public void stop() {
        // Destroys the application's PubNub client before stopping the server it was pointed at in
        // start().
        TCApplication.getPubNub().forceDestroy();
        pubnub.stop();
    }

    /** Starts the app on the event and opens the list from its launcher of the title. */
    private TCActivity openList(String eventId, String title) {
        AppConfig.eventId = eventId;
        TCActivity start = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(start) instanceof LauncherUtil.LauncherFragment);
        ListView launchers = (ListView) screen(start).getView();
        int position = 0;
        // Linear search by title: the title must be among the launcher rows, since the loop has no
        // bound of its own.
        while (!title.equals(launchers.getAdapter().getItem(position))) {
            position++;
        }
        // The click, with a null view, makes the start activity launch the module; that intent is
        // read back from the start activity's queue.
        launchers.performItemClick(null, position, position);
        return listed(open(shadowOf(start).getNextStartedActivity()));
    }

    private static TCActivity listed(TCActivity activity) {
        // The list screen sets its adapter only after loading, so this waits for any adapter to be
        // set, not for particular rows.
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(TCActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The list's rows: headers and names. */
    private static List<String> rows(TCActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            Object item = list(activity).getAdapter().getItem(i);
            // A ListItem row becomes its title and value joined by a space, so title A and value B
            // read "A B"; every other row is a section header stored as a plain string.
            rows.add(item instanceof ListItem ? ((ListItem) item).getTitle() + " " + ((ListItem) item).getValue() : (String) item);
        }
        return rows;
    }

    /** Waits until the list shows the rows. */
    private static void waitForRows(TCActivity activity, String rows) {
        // Polls until the joined text matches exactly, so both order and headers must agree; a
        // regrouping or filter that finishes after the call is still waited for.
        waitFor(() -> rows.equals(String.join(", ", rows(activity))));
    }

    /** The row's picture once shown: the resource it was made from, -1 for one from its url. */
    private static int picture(TCActivity activity, int position) {
        // Builds a fresh row view for the position instead of reading an on-screen child, then
        // waits until image loading has put a bitmap on its icon.
        ImageView picture = list(activity).getAdapter().getView(position, null, list(activity)).findViewById(R.id.icon);
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
        // The resource id the bitmap was decoded from is what lets a test tell the placeholder
        // icon from a picture loaded by url.
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    private static TCActivity open(Intent intent) {
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    /** Taps the detail's cell with the text. */
    private static void tap(TCActivity detail, String text) {
        ViewGroup cells = detail.findViewById(R.id.cells);
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Each child of R.id.cells is cast to TextView; the first whose text equals the label
            // is clicked.
            if (text.equals(((TextView) cells.getChildAt(i)).getText().toString())) {
                cells.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no cell " + text);
    }

    @Test
    public void listsByNameOrGroupedByCompanyUnderHeadersWithPlaceholders() {
        TCActivity list = openList("1001", "Attendees");

        assertEquals("D, Edsger dijkstra, H, Grace Hopper, Tim Hunt, L, Ada Lovelace, T, Alan Turing", String.join(", ", rows(list)));
        // Row 1 is the first attendee after the first header and shows the attendee placeholder
        // icon.
        assertEquals(R.drawable.icon_attendee, picture(list, 1));

        // The grouped list: by company, the attendees without one last.
        shadowOf(list).clickMenuItem(1);
        // Menu item 1 switches the grouping; the rows are rebuilt in the background, hence the
        // wait.
        waitForRows(list, "ANALYTICAL, Ada Lovelace, BLETCHLEY, Tim Hunt, Alan Turing, NAVY, Grace Hopper, #, Edsger dijkstra");

        // Typing keeps the matching attendees under their headers.
        ((SearchView) list.findViewById(R.id.searchview)).setQuery("bletch", false);
        // The filter keeps only the headers that still have matching attendees, so one header
        // remains for this query.
        waitForRows(list, "BLETCHLEY, Tim Hunt, Alan Turing");
    }

    @Test
    public void aSessionListsItsAttendeesAndSelectedGroupsTheirs() {
        // The stored selection is a comma-led list of group:id entries; two groups narrow the
        // event list to their members, three attendees here.
        app.getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", ",group:801,group:802").commit();
        assertEquals("H, Grace Hopper, L, Ada Lovelace, T, Alan Turing", String.join(", ", rows(openList("1001", "Attendees"))));

        // A session's list ignores the groups.
        Intent session = new Intent(app, TCActivity.class).putExtra("clazz", AttendeeListFragment.class.getName())
                .putExtra("eventid", "1001").putExtra("sessionid", "301");
        // An intent with a sessionid lists only that session's attendees, two here, whatever
        // groups are stored.
        assertEquals("H, Tim Hunt, T, Alan Turing", String.join(", ", rows(listed(open(session)))));
    }

    @Test
    public void searchRequiredEventListsTheServersResults() {
        // Event 1002 sends a start without a user to Login (see StartTest), so a user id is stored
        // first.
        EventSettings.setUserId(app, "504");
        TCActivity list = openList("1002", "Members");
        SearchView search = list.findViewById(R.id.searchview);

        // Before any query the list stays empty, shows its hint, and no dialog has been shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptycontainer).getVisibility());
        assertEquals("Type a name to search", ((TextView) list.findViewById(R.id.empty)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Submitting the query fetches matches from the server; row 2 below is the second result,
        // whose picture came from its url.
        search.setQuery("analytical", true);
        waitForRows(list, "B, Charles Babbage, Ada Byron");
        assertEquals(View.GONE, list.findViewById(R.id.emptycontainer).getVisibility());
        assertEquals(-1, picture(list, 2));

        // Only the attendees of the selected group, and none at all for another text.
        list.getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", ",group:811").commit();
        // The selection is read again on each submit, so the same query now returns only the
        // selected group's member.
        search.setQuery("analytical", true);
        waitForRows(list, "B, Charles Babbage");
        search.setQuery("zuse", true);
        // An empty result both clears the adapter and shows a dialog; the wait covers the two
        // together.
        waitFor(() -> list(list).getAdapter().getCount() == 0 && ShadowDialog.getLatestDialog() != null);
        assertEquals("No attendees found", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Search results are shown but not stored in the local attendees table.
        assertEquals(0, MelvovioDatabase.countAll("attendees"));
    }

    @Test
    public void detailActionsOpenTheirAppsAndScreensMessagesNeedALogin() {
        TCActivity list = openList("1001", "Attendees");
        // Position 3 in the name-sorted list is the second attendee under the "H" header; the
        // click starts the detail with the attendee id as an extra.
        list(list).performItemClick(null, 3, 3);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Navigation.ATTENDEE_DETAIL + " 701", intent.getStringExtra("clazz") + " " + intent.getStringExtra("attendeeid"));
        TCActivity detail = open(intent);
        assertEquals("Grace Hopper", ((TextView) detail.findViewById(R.id.text)).getText().toString());
        // The first cell shows a field's label and value as "Label: value".
        assertEquals("Rank: Rear admiral", ((TextView) ((ViewGroup) detail.findViewById(R.id.cells)).getChildAt(0)).getText().toString());

        tap(detail, "Add to contacts");
        Intent contact = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Grace Hopper / +1 555 0101", contact.getStringExtra(ContactsContract.Intents.Insert.NAME) + " / "
                + contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        tap(detail, "Call");
        // The dialled number is URI-encoded: "+" becomes %2B and each space %20.
        assertEquals("tel:%2B1%20555%200101", shadowOf(detail).getNextStartedActivity().getDataString());
        tap(detail, "Email");
        assertEquals("mailto:grace@navy.example", shadowOf(detail).getNextStartedActivity().getDataString());
        tap(detail, "Facebook");
        // The social link is passed as the url extra of the started intent, not as its data.
        assertEquals("https://www.facebook.com/gracehopper", shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
        tap(detail, "Notes");
        Intent notes = shadowOf(detail).getNextStartedActivity();
        assertEquals(Navigation.NOTES + " 701 Grace Hopper", notes.getStringExtra("clazz") + " " + notes.getStringExtra("typeid") + " " + notes.getStringExtra("displayTitle"));

        // Without a stored user id the cell starts Login; once an id is set, the same cell opens
        // the send-message screen for attendee 701.
        tap(detail, "Send message");
        assertEquals(Login.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        EventSettings.setUserId(app, "501");
        tap(detail, "Send message");
        Intent message = shadowOf(detail).getNextStartedActivity();
        assertEquals(Navigation.SEND_MESSAGE + " 701", message.getStringExtra("clazz") + " " + message.getStringExtra("attendeeid"));

        // No chat with the attendee's registrant yet: one is made and opened.
        tap(detail, "Chat");
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(Navigation.CONVERSATION, chat.getStringExtra("clazz"));
        assertTrue(detail.isFinishing());
        assertEquals(1, MelvovioDatabase.countFiltered("conversationparticipant", "conversationid = ? AND registrantid = '503'",
                new String[]{chat.getStringExtra("id")}));
    }

    @Test
    public void documentOpensOnceStorageIsGrantedAndARegistrantShowsItsAttendee() {
        openList("1001", "Attendees");
        // The detail opened by registrant id ("id") instead of attendee id resolves to the same
        // attendee.
        Intent registrant = new Intent(app, TCActivity.class).putExtra("clazz", Navigation.ATTENDEE_DETAIL).putExtra("id", "503");
        TCActivity detail = open(registrant);
        assertEquals("Grace Hopper", ((TextView) detail.findViewById(R.id.text)).getText().toString());

        // One of the two permissions denied: nothing opens.
        tap(detail, "COBOL manual");
        // Tapping the document asks for the two storage permissions with request code 80.
        assertEquals(80, shadowOf(detail).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With one permission denied, the only started intent is the permission request itself;
        // the queue is empty after it, so no viewer opened.
        detail.onRequestPermissionsResult(80, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(detail).getNextStartedActivity().getAction());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // A fresh detail is opened so the second attempt starts with a clean intent queue.
        TCActivity again = open(registrant);
        tap(again, "COBOL manual");
        again.onRequestPermissionsResult(80, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent view = shadowOf(again).getNextStartedActivity();
        // With both permissions granted, the document's url is opened with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://docs.melvovio.example/cobol-manual.pdf", view.getAction() + " " + view.getDataString());
    }
}
