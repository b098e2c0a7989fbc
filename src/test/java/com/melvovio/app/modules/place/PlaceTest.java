/*
 * Robolectric tests of the Places list and the place detail for event 1001, with data loaded from
 * the Screens.Api rule's server. openPlaces opens the launcher's fourth row and waits until the
 * list has an adapter. openFirstDetail then opens the first place and waits for its map marker.
 * The tests check list rows, the group filter dialog, the detail's cells, gallery and map, and the
 * intents started for the gallery, maps and share. A few tests change the server's rows before
 * opening so that the detail shows other data.
 */
package com.melvovio.app.modules.place;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.aventri.scc73mobileapp8199.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.views.Cell;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    @Rule
    public final Screens.Api api = new Screens.Api();

    @Before
    public void startServer() throws Exception {
        // The event id is static and read at startup, so it is set before each test builds an
        // activity.
        AppConfig.eventId = "1001";
    }

    /** Starts the app and opens the launcher's Places; returns the place list's activity. */
    private TCActivity openPlaces() {
        TCActivity start = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(start) instanceof LauncherUtil.LauncherFragment);
        ListView launchers = (ListView) screen(start).getView();
        // Places is expected at launcher position 3 for this event.
        launchers.performItemClick(null, 3, 3);
        TCActivity places = Robolectric.buildActivity(TCActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The list gets its adapter only once the places have loaded; until then shownPlaces
        // returns null and the wait keeps polling.
        waitFor(() -> shownPlaces(places) != null);
        return places;
    }

    private static ListView shownPlaces(TCActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter() == null ? null : list;
    }

    /** Opens the first place's detail from the list; returns its activity once its map has the marker. */
    private TCActivity openFirstDetail() {
        TCActivity places = openPlaces();
        shownPlaces(places).performItemClick(null, 0, 0);
        TCActivity detail = Robolectric.buildActivity(TCActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
        // An empty marker list means the map has not been filled yet, so the detail is returned
        // only after the marker is drawn.
        waitFor(() -> !map(detail).markers.isEmpty());
        return detail;
    }

    private static GoogleMap map(TCActivity detail) {
        // A one-element array lets the lambda store the map that getMapAsync delivers later;
        // waitFor polls until it arrives.
        GoogleMap[] map = new GoogleMap[1];
        ((PlaceDetailFragment) screen(detail)).mapFragment.getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsTheEventsPlacesAndATapOpensTheDetail() {
        TCActivity places = openPlaces();
        ListView list = shownPlaces(places);
        // Three places are listed, each with its title and address; the divider uses the
        // cellSeparator colour.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Convention Centre", text(first, R.id.text));
        assertEquals("1 Harbour Road, Melbourne", text(first, R.id.sub1));
        assertEquals("Night Market", ((ListItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals(places.getResources().getColor(R.color.cellSeparator), ((ColorDrawable) list.getDivider()).getColor());

        // The third place opens the detail with its fragment class, id 5402 and title as extras.
        list.performItemClick(null, 2, 2);
        Intent detail = shadowOf(places).getNextStartedActivity();
        assertEquals(PlaceDetailFragment.class.getName(), detail.getStringExtra("clazz"));
        assertEquals("5402", detail.getStringExtra("id"));
        assertEquals("Riverside Hotel", detail.getStringExtra("title"));
    }

    @Test
    public void filterShowsTheChosenGroupsPlacesAndAllShowsEveryPlace() {
        TCActivity places = openPlaces();
        // Menu item 5781 opens a dialog of three filter entries; entry 2 leaves one place, and
        // entry 0 restores all three.
        shadowOf(places).clickMenuItem(5781);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 2, 2);
        waitFor(() -> shownPlaces(places).getAdapter().getCount() == 1);
        assertEquals("Riverside Hotel", ((ListItem) shownPlaces(places).getAdapter().getItem(0)).getTitle());

        shadowOf(places).clickMenuItem(5781);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> shownPlaces(places).getAdapter().getCount() == 3);
    }

    @Test
    public void detailShowsThePlaceItsImagesAndMapAndOpensItInMaps() throws Exception {
        // The image URL is the server URL with its /api/ path swapped for /images/.
        String image = api.server.url().replace("/api/", "/images/") + "event-splash.png";
        // An image metavalue on place 5401 gives the detail a gallery cell ahead of its other
        // cells.
        api.server.rows("metavalues").put(new JSONObject().put("eventid", "1001").put("parentType", "place").put("parentId", "5401")
                .put("type", "image").put("name", "Hall").put("value", image));
        TCActivity detail = openFirstDetail();

        assertEquals("Convention Centre", text(detail.getWindow().getDecorView(), R.id.naamEvent));
        assertEquals("1 Harbour Road, Melbourne", text(detail.getWindow().getDecorView(), R.id.address));
        ViewGroup cells = detail.findViewById(R.id.cells);
        // Three cells: the gallery, the description with its link span, and the opening hours.
        assertEquals(3, cells.getChildCount());
        TextView info = ((Cell) cells.getChildAt(1)).textView;
        assertEquals("The summit's venue. See the venue guide.", info.getText().toString());
        assertEquals("https://example.org/venue", ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class)[0].getURL());
        assertEquals("Opening hours\n8:00 - 18:00", ((Cell) cells.getChildAt(2)).textView.getText().toString());
        // Tapping the gallery cell opens Gallery with the image URLs joined, each followed by a
        // comma.
        cells.getChildAt(0).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(image + ",", gallery.getStringExtra("urls"));

        GoogleMap map = map(detail);
        MarkerOptions marker = map.markers.get(0);
        // The marker must sit at the place's coordinates, within 1e-9, and carry an icon.
        assertEquals(-37.8255, marker.getPosition().latitude, 1e-9);
        assertEquals(144.9533, marker.getPosition().longitude, 1e-9);
        assertNotNull(marker.getIcon());
        // A map click first asks in a dialog; only the positive button starts the geo intent,
        // which encodes the name's space as %20.
        map.clickListener.onMapClick(marker.getPosition());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent maps = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(Uri.parse("geo:-37.8255,144.9533?q=-37.8255,144.9533(Convention%20Centre)"), maps.getData());
    }

    @Test
    public void detailBuiltAgainByAChangeStillAsksToOpenTheMap() {
        TCActivity places = openPlaces();
        shownPlaces(places).performItemClick(null, 0, 0);
        ActivityController<TCActivity> detail = Robolectric.buildActivity(TCActivity.class, shadowOf(places).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the activity, and the map button must still raise its
        // dialog afterwards.
        detail.recreate();
        detail.get().findViewById(R.id.viewMap).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void placeWithoutCoordinatesShowsItsCellsAndNoMarker() throws Exception {
        // Blank coordinates on the server row for 5401, set before opening, leave the map without
        // a marker while the cells are still built.
        api.server.rows("places", "id", "5401").getJSONObject(0).put("lat", "").put("lng", "");
        TCActivity places = openPlaces();
        shownPlaces(places).performItemClick(null, 0, 0);
        TCActivity detail = Robolectric.buildActivity(TCActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
        ViewGroup cells = detail.findViewById(R.id.cells);
        assertEquals("Opening hours\n8:00 - 18:00", ((Cell) cells.getChildAt(cells.getChildCount() - 1)).textView.getText().toString());
        assertTrue(map(detail).markers.isEmpty());
    }

    @Test
    public void shareSendsTheTitleAndTheDirectionsLink() {
        TCActivity detail = openFirstDetail();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The share item is added to the toolbar later, so the test waits for it before clicking.
        waitFor(() -> toolbar.getMenu().findItem(5782) != null);
        shadowOf(detail).clickMenuItem(5782);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title and a directions URL whose address is URL-encoded, with a
        // space as %20 and a comma as %2C.
        assertEquals("Convention Centre https://www.google.com/maps/dir/?api=1&destination=1%20Harbour%20Road%2C%20Melbourne", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
