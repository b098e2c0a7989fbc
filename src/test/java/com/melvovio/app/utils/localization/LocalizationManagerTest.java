/*
 * Checks LocalizationManager and LocalizationDatabase against a stub ApiServer that serves
 * localization rows. The server starts once for the class, before any app start, with its url put
 * into AppConfig.apiUrl and four rows loaded; singletons are reset after each test. Each test
 * first waits until the start's sync makes OK read the seed's plain "OK". The tests then check
 * lookups by event and then language, the reload through syncAll, and a second copy of the bundled
 * database after a failed one.
 */
package com.melvovio.app.utils.localization;

import static com.melvovio.app.Screens.screen;
import static com.melvovio.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.Screens;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.stubs.ApiServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagerTest {

    /**
     * Alert button keys; a lookup of a key with no row returns the key itself.
     */
    private static final String OK = "general_alert_button_ok";
    private static final String YES = "general_alert_button_yes";
    private static final String NO = "general_alert_button_no";

    private static ApiServer api;

    /** The server runs before each test's app starts, so the start's sync() reaches it. */
    @BeforeClass
    public static void startServer() throws Exception {
        Screens.resetSingletons();
        api = new ApiServer(0);
        // Set before any app starts, so every sync request goes to this server.
        AppConfig.apiUrl = api.url();
        // OK has a plain row in the seed, and event 1001 translates it; YES has its event row first.
        localization(OK, "Got it", "1001");
        localization(YES, "Sure", "1001");
        localization(YES, "Yes", "");
        localization(NO, "No", "");
    }

    private static void localization(String key, String value, String eventId) throws Exception {
        // Every row is language "4"; an empty event_id makes it the plain row used when no event
        // row matches.
        api.rows("localizations").put(new JSONObject().put("key", key).put("value", value)
                .put("event_id", eventId).put("language_id", "4").put("timestampupdated", "2026-11-02 10:00:00"));
    }

    @After
    public void reset() throws Exception {
        Screens.resetSingletons();
    }

    @AfterClass
    public static void stopServer() {
        api.stop();
    }

    @Test
    public void startSyncsThePlainTranslationsAndTheSplashTheEventsOwn() {
        // With no event set yet, OK reads the seed's plain "OK", not the server's "Got it" for
        // 1001.
        waitFor(() -> "OK".equals(LocalizationManager.get(OK)));

        AppConfig.eventId = "1001";
        TCActivity activity = Robolectric.buildActivity(TCActivity.class).setup().get();
        waitFor(() -> screen(activity) instanceof LauncherUtil.LauncherFragment);
        // Once event 1001 is set and the launcher shows, the event's row wins for OK; NO has only
        // a plain row, so it stays "No".
        waitFor(() -> "Got it".equals(LocalizationManager.get(OK)));
        assertEquals("No", LocalizationManager.get(NO));
        assertEquals("no_such_key", LocalizationManager.get("no_such_key"));
    }

    @Test
    public void storedRowsAnswerByEventThenLanguageAndFillTheCacheOnTheNextStart() throws Exception {
        waitFor(() -> "OK".equals(LocalizationManager.get(OK)));

        // 1001 has its own YES row, "Sure"; 1002 has none and falls back to the plain "Yes"; an
        // unknown key comes back unchanged.
        assertEquals("Sure", LocalizationManager.getLocalized("1001", YES));
        assertEquals("Yes", LocalizationManager.getLocalized("1002", YES));
        assertEquals("no_such_key", LocalizationManager.getLocalized("1001", "no_such_key"));

        // A later start that loads from the database (syncAll) fills the cache from the stored rows.
        Screens.resetSingletons();
        // After the reset, syncAll fills the cache from the rows stored by the earlier sync, with
        // plain values: YES is "Yes" and OK is "OK".
        LocalizationManager.syncAll();
        waitFor(() -> "Yes".equals(LocalizationManager.get(YES)));
        assertEquals("OK", LocalizationManager.get(OK));
    }

    @Test
    public void aCopyOfTheBundledFileThatFailsIsMadeAgainOnTheNextStart() throws Exception {
        waitFor(() -> "OK".equals(LocalizationManager.get(OK)));
        Context app = RuntimeEnvironment.getApplication();
        // The path is read while the database is open, so the file can still be found after the
        // reset and deleted along with its companion files.
        String path = LocalizationDatabase.getInstance(app).getOpenDatabase().getPath();
        Screens.resetSingletons();
        SQLiteDatabase.deleteDatabase(new File(path));

        // Without the bundled file among the assets, the copy fails.
        Context noAssets = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                // An AssetManager with no bundled file, so copying the database fails.
                return new AssetManager();
            }
        };
        assertThrows(Error.class, () -> LocalizationDatabase.getInstance(noAssets));
        // Works with the real context, so the failed copy left nothing that blocks a new copy;
        // closing releases the cursor.
        LocalizationDatabase.getInstance(app).query("SELECT key FROM Localizations", null).close();
    }

    @Test
    public void theNetworkAndTheDatabaseSyncKeepWhatTheyLoadedInMemory() throws Exception {
        // The start's sync() loads through the network loader.
        waitFor(() -> "OK".equals(LocalizationManager.get(OK)));
        // After the network sync, the loader's memory holds the loaded data; after syncAll from
        // the database it does too.
        assertNotNull(new LocalizationLoader().loadFromMemory().blockingGet());

        Screens.resetSingletons();
        LocalizationManager.syncAll();
        waitFor(() -> "Yes".equals(LocalizationManager.get(YES)));
        assertNotNull(new LocalizationLoader().loadFromMemory().blockingGet());
    }
}
