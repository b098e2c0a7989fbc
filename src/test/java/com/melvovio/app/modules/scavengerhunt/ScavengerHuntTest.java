/*
 * Robolectric tests for ScavengerHuntFragment: openHunt starts the app, taps the launcher's third
 * item and opens the hunt intent it produces. opened drains started intents until one matches, and
 * openRow opens the nested hunt of a list row. scan drives the scanner screen and feeds its result
 * back to the hunt, and syncDone joins the app's ScavengerHuntSync$SyncThread threads so the stub
 * API's "scavengerhunt_scans" rows and the local "scavengerhunt_queue" are final before
 * assertions. The tests cover the splash shown once, nested groups and item icons, recorded,
 * duplicate and unknown codes, the congratulations dialog or web page, and queued scans sent
 * later.
 */
package com.melvovio.app.modules.scavengerhunt;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtil;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;
import com.melvovio.stubs.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScavengerHuntTest {

    @Rule
    public final Screens.Api api = new Screens.Api();

    @Before
    public void startServer() throws Exception {
        // Event 1001 selects the hunt data that the stub serves and that the scans are sent with.
        AppConfig.eventId = "1001";
        // The database outlives a test; the app's start imports the event again.
        MelvovioDatabase.clearTableWhere(null, null);
    }

    @After
    public void stopServer() throws InterruptedException {
        // Joining the sync threads after each test keeps a send still in flight from writing into
        // the next test's freshly cleared database.
        syncDone();
    }

    private static TCActivity open(Intent intent) {
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    /** The next screen the activity opened that is the class (a TCActivity's clazz or an activity). */
    private static Intent opened(Activity activity, String clazz) {
        // Every intent it passes over is consumed, so the order of calls matters: openHunt's call
        // drops the launcher's other intents, and a later call on the hunt sees only what the hunt
        // itself started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Screens hosted in TCActivity are matched by their "clazz" extra, and plain
            // activities such as Gallery by their component class name.
            if (clazz.equals(next.getStringExtra("clazz")) || clazz.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(clazz + " not opened");
    }

    /** The hunt, opened from the event's launcher. */
    private static TCActivity openHunt() {
        TCActivity start = Robolectric.buildActivity(TCActivity.class).setup().get();
        // The launcher appears only after the app's start imports the event, hence the wait before
        // tapping position 2.
        waitFor(() -> screen(start) instanceof LauncherUtil.LauncherFragment);
        ((ListView) screen(start).getView()).performItemClick(null, 2, 2);
        return open(opened(start, Navigation.SCAVENGER_HUNT));
    }

    private static ListView list(TCActivity hunt) {
        return ((ScavengerHuntFragment) screen(hunt)).getListView();
    }

    /** The hunt of the group in the row of the hunt's list. */
    private static TCActivity openRow(TCActivity hunt, int row) {
        list(hunt).performItemClick(null, row, row);
        return open(opened(hunt, Navigation.SCAVENGER_HUNT));
    }

    private static int icon(TCActivity hunt, int row) {
        // getChildAt counts visible child views, so the row matches the adapter position only
        // while the list is not scrolled; the drawable's source resource id identifies the icon.
        return shadowOf(((ImageView) list(hunt).getChildAt(row).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** Scans the code with the scan button and the scanner, whose result comes back to the hunt. */
    private static void scan(TCActivity hunt, String code) {
        hunt.findViewById(R.id.add_button).performClick();
        // The scan button must start the scanner for a result with request code 650, and the
        // scanner is then built from that same intent.
        ShadowActivity.IntentForResult request = shadowOf(hunt).getNextStartedActivityForResult();
        assertEquals(650, request.requestCode);
        TCActivity scanner = open(request.intent);
        ViewGroup form = (ViewGroup) screen(scanner).getView();
        ((EditText) form.getChildAt(0)).setText(code);
        form.getChildAt(1).performClick();
        // Separately built activities do not pass results to each other, so the scanner's result
        // code and intent are handed to the hunt by hand, and the looper is run so the hunt
        // updates.
        shadowOf(hunt).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void syncDone() throws InterruptedException {
        // Only threads alive at this moment are joined; they are found by the suffix of their
        // class name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("ScavengerHuntSync$SyncThread")) {
                thread.join();
            }
        }
    }

    @Test
    public void huntShowsItsGroupsSplashOnceAndNestedHuntsOfItsItems() {
        TCActivity hunt = openHunt();
        assertEquals("Find the stands and scan their codes.", ((TextView) hunt.findViewById(R.id.description)).getText().toString());
        // The first opening shows the group's splash in Gallery, while the second opening below
        // starts nothing.
        Intent splash = opened(hunt, Gallery.class.getName());
        assertEquals("event-splash.png", splash.getStringExtra("urls"));
        assertNotNull(shadowOf(hunt).getOptionsMenu().findItem(16));
        assertEquals(2, list(hunt).getAdapter().getCount());
        assertEquals("Hall A", ((TextView) list(hunt).getChildAt(0).findViewById(R.id.text)).getText().toString());

        hunt = openHunt();
        assertNull(shadowOf(hunt).getNextStartedActivity());
        TCActivity hallA = openRow(hunt, 0);
        assertEquals(2, list(hallA).getAdapter().getCount());
        assertEquals("Coffee bar", ((TextView) list(hallA).getChildAt(0).findViewById(R.id.text)).getText().toString());
        // Row 1 of Hall A still shows the trophy icon because it has not been scanned yet.
        assertEquals(R.drawable.scavenger_throphy, icon(hallA, 1));
        assertEquals("Find the stands and scan their codes.", ((TextView) hallA.findViewById(R.id.description)).getText().toString());
        list(hallA).performItemClick(null, 1, 1);
        // Tapping that item row opens the catalog detail of item 602 and starts nothing else.
        assertEquals("602", opened(hallA, Navigation.CATALOG_DETAIL).getStringExtra("id"));
        assertNull(shadowOf(hallA).getNextStartedActivity());
    }

    @Test
    public void huntWhoseViewIsBuiltAgainListsItsGroups() {
        TCActivity hunt = openHunt();
        // Rebuilding the view must list the same two groups again.
        Screens.rebuildView(hunt);
        assertEquals(2, list(hunt).getAdapter().getCount());
    }

    @Test
    public void knownCodeIsRecordedFlashedAndSentUnknownCodeIsRefused() throws Exception {
        TCActivity hallA = openRow(openHunt(), 0);
        // HUNT-ROBOT matches item 602 in row 1, which turns checked, while row 0 keeps the trophy.
        scan(hallA, "HUNT-ROBOT");
        assertEquals(R.drawable.scavenger_checked, icon(hallA, 1));
        assertEquals(R.drawable.scavenger_throphy, icon(hallA, 0));
        syncDone();
        JSONArray sent = api.server.rows("scavengerhunt_scans");
        assertEquals(1, sent.length());
        assertEquals("602", sent.getJSONObject(0).getString("catalogid"));
        assertEquals("1001", sent.getJSONObject(0).getString("eventid"));

        // HUNT-BOOK is not a code of Hall A (the congratulations test uses it in Hall B), so this
        // scan finds no result here.
        scan(hallA, "HUNT-BOOK");
        assertEquals(LocalizationManager.get("scavengerhunt_label_no_results_for_this_code"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanQueuedWhileAnotherOfTheItemIsSentStaysQueued() throws Exception {
        TCActivity hallA = openRow(openHunt(), 0);
        syncDone();
        // While a scan is being sent, the stub adds another queue row for the same item under user
        // 504; that row must still be queued after the sync.
        api.server.register("scavengerhunt/add", (params, server) -> {
            ContentValues later = new ContentValues();
            later.put("eventid", "1001");
            later.put("userid", "504");
            later.put("catalogid", params.get("catalogid"));
            MelvovioDatabase.insertRow("scavengerhunt_queue", later);
            return ApiServer.ok(new JSONObject(params));
        });
        scan(hallA, "HUNT-ROBOT");
        syncDone();
        assertEquals(1, MelvovioDatabase.listAllOf("scavengerhunt_queue").size());
    }

    @Test
    public void aCodeCountsOnce() throws Exception {
        TCActivity hallA = openRow(openHunt(), 0);
        scan(hallA, "HUNT-COFFEE");
        scan(hallA, "HUNT-COFFEE");
        assertEquals(LocalizationManager.get("scavengerhunt_label_already_scanned"), ShadowToast.getTextOfLatestToast());
        // Scanned codes are kept in preferences named after the fragment class plus user id 501,
        // as one string where each code is preceded by a comma.
        assertEquals(",HUNT-COFFEE", hallA.getSharedPreferences(ScavengerHuntFragment.class.toString() + "501", Context.MODE_PRIVATE).getString("scans", ""));
        syncDone();
        assertEquals(1, api.server.rows("scavengerhunt_scans").length());
        // One of Hall A's two items is not enough to finish the hunt, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static long completions() {
        // Completion tracking is counted from Analytics log lines that start with
        // "scavengerhuntcomplete".
        return ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.startsWith("scavengerhuntcomplete")).count();
    }

    @Test
    public void scanningEveryItemCongratulatesAndIsTrackedOnce() {
        TCActivity hunt = openHunt();
        TCActivity hallA = openRow(hunt, 0);
        scan(hallA, "HUNT-COFFEE");
        assertNull(ShadowDialog.getLatestDialog());
        scan(hallA, "HUNT-ROBOT");
        // The second of Hall A's two items completes it, so the congratulations dialog appears and
        // the completion is tracked once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Well done, you found them all!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, completions());

        ShadowDialog.reset();
        // Reopening the completed group shows the dialog again but must not track completion a
        // second time.
        openRow(hunt, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, completions());
    }

    @Test
    public void congratulationsUrlOpensInTheWebViewWithAppAndDeviceIds() {
        TCActivity hunt = openHunt();
        ContentValues url = new ContentValues();
        url.put("congratulationsurl", "https://hunt.example/done?lang=en");
        // Setting a congratulations URL on the hunt row of launcher 4 makes the finished group
        // open a web page instead of a dialog.
        MelvovioDatabase.updateRowsWhere("scavengerhunt", url, "launcherid = ?", new String[]{"4"});
        TCActivity hallB = openRow(hunt, 1);
        scan(hallB, "HUNT-BOOK");
        TCActivity web = open(opened(hallB, Navigation.WEB_VIEW));
        // The URL already has a query string, so appid and deviceid are appended with '&'.
        assertEquals("https://hunt.example/done?lang=en&appid=" + AppConfig.appId + "&deviceid=" + DeviceUtil.getDeviceId(web),
                shadowOf((WebView) screen(web).getView()).getLastLoadedUrl());
    }

    @Test
    public void aScanQueuedWhileTheServerIsDownIsSentWhenTheHuntOpensAgain() throws Exception {
        TCActivity hallA = openRow(openHunt(), 0);
        api.server.stop();
        scan(hallA, "HUNT-COFFEE");
        syncDone();
        assertEquals(1, MelvovioDatabase.listAllOf("scavengerhunt_queue").size());

        // Restarts the stub API through the rule; reopening the same intent then flushes the
        // queued scan and empties the queue.
        api.before();
        open(hallA.getIntent());
        syncDone();
        assertEquals(0, MelvovioDatabase.listAllOf("scavengerhunt_queue").size());
        assertEquals(1, api.server.rows("scavengerhunt_scans").length());
    }
}
