/*
 * Robolectric tests of ContactManager against the Screens.Api rule's server and the local
 * MelvovioDatabase. They cover fetching and sorting connected contacts, discovery, contact
 * requests, registrant download, discoverability, badge checks with contact-exchange upload, CSV
 * and device export, notes, and the error codes reported on failure. Results come back
 * asynchronously through LiveData held by the callback objects. next waits for a fresh value after
 * clearing the old one, and posted only drains the main looper. Each test starts with event 1001
 * and user 501, and most first download the event's registrants, since the manager reads them from
 * the local tables.
 */
package com.melvovio.app.modules.networking.contact;

import static com.melvovio.app.Screens.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.loopd.sdk.beacon.model.Beacon;
import com.melvovio.app.Screens;
import com.melvovio.app.modules.networking.helper.BadgeCallback;
import com.melvovio.app.modules.networking.helper.ContactResultCallback;
import com.melvovio.app.modules.networking.helper.DiscoverCallback;
import com.melvovio.app.modules.networking.helper.DiscoverableCallback;
import com.melvovio.app.modules.networking.helper.RequestCallback;
import com.melvovio.app.modules.networking.helper.Result;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.download.RegistrantDownloader;
import com.melvovio.app.utils.settings.EventSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    @Rule
    public final Screens.Api api = new Screens.Api();
    private Application app;
    private ContactManager manager;
    // The manager holds its callback weakly: the test keeps them.
    private ContactResultCallback contacts;
    /**
     * Each callback exposes the LiveData the manager posts into; the tests read results only
     * through these.
     */
    private final DiscoverCallback discover = new DiscoverCallback();
    private final RequestCallback requests = new RequestCallback();
    private final BadgeCallback badge = new BadgeCallback();
    private final MutableLiveData<String> discoverable = new MutableLiveData<>();
    /**
     * The method reference turns discoverability results into LiveData values, so next can wait on
     * them like the other callbacks.
     */
    private final DiscoverableCallback onDiscoverable = discoverable::setValue;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This runs before the event, user and manager are set up, so each test begins from the
        // state this call leaves.
        MelvovioDatabase.clearTableWhere(null, null);
        AppSettings.getInstance().setCurrentEvent(app, "1001");
        // 501 is the signed-in user; discovery results are expected to leave this id out.
        EventSettings.setUserId(app, "501");
        manager = new ContactManager(app);
        contacts = new ContactResultCallback(app);
    }

    /** Starts the call and waits for the LiveData's next value. */
    private static <T> T next(MutableLiveData<T> data, Runnable call) {
        // Clearing first keeps the wait from returning a value left by an earlier call; a call
        // that posts only null never satisfies the wait.
        data.setValue(null);
        call.run();
        waitFor(() -> data.getValue() != null);
        return data.getValue();
    }

    /** Runs the call and returns the value it posted. */
    private static <T> T posted(LiveData<T> data, Runnable call) {
        // Suits calls that post their result to the main looper: idling runs those posts. Nothing
        // is cleared first, so a call that posts nothing returns the old value.
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        return data.getValue();
    }

    private static String code(Object result) {
        // Some calls report a Result and others a bare code string; any other type fails the cast.
        return result instanceof Result ? ((Result) result).getCode() : (String) result;
    }

    private static List<String> ids(List<TCObject> rows) {
        List<String> ids = new ArrayList<>();
        for (TCObject row : rows) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    private static TCObject contact(String id) {
        TCObject contact = new TCObject();
        // Only the id is filled, which is all the send, cancel and delete calls need here.
        contact.fields.put("id", id);
        return contact;
    }

    private void fetchContacts() {
        // Registrants must be in the local tables before fetching, or there is nothing to match
        // the connections against.
        new RegistrantDownloader(app, "1001").download();
        next(contacts.getConnectedMap(), () -> manager.fetchContactsAsync(contacts));
    }

    private static void insert(String table, String... columnValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value; an odd count fails on the last index.
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put(columnValues[i], columnValues[i + 1]);
        }
        MelvovioDatabase.insertRow(table, values);
    }

    @Test
    public void fetchesConnectedContactsAndLoadsThemSorted() {
        fetchContacts();
        List<TCObject> fetched = contacts.getConnectedMap().getValue().get("SORT_DEFAULT");

        // Default order lists 502 then 505, and each load below republishes the map under its own
        // sort key.
        assertEquals(asList("502", "505"), ids(fetched));
        assertEquals("Compilers,Sailing", fetched.get(0).get("interests"));
        // By date 505 comes first; name order matches the default, while first name and company
        // both put 505 first.
        assertEquals(asList("505", "502"), ids(posted(contacts.getConnectedMap(), () -> manager.loadConnectedByDate(contacts)).get("SORT_MOST_RECENT")));
        assertEquals(asList("502", "505"), ids(posted(contacts.getConnectedMap(), () -> manager.loadConnectedByName(contacts)).get("SORT_LAST_NAME")));
        assertEquals(asList("505", "502"), ids(posted(contacts.getConnectedMap(), () -> manager.loadConnectedByFirstName(contacts)).get("SORT_FIRST_NAME")));
        assertEquals(asList("505", "502"), ids(posted(contacts.getConnectedMap(), () -> manager.loadConnectedByCompany(contacts)).get("SORT_COMPANY")));
    }

    @Test
    public void discoversTheEventAndScannedBadgesLeavingOutTheUser() {
        fetchContacts();
        List<TCObject> event = next(discover.getSortedByKey(), () -> manager.discoverForEventAsync(discover)).get("SORT_DEFAULT");

        // Everyone at the event except the user, in this order, with 502 already marked connected.
        assertEquals(asList("503", "502", "504", "506"), ids(event));
        assertEquals("connected", event.get(1).get("status"));
        assertEquals(asList("504", "506", "503", "502"), ids(posted(discover.getSortedByKey(), () -> manager.loadEventByCompany(discover)).get("SORT_COMPANY")));
        // Of badges B-501 and B-504 only one counts, since B-501 is the user's own; 504 alone is
        // listed.
        assertEquals(1, (int) next(discover.getCount(), () -> manager.discoverForBadgesAsync(discover, asList("B-501", "B-504"))));
        assertEquals(asList("504"), ids(discover.getSortedContacts().getValue().get("SORT_DEFAULT")));
    }

    @Test
    public void sendsAnswersCancelsAndDeletesRequests() {
        fetchContacts();
        // The sent request to 506 then shows in the sent map, and the pending count reports the 2
        // incoming requests, 503 and 504.
        assertEquals("ERROR_SENT_REQUEST_SUCCESS", code(next(discover.getResult(), () -> manager.sendRequestAsync(discover, contact("506")))));
        assertEquals(2, (int) next(contacts.getPendingCount(), () -> manager.discoverForBadgesAsyncRequest(contacts)));
        assertEquals(asList("506"), ids(contacts.getSentMap().getValue().get("SORT_DEFAULT")));
        List<TCObject> pending = posted(requests.getPendingContacts(), () -> manager.loadPendingContacts(requests));
        assertEquals(asList("503", "504"), ids(pending));

        // Accepting 503 and denying 504 leaves no pending requests, as getPendingCount confirms.
        assertEquals("ERROR_ACCEPT_REQUEST_SUCCESS", code(next(requests.getResult(), () -> manager.acceptRequestWithCallback(requests, pending.get(0)))));
        assertEquals("ERROR_DENY_REQUEST_SUCCESS", code(next(requests.getResult(), () -> manager.denyRequestWithCallback(requests, pending.get(1)))));
        assertEquals(0, manager.getPendingCount());
        assertEquals("ERROR_CANCEL_REQUEST_SUCCESS", code(next(contacts.getResult(), () -> manager.cancelRequestAsync(contacts, contact("506")))));
        assertEquals("ERROR_CONTACT_DELETE_SUCCESS", code(next(contacts.getResult(), () -> manager.deleteContactAsync(contacts, contact("502")))));

        // After the cancel and delete, the connections are 505 and the newly accepted 503; 502 is
        // gone and nothing remains sent or pending.
        assertEquals(asList("505", "503"), ids(next(contacts.getConnectedMap(), () -> manager.fetchContactsAsync(contacts)).get("SORT_DEFAULT")));
        assertEquals(0, (int) next(contacts.getPendingCount(), () -> manager.discoverForBadgesAsyncRequest(contacts)));
        assertTrue(contacts.getSentMap().getValue().get("SORT_DEFAULT").isEmpty());
    }

    @Test
    public void downloadsTheEventsRegistrantsAndRefreshesContacts() {
        // The download reports a bare string code and stores 6 registrant rows for event 1001; the
        // contacts are refreshed along the way.
        assertEquals("DOWNLOAD_REGISTRANT_SUCCESS", next(contacts.getResult(), () -> manager.downloadRegistrantsAsync(contacts)));
        assertEquals(6, MelvovioDatabase.countRows("registrant", "eventid", "1001"));
        assertTrue(manager.hasConnectedContacts());
    }

    @Test
    public void updatesDiscoverabilityOnTheServerAndLocally() {
        new RegistrantDownloader(app, "1001").download();
        // After a download the user counts as discoverable until the update below turns it off.
        assertTrue(manager.isDiscoverable(app));

        assertEquals("ERROR_UPDATE_DISCOVERABLE_SUCCESS", next(discoverable, () -> manager.updateDiscoverableAsync(onDiscoverable, false)));
        assertFalse(manager.isDiscoverable(app));
        // Seen from user 502, the undiscoverable user 501 is missing from discovery.
        EventSettings.setUserId(app, "502");
        assertFalse(ids(next(discover.getSortedByKey(), () -> manager.discoverForEventAsync(discover)).get("SORT_DEFAULT")).contains("501"));
    }

    @Test
    public void checksTheScannedBadgeAndUploadsItsContactExchange() throws Exception {
        new RegistrantDownloader(app, "1001").download();
        Beacon beacon = new Beacon("B-501", true);
        // Beacon B-501 returns a success code that carries the same beacon back as its data.
        Result found = (Result) next(badge.getResult(), () -> manager.getBadgeIdAsync(badge, beacon));

        assertEquals("ERROR_GET_BADGE_ID_SUCCESS_START_CONTACT_EXCHANGE_DATA", found.getCode());
        assertEquals(beacon, found.getData());
        // Badge B-503, and B-501 built with false, fail with bare codes for an unknown badge and
        // no data found.
        assertEquals("ERROR_GET_BADGE_ID_UNKNOWN_BADGE", next(badge.getResult(), () -> manager.getBadgeIdAsync(badge, new Beacon("B-503", true))));
        assertEquals("ERROR_GET_BADGE_ID_NO_DATA_FOUND", next(badge.getResult(), () -> manager.getBadgeIdAsync(badge, new Beacon("B-501", false))));

        Result exchange = new Result("", asList("B-503", "B-504"), "B-501");
        // Uploading two scanned badges for B-501 reports 2 as its data, and the server then holds
        // two relationship rows for that badge.
        Result uploaded = (Result) next(badge.getResult(), () -> manager.uploadContactExchangeAsync(badge, exchange));
        assertEquals("ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS", uploaded.getCode());
        assertEquals(2, uploaded.getData());
        assertEquals(2, api.server.rows("relationships", "badgeId", "B-501").length());
    }

    @Test
    public void exportsConnectedContactsToCsvAndToTheDevice() throws Exception {
        // File roots are cleared first so an earlier export cannot make the file appear to exist.
        Screens.clearFileRoots();
        fetchContacts();
        // A note on 502 fills that contact's NOTE column; the other contact's note is empty.
        manager.saveNoteLocal("n1", "Keynote", "Met at the keynote", "registrants", "502", "501", "g1", "2");

        manager.exportContactsCsv(contacts);
        // The file starts with a byte-order mark and quotes every field, header first, then one
        // row per connected contact.
        assertEquals(asList("\uFEFF\"NAME\",\"EMAIL\",\"TITLE\",\"COMPANY\",\"NOTE\"",
                "\"Grace Hopper\",\"grace@example.com\",\"Admiral\",\"Navy Labs\",\"Met at the keynote\"",
                "\"Barbara Liskov\",\"barbara@example.com\",\"Professor\",\"Massachusetts Tech\",\"\""),
                Files.readAllLines(new File(app.getFilesDir(), "ContactsExport.csv").toPath()));
        // The export also starts a chooser whose wrapped intent carries the text/csv type.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("text/csv", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        manager.saveConnectedContactsToDevice(contacts);
        // Saving the two connected contacts records four operations for the contacts provider
        // authority.
        assertEquals(4, shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
    }

    @Test
    public void theCsvExportStaysInTheAppsOwnFiles() throws Exception {
        Screens.clearFileRoots();
        manager.exportContactsCsv(contacts);
        assertTrue(new File(app.getFilesDir(), "ContactsExport.csv").exists());
        // The export goes to the app's own files directory and nothing is written to external
        // storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ContactsExport.csv").exists());
    }

    @Test
    public void readsTheNetworkingFlagsAndRegistrantDetails() {
        fetchContacts();
        // Networking is off until launcher rows exist; it reads true once the two launcher rows
        // are inserted.
        assertFalse(manager.canUseNetworking());
        insert("launchers", "eventid", "1001", "moduletypeid", "35");
        insert("launchers", "eventid", "1002", "moduletypeid", "100");
        assertTrue(manager.canUseNetworking());

        // Interests, moods and the registrant's surname are read back from the downloaded
        // registrant 502.
        assertEquals("Compilers,Sailing", manager.getInterests("1001", "502").get("interests"));
        assertEquals("Curious", manager.getEventContactsForRegistrant("1001", "502").get("moods"));
        assertEquals("Hopper", manager.getRegistrantLiveData("1001", "502").getValue().get("name"));
    }

    @Test
    public void addsSavesReadsAndRemovesNotes() throws Exception {
        new RegistrantDownloader(app, "1001").download();
        // The remote note is stored on the server under guid g1 together with the signed-in user's
        // email.
        assertEquals("success", manager.addNoteRemote("n1", "Keynote", "Met at the keynote", "registrants", "502", "501", "g1", "2"));
        assertEquals("ada@example.com", api.server.rows("notes", "guid", "g1").getJSONObject(0).optString("email"));
        manager.saveNoteLocal("n1", "Keynote", "Met at the keynote", "registrants", "502", "501", "g1", "2");
        // Saving again with the same guid replaces the text, so both reads return the second text.
        manager.saveNoteLocal("n1", "Keynote", "Talk about compilers", "registrants", "502", "501", "g1", "2");

        assertEquals("Talk about compilers", manager.getNote("502").get("text"));
        assertEquals("Talk about compilers", manager.getNoteLiveData("502", "2").getValue().get("text"));
        manager.removeNoteRemote("g1");
        assertEquals(0, api.server.rows("notes").length());
        // Removing by guid empties the server's notes, and the local note text reads null
        // afterwards.
        assertNull(manager.getNote("502").get("text"));
    }

    @Test
    public void reportsOfflineFailedAndEmptyCalls() {
        new RegistrantDownloader(app, "1001").download();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the test can restore it after the offline calls.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, discovery reports a bare code while sending reports a Result; each names the
        // missing connection.
        assertEquals("ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE", next(discover.getResult(), () -> manager.discoverForEventAsync(discover)));
        assertEquals("ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE", code(next(discover.getResult(), () -> manager.sendRequestAsync(discover, contact("506")))));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, an id with no registrant gives the unknown-error code; with the server
        // stopped, cancelling fails the same way.
        assertEquals("ERROR_SENT_REQUEST_UNKNOWN", code(next(discover.getResult(), () -> manager.sendRequestAsync(discover, contact("999")))));
        api.server.stop();
        assertEquals("ERROR_CANCEL_REQUEST_UNKNOWN", next(contacts.getResult(), () -> manager.cancelRequestAsync(contacts, contact("506"))));
    }

    @Test
    public void aTaskThatThrowsReportsAnUnknownError() {
        // With this settings row present the fetch task throws, and the manager reports it as
        // ERROR_UNKNOWN instead of leaving the callback silent.
        insert("networkingSettings", "eventid", "1001", "showinterests", "yes");
        assertEquals("ERROR_UNKNOWN", next(contacts.getResult(), () -> manager.fetchContactsAsync(contacts)));
    }
}
