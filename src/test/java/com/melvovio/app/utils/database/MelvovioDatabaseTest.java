/*
 * Checks how MelvovioDatabase starts, upgrades older files and counts rows, running on the
 * Robolectric application. Singletons are reset before the class and after each test, so each test
 * gets a fresh database instance. startOn builds an older database file with raw SQL, stamps its
 * version and then calls getInstance, so the app's start and upgrade path runs on that file. The
 * tests then check the upgraded rows and the environments stored in the "eventsettings"
 * preferences.
 */
package com.melvovio.app.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.Screens;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.TCObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelvovioDatabaseTest {

    /**
     * Name of the current database file; startOn deletes it so that getInstance has to work from
     * the file it was just given.
     */
    private static final String ENCRYPTED = "encrypted-melvovio-8199.sql";

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void freshStart() throws Exception {
        Screens.resetSingletons();
    }

    @After
    public void reset() throws Exception {
        Screens.resetSingletons();
    }

    /** Starts the database again on the file an older version of the app left, at its version. */
    private void startOn(String file, int version, String... sql) throws Exception {
        Screens.resetSingletons();
        // When file is ENCRYPTED itself, as in the upgrade-from-62 test, it is deleted here and
        // then rebuilt from the given statements.
        app.deleteDatabase(ENCRYPTED);
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(file), null);
        for (String statement : sql) {
            db.execSQL(statement);
        }
        // Stamps the SQLite user version, so getInstance sees an older schema and upgrades from
        // this number up to 64.
        db.setVersion(version);
        db.close();
        MelvovioDatabase.getInstance(app);
    }

    private String setting(String key) {
        // Returns null for a missing key, which the upgrade test uses to show that no environment
        // was stored.
        return app.getSharedPreferences("eventsettings", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void startCreatesTheSchemaAndMovesAnOlderPlainFileIntoTheEncryptedOne() throws Exception {
        // Runs before any startOn: the fresh schema must be at version 64, and every name in
        // SqlHelper.TABLE_NAMES is listed against it.
        assertEquals(64, MelvovioDatabase.getDatabase().getVersion());
        for (String table : SqlHelper.TABLE_NAMES) {
            MelvovioDatabase.listAllOf(table);
        }

        // A plain version-60 file: after start it must be gone, the version must be 64, both
        // timestamps must be reset to "0", the event gets datafromgeteventcall "1", and the app's
        // 'aws-eu' is stored under environment_<appid>_<eventid>, here environment_8199_1001.
        startOn("8199Melvovio.sql", 60,
                "CREATE TABLE events (id TEXT, appid TEXT, timestamp TEXT)",
                "INSERT INTO events VALUES ('1001', '8199', '2026-12-01 09:00:00')",
                "CREATE TABLE app (id TEXT, timestamp TEXT, environment TEXT)",
                "INSERT INTO app VALUES ('8199', '2026-12-01 09:00:00', 'aws-eu')");

        assertFalse(app.getDatabasePath("8199Melvovio.sql").exists());
        assertEquals(64, MelvovioDatabase.getDatabase().getVersion());
        TCObject event = MelvovioDatabase.queryFirstByKey("events", "id", "1001");
        assertEquals("0", event.get("timestamp"));
        assertEquals("1", event.get("datafromgeteventcall"));
        assertEquals("0", MelvovioDatabase.getFirstRow("app").get("timestamp"));
        assertEquals("aws-eu", setting("environment_8199_1001"));
    }

    @Test
    public void upgradeFrom62StoresEachEventsOwnEnvironmentOrOneFoundFromItsId() throws Exception {
        // Event 1001 keeps its own 'aws-ca' over the app's 'aws-eu'; 6000012 has no environment
        // and gets 'aws-syd' from its id alone; 1003 gets nothing.
        startOn(ENCRYPTED, 62,
                "CREATE TABLE events (id TEXT, appid TEXT, environment TEXT, datafromgeteventcall TEXT)",
                "INSERT INTO events VALUES ('1001', '8199', 'aws-ca', '0')",
                "INSERT INTO events VALUES ('6000012', '9', NULL, '0')",
                "INSERT INTO events VALUES ('1003', '9', NULL, '0')",
                "CREATE TABLE app (id TEXT, environment TEXT)",
                "INSERT INTO app VALUES ('8199', 'aws-eu')");

        assertEquals("aws-ca", setting("environment_8199_1001"));
        assertEquals("aws-syd", setting("environment_9_6000012"));
        assertNull(setting("environment_9_1003"));
        // Upgrading from 62 leaves datafromgeteventcall at "0", unlike the start from 60, which
        // sets it to "1".
        assertEquals("0", MelvovioDatabase.queryFirstByKey("events", "id", "1001").get("datafromgeteventcall"));
    }

    /** Stores one registrant of each event given. */
    private void registrants(String... events) {
        // Clearing first makes the counts depend only on the rows added here.
        MelvovioDatabase.clearTable("registrant");
        for (String event : events) {
            ContentValues row = new ContentValues();
            row.put("eventid", event);
            MelvovioDatabase.insertRow("registrant", row);
        }
    }

    @Test
    public void countAllOfRegistrantsCountsThoseOfTheCurrentEvent() {
        String event = AppSettings.getInstance().getEventId();
        registrants(event, event, event + "0");
        // Of the three rows, only the two with the exact current event id count; event + "0"
        // shares the id as a prefix but is a different event.
        assertEquals(2, MelvovioDatabase.countAll("registrant"));
    }

    @Test
    public void countMatchingInAnOrderCountsRowsNotGroups() {
        registrants("1001", "1001", "1002");
        // Three rows fall into two eventid values, and the result is 3, so the last argument
        // orders the rows and does not group them.
        assertEquals(3, MelvovioDatabase.countMatching("registrant", null, null, "eventid"));
    }
}
