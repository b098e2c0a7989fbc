/*
 * Checks RegistrantSearchTask against the server of the Screens.Api rule. The listener writes each
 * callback into heard in order, and search runs one task and waits for two entries: the start and
 * then the outcome. Setup clears all tables, selects event 1001, creates TCActivity and stores a
 * stale tmp_registrant row 999 that a search must not leave behind.
 */
package com.melvovio.app.utils.registrant;

import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.listener.RegistrantSearchListener;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.database.MelvovioDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrantSearchTaskTest {

    @Rule
    public final Screens.Api api = new Screens.Api();
    private TCActivity activity;
    private final List<String> heard = new ArrayList<>();
    private final RegistrantSearchListener listener = new RegistrantSearchListener() {
        public void onSearchStarted() { heard.add("started"); }
        public void onSearchSuccess() { heard.add("success"); }
        public void onSearchFailed(String message) { heard.add("failed: " + message); }
    };

    @Before
    public void start() throws Exception {
        MelvovioDatabase.clearTableWhere(null, null);
        AppConfig.eventId = "1001";
        activity = Robolectric.buildActivity(TCActivity.class).create().get();
        ContentValues stale = new ContentValues();
        stale.put("id", "999");
        MelvovioDatabase.insertRow("tmp_registrant", stale);
    }

    private void search(String text) {
        heard.clear();
        new RegistrantSearchTask(listener, activity).execute(text);
        // Each search reports exactly two events, "started" and then either "success" or "failed:
        // <message>".
        waitFor(() -> heard.size() == 2);
    }

    @Test
    public void searchStoresTheFoundRegistrantsOfTheEventAndTheirRows() {
        search("ada");
        // The second search of the same text must replace the first one's results and not add to
        // them: one registrant 501, one category 7, one table 12 and two meta values, with the
        // stale 999 gone.
        search("ada");

        assertEquals("[started, success]", heard.toString());
        assertEquals("[501]", ids("SELECT id FROM tmp_registrant"));
        assertEquals("[7]", ids("SELECT categoryid AS id FROM registrantcategory WHERE registrantid = '501'"));
        assertEquals("[12]", ids("SELECT tableid AS id FROM registranteseatingdata WHERE registrantid = '501'"));
        assertEquals(2, MelvovioDatabase.countAll("registrantmetavalue"));
    }

    @Test
    public void searchFailureReportsTheServersErrorOrTheFault() {
        // An empty text fails with the message passed through, and the stale row is still gone
        // afterwards.
        search("");
        assertEquals("[started, failed: A search needs an event and a text]", heard.toString());
        assertEquals(0, MelvovioDatabase.countAll("tmp_registrant"));

        // No server is expected at this address, so the request fails; only the "failed: " prefix
        // is checked because the message depends on the fault.
        AppConfig.apiUrl = "http://127.0.0.1:1/api/";
        search("ada");
        assertEquals("started", heard.get(0));
        assertEquals(true, heard.get(1).startsWith("failed: "));
    }

    private static String ids(String sql) {
        List<String> ids = new ArrayList<>();
        // Each query renames its column to id, so one helper can read all of them.
        MelvovioDatabase.rawQueryList(sql).forEach(row -> ids.add(row.get("id")));
        return ids.toString();
    }
}
