/*
 * Robolectric tests of favorites: the favorite Cell on an attendee detail, the email a favorite is
 * tied to, the Favorites launcher list, and syncing with the server. Each test clears the local
 * database, starts the app on event 1001 and waits for the launcher, keeping that start activity
 * for later launcher clicks. Details are opened directly by intent, and dialogs are read as
 * ShadowDialog's latest dialog. held reads what the ApiServer stored for this device id, so the
 * server side of a sync can be compared as one space-joined string.
 */
package com.melvovio.app.modules.favorites.ui;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.settings.EventSettings;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.InputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Server table the favorites are synced to; held filters its rows by deviceid.
     */
    private static final String FAVORITES = "device_favorites";
    @Rule
    public final Screens.Api api = new Screens.Api();
    private final Context app = RuntimeEnvironment.getApplication();
    private TCActivity start;

    @Before
    public void start() throws Exception {
        MelvovioDatabase.clearTableWhere(null, null);
        AppConfig.eventId = "1001";
        start = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(start) instanceof LauncherUtil.LauncherFragment);
    }

    private static TCActivity open(Intent intent) {
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    private TCActivity detail(String attendeeId) {
        return open(new Intent(app, TCActivity.class).putExtra("clazz", Navigation.ATTENDEE_DETAIL).putExtra("attendeeid", attendeeId));
    }

    /** The detail's favorite cell: the one Cell among its cells. */
    private static Cell favorite(TCActivity detail) {
        ViewGroup cells = detail.findViewById(R.id.cells);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i) instanceof Cell) {
                return (Cell) cells.getChildAt(i);
            }
        }
        // Null when the detail has no Cell, which the first test's last assertion relies on.
        return null;
    }

    private static InputDialog dialog() {
        // Tests call this only while an InputDialog is the latest dialog; any other dialog would
        // fail the cast.
        return (InputDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(InputDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(InputDialog dialog, int button) {
        dialog.findViewById(button).performClick();
    }

    private static void type(String text) {
        ((EditText) dialog().findViewById(android.R.id.edit)).setText(text);
        // button1 is the positive button; pressing it submits the text just typed into
        // android.R.id.edit.
        press(dialog(), android.R.id.button1);
    }

    /** The API stand-in's rows of the table for this device: the columns' values, one row after another. */
    private String held(String table, String... columns) {
        StringBuilder held = new StringBuilder();
        try {
            // Server rows of the table whose deviceid is this device's id; each row adds the named
            // columns in order, so table_value, tableid and email give "attendees 701 " followed
            // by the address.
            JSONArray rows = api.server.rows(table, "deviceid", DeviceUtil.getDeviceId(app));
            for (int i = 0; i < rows.length(); i++) {
                for (String column : columns) {
                    held.append(rows.getJSONObject(i).getString(column)).append(' ');
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // trim drops the space after the last value; no rows give the empty string.
        return held.toString().trim();
    }

    @Test
    public void cellAddsWithTheShowAlertAndRemovesOnlyWithAFavoritesModule() {
        // With an email already stored, the first tap adds the favorite at once and shows the
        // confirmation instead of asking for an email.
        EventSettings.setUserEmail(app, "grace@fan.example");
        TCActivity detail = detail("701");
        assertEquals("Add to Favorites", favorite(detail).textView.getText().toString());

        favorite(detail).performClick();
        assertEquals("Remove from Favorites", favorite(detail).textView.getText().toString());
        assertEquals("Added to your Favorites.", message(dialog()));
        // The negative button is labelled to open Favorites; pressing it closes the dialog and
        // starts the Favorites module for the event.
        assertEquals("Show Favorites", ((TextView) dialog().findViewById(android.R.id.button2)).getText().toString());
        press(dialog(), android.R.id.button2);
        assertFalse(dialog().isShowing());
        Intent shown = shadowOf(detail).getNextStartedActivity();
        assertEquals(Navigation.MODULE_FAVORITES + " 1001 Favorites", shown.getStringExtra("clazz") + " " + shown.getStringExtra("eventid") + " " + shown.getStringExtra("title"));

        // Removing asks nothing.
        favorite(detail).performClick();
        assertEquals("Add to Favorites", favorite(detail).textView.getText().toString());
        assertFalse(dialog().isShowing());

        // After deleting the launchers rows with moduletypeid 74, a newly opened detail has no
        // favorite cell at all.
        MelvovioDatabase.deleteWhereEquals("launchers", "moduletypeid", "74");
        assertEquals(null, favorite(detail("701")));
    }

    @Test
    public void emailIsAskedFirstValidatedAndCancelAsksAgain() {
        // No email is stored here, so the first tap shows an EmailDialog instead of adding.
        TCActivity detail = detail("701");
        favorite(detail).performClick();
        InputDialog email = dialog();
        assertTrue(email instanceof EmailDialog);

        // An invalid address only shows a toast; the dialog stays open.
        type("grace at navy");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(email.isShowing());

        // Cancelling shows a prompt asking again; its positive button brings the same EmailDialog
        // back.
        press(email, android.R.id.button2);
        assertEquals("Your favorites are kept with your email address. Enter it now?", message(dialog()));
        press(dialog(), android.R.id.button1);
        assertTrue(email.isShowing());

        // A valid address is stored in EventSettings, completes the waiting add, and is sent to
        // the server with the favorite.
        type("grace@navy.example");
        assertEquals("grace@navy.example", EventSettings.getUserEmail(app));
        assertEquals("Remove from Favorites", favorite(detail).textView.getText().toString());
        waitFor(() -> "attendees 701 grace@navy.example".equals(held(FAVORITES, "table_value", "tableid", "email")));

        // A new address: it is submitted and the favorites are sent again with it.
        new EmailDialog(detail, null, null).show();
        // A new address entered in a fresh EmailDialog resends the favorite under it and is also
        // recorded in submittedemails.
        type("grace@fleet.example");
        waitFor(() -> "attendees 701 grace@fleet.example".equals(held(FAVORITES, "table_value", "tableid", "email")));
        waitFor(() -> "grace@fleet.example".equals(held("submittedemails", "email")));
    }

    @Test
    public void launcherListsTheEventsFavoritesUnderTheirHeaders() {
        EventSettings.setUserEmail(app, "grace@fan.example");
        favorite(detail("701")).performClick();
        // Only the event's favorites that are not removed.
        for (String[] row : new String[][]{{"Booth 1001", "1001", "0"}, {"Booth 1002", "1002", "0"}, {"Removed", "1001", "1"}}) {
            // Three extra rows: one for another event and one marked deleted, so only the first
            // may appear in the list.
            ContentValues other = new ContentValues();
            other.put("tableid", row[0]);
            other.put("eventid", row[1]);
            other.put("table_value", "other");
            other.put("isDeleted", row[2]);
            MelvovioDatabase.insertRow("favoritesv2", other);
        }

        ListView launchers = (ListView) screen(start).getView();
        // Launcher row 4 opens the Favorites list as a new activity, replayed from the start
        // screen's queue.
        launchers.performItemClick(null, 4, 4);
        ListView list = open(shadowOf(start).getNextStartedActivity()).findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            rows.append(row instanceof ListItem ? ((ListItem) row).getTitle() + " " + ((ListItem) row).getValue() : row).append(", ");
        }
        // Expected: an "Attendees" header, the favorited attendee, an "Other" header and the booth
        // row; the booth row has only a tableid, so its value prints as null.
        assertEquals("Attendees, Hopper Navy, Other, Booth 1001 null, ", rows.toString());
        // Header rows are disabled, so they cannot be clicked.
        assertFalse(list.getAdapter().isEnabled(0));
    }

    @Test
    public void syncSendsChangesAndMarksThemSynced() {
        EventSettings.setUserEmail(app, "grace@fan.example");
        TCActivity detail = detail("701");
        favorite(detail).performClick();
        // The background sync marks the sent row isSynced=1; the wait ends once exactly one row
        // carries it.
        waitFor(() -> MelvovioDatabase.countRows("favoritesv2", "isSynced", "1") == 1);
        assertEquals("attendees 701 grace@fan.example", held(FAVORITES, "table_value", "tableid", "email"));

        favorite(detail).performClick();
        // After removal the local table empties, and the server then holds no rows for this
        // device.
        waitFor(() -> MelvovioDatabase.countAll("favoritesv2") == 0);
        assertEquals("", held(FAVORITES, "tableid"));
    }
}
