/*
 * Keeps one SQLCipher-encrypted database for the app and gives the rest of the code static helpers
 * to query and change it. The first call to getInstance builds the helper. If only the old
 * unencrypted file exists, it copies that file into the encrypted one and deletes it. It then
 * opens a writable handle and stores it in the static database field, which every helper shares,
 * so getInstance must run before any of them. The query helpers return empty results while that
 * handle is null. The write, count and transaction helpers use the handle directly. onCreate and
 * onUpgrade build tables through SqlHelper, and an upgrade also resets sync timestamps and moves
 * environment or server settings forward.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppSettings;
import com.melvovio.app.utils.CryptoUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.FragmentHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.settings.EventSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Creates, holds and handles the encrypted app database.
 */
public class MelvovioDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by the synchronized getInstance; the static database handle is assigned only
     * at the end of the constructor and is shared by all static helpers.
     */
    private static MelvovioDatabase instance = null;
    private static SQLiteDatabase database;
    /**
     * Both file names include AppConfig.appId, so each app id gets its own database files.
     */
    private final static String plainDbName = AppConfig.appId + "Melvovio.sql";
    private final static String encryptedDbName = "encrypted-melvovio-" + AppConfig.appId + ".sql";

    private MelvovioDatabase(Context context) {
        // Schema version 64 is passed to the helper; onUpgrade gets the stored older version, and
        // its checks against 61 and 64 depend on this number.
        super(context,
                context.getDatabasePath(encryptedDbName).getPath(),
                null,
                64);

        //Loads the SQLCipher native libraries
        SQLiteDatabase.loadLibs(context);

        File encFile = context.getDatabasePath(encryptedDbName);
        File plaFile = context.getDatabasePath(plainDbName);

        //We use only encrypted database files now.
        if (encFile.exists() == false && plaFile.exists() == true) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plaFile, "", null, null);

            // ATTACH creates the encrypted file with the derived key, sqlcipher_export copies
            // schema and rows into it, and DETACH releases it before the plain handle closes.
            String attachSql = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encFile.getAbsolutePath(), getPassword(context));
            db.rawExecSQL(attachSql);
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted;");

            // The plain file's version is written onto the encrypted copy, so the helper sees the
            // copied schema at its real version instead of running onCreate or upgrading from an
            // earlier one.
            int version = db.getVersion();
            db.close();

            db = SQLiteDatabase.openOrCreateDatabase(encFile, getPassword(context), null, null);
            db.setVersion(version);
            db.close();

            //Remove plain text sql file
            plaFile.delete();
        }

        // getWritableDatabase with the key runs onCreate or onUpgrade when needed, before any
        // static helper can use the handle.
        database = openWritableDb(context);
    }

    /**
     * The application context is stored instead of the caller's, and synchronization ensures only
     * one instance is constructed even with concurrent first calls.
     */
    public synchronized static MelvovioDatabase getInstance(final Context context) {
        if (null == instance) {
            instance = new MelvovioDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The column argument is passed as the whole selection clause and args bind its placeholders;
     * the query is DISTINCT over all columns.
     */
    public static List<TCObject> queryAll(String table, String column, String[] args, String orderBy) {
        return MelvovioDatabase.queryRaw(true, table, null, column, args, null, null, orderBy, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SqlHelper.createTables(db);
    }

    /**
     * The same derived key both encrypts the migrated file and opens the database, so it must
     * produce the same value on every launch or the file cannot be read.
     */
    private String getPassword(Context context) {
        return CryptoUtils.deriveKey(context, FragmentHelper.getKeyPart(), FragmentHelper.getKeyPart());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, recreates missing tables, applies SqlHelper's
        // table changes and resets the events and app timestamps to '0'.
        SqlHelper.createTables(db);
        SqlHelper.upgradeTables(db);

        db.execSQL("UPDATE events SET timestamp = '0'");
        db.execSQL("UPDATE app SET timestamp = '0'");

        // Only databases older than version 61 get datafromgeteventcall set to '1' on every event.
        if (oldVersion < 61) {
            db.execSQL("UPDATE events SET datafromgeteventcall = '1'");
        }

        if (oldVersion < 64) {
            // For databases older than 64, the feature flag chooses between storing an environment
            // per event and re-applying the saved server selection.
            if (FeatureFlags.usesPerEventEnvironment()) {
                //Make sure every event has its environment stored; this means reading the events table.
                Cursor eventCursor = db.rawQuery("SELECT * FROM events", null);

                if (eventCursor != null) {
                    if (eventCursor.moveToNext()) {
                        do {
                            TCObject model = new TCObject(eventCursor);

                            // Event rows without both appid and id are skipped.
                            if (model.has("appid") && model.has("id")) {
                                String environment = null;

                                if (model.has("environment")) {
                                    environment = model.get("environment");
                                }

                                // With no environment on the event row, the app row whose id
                                // equals the event's appid is checked. If several match, the last
                                // one that has an environment wins because the loop overwrites.
                                if (environment == null) {
                                    Cursor appCursor = db.query("app", new String[]{"environment"}, "id = ?", new String[]{model.get("appid")}, null, null, null);

                                    if (appCursor != null) {
                                        if (appCursor.moveToNext()) {
                                            do {
                                                TCObject appModel = new TCObject(appCursor);

                                                if (appModel.has("environment")) {
                                                    environment = appModel.get("environment");
                                                }
                                            } while (appCursor.moveToNext());
                                        }

                                        appCursor.close();
                                    }
                                }

                                // As a last resort the environment is chosen from substrings of
                                // the event id; when neither substring matches, nothing is stored
                                // for that event.
                                if (environment == null) {

                                    //This shouldn't happen, but hey we put in a fallback to be sure
                                    Log.v("FRD_UPDATE", "This shouldn't happen, but hey we put in a fallback to be sure");

                                    if (model.has("id")) {
                                        String eventId = model.get("id");

                                        if (eventId.contains("30000")) {
                                            environment = "aws-us";
                                        } else if (eventId.contains("60000")) {
                                            environment = "aws-syd";
                                        }
                                    }
                                }

                                if (environment != null) {
                                    EventSettings.setEnvironment(model.get("appid"), model.get("id"), environment);
                                }
                            }

                        } while (eventCursor.moveToNext());
                    }

                    eventCursor.close();
                }
            } else {
                // The saved country code and preferred server are re-applied only when both are
                // non-empty.
                final String countryCode = EventSettings.getCountryCode(TCApplication.getInstance().getApplicationContext());
                final String preferredServer = EventSettings.getPreferredServer(TCApplication.getInstance().getApplicationContext());

                if (StringUtils.isEmpty(countryCode) == false && StringUtils.isEmpty(preferredServer) == false) {
                    EventSettings.setServer(TCApplication.getInstance().getApplicationContext(), countryCode, preferredServer, true, true);
                }
            }
        }
    }

    /**************************************************
     * Generic database access pass through methods
     **************************************************/

    public static SQLiteDatabase getDatabase() {
        // Returns null until getInstance has completed.
        return database;
    }

    public static void dropTable(String table) {
        SqlHelper.dropTable(database, table);
    }

    public static List<TCObject> listAll(String table, String where, String whereValue) {
        return MelvovioDatabase.queryList(table, where, whereValue, null);
    }

    /**
     * Every row becomes one TCObject, in cursor order; a null handle gives an empty list rather
     * than an exception.
     */
    public static List<TCObject> queryRaw(
            boolean distinct,
            String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy,
            String limit) {

        List<TCObject> result = new ArrayList<TCObject>();

        if (database == null) {
            return result;
        }

        Cursor cursor = database.query(
                distinct,
                table,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy,
                limit);

        if (cursor.moveToFirst()) {
            do {
                result.add(new TCObject(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * For example, queryFirst("app", "id", "5", null) runs "SELECT * FROM app WHERE id = ?" with
     * args {"5"} and returns the first row. No match, a null handle or any exception yields an
     * empty TCObject.
     */
    public static TCObject queryFirst(String table, String where, String whereValue, String sort) {
        TCObject item = new TCObject();

        if (database == null) {
            return item;
        }

        String sql = String.format("SELECT * FROM %s", table);

        if (where != null) {
            sql += String.format(" WHERE %s = ?", where);
        }

        if (sort != null) {
            sql += String.format(" ORDER BY %s", sort);
        }

        Cursor cursor = null;

        try {
            // Exceptions are printed and swallowed, so callers cannot tell a failed query from an
            // empty result.
            cursor = database.rawQuery(sql, whereValue == null ? null : new String[]{whereValue});

            if (cursor.moveToFirst()) {
                item = new TCObject(cursor);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();

            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Builds the same SQL as queryFirst but collects all rows; there is no try/catch here, so
     * query errors reach the caller.
     */
    public static List<TCObject> queryList(String table, String where, String whereValue, String sort) {
        List<TCObject> list = new ArrayList<>();

        if (database == null) {
            return list;
        }

        String sql = String.format("SELECT * FROM %s", table);

        if (where != null) {
            sql += String.format(" WHERE %s = ?", where);
        }

        if (sort != null) {
            sql += String.format(" ORDER BY %s", sort);
        }

        // args
        String[] args = null;

        if (whereValue != null) {
            args = new String[]{whereValue};
        }

        final Cursor cursor = database.rawQuery(sql, args);

        if (cursor.moveToFirst()) {
            do {
                list.add(new TCObject(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * If either column or value is null, the whole table is emptied; for example,
     * deleteWhereEquals("events", "id", null) removes every event row.
     */
    public static void deleteWhereEquals(String table, String column, String value) {
        if (column != null && value != null) {
            database.delete(table, column + " == ?", new String[]{value});
        } else {
            clearTable(table);
        }
    }

    public static void clearTable(String table) {
        database.delete(table, null, null);
    }

    public static long insertRow(String table, ContentValues values) {
        return database.insert(table,
                null,
                values);
    }

    /**
     * No arguments are bound, so the where text must be complete; updateRow passes null and
     * therefore updates every row of the table.
     */
    public static int updateRows(String table, ContentValues values, String where) {
        return database.update(table, values, where, null);
    }

    public static int updateRowsWhere(String table, ContentValues values, String where, String[] whereArgs) {
        return database.update(table, values, where, whereArgs);
    }

    public static int updateRow(String table, ContentValues values) {
        return MelvovioDatabase.updateRows(table, values, null);
    }

    public static void replaceRow(String table, ContentValues values) {
        database.replace(table, null, values);
    }

    public static int deleteRows(String table, String selection, String[] selectionArgs) {
        return database.delete(table, selection, selectionArgs);
    }

    public static int countAll(String table) {
        return MelvovioDatabase.countRows(table, null, null);
    }

    /**
     * The count comes from loading the matching rows into a cursor and reading its size; a null
     * cursor counts as 0.
     */
    public static int countMatching(String table, String selection, String[] str, String orderBy) {
        // The orderBy argument only sorts the rows, so it does not change the count.
        Cursor cursor = database.query(table, null, selection, str, null, null, orderBy);

        if (cursor == null) {
            //odd, but ok!
            return 0;
        }

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Use between beginTransaction and endTransaction; per the Android transaction contract,
     * endTransaction commits only if this was called, otherwise it rolls back.
     */
    public static void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Checks for an exact, case-sensitive match against SqlHelper.TABLE_NAMES.
     */
    public static boolean isKnownTable(String tableName) {
        List<String> tableNames = Arrays.asList(SqlHelper.TABLE_NAMES);
        return tableNames.contains(tableName);
    }

    /**
     * For example, "events" becomes "tmp_events".
     */
    public static String tempTableName(String originalName) {
        return "tmp_" + originalName;
    }

    public static void unlockTransaction() {
        SqlHelper.unlockDatabase(database);
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void endTransaction() {
        database.endTransaction();
    }

    public static TCObject getFirstRow(String table) {
        return queryFirst(table, null, null, null);
    }

    private SQLiteDatabase openWritableDb(Context context) {
        return getWritableDatabase(getPassword(context));
    }

    /**
     * For example, countRows("registrant", "status", "1") runs "SELECT * FROM registrant WHERE
     * status = ? AND eventid = <current event id>". With a null row it becomes "... WHERE eventid
     * = <current event id>".
     */
    public static int countRows(String table, String row, String st) {
        String sql = String.format("SELECT * FROM %s", table);

        if (row != null) {
            sql += String.format(" WHERE %s = ?", row);
        }

        if ("registrant".equals(table)) {
            // The clause joins the row's WHERE with AND, or starts the WHERE when there is no row.
            // The event id is added to the SQL text as is.
            sql += (row != null ? " AND" : " WHERE") + " eventid = " + AppSettings.getInstance().getEventId();
        }

        String args[] = null;

        if (st != null) {
            args = new String[]{
                    st
            };
        }

        Cursor c = database.rawQuery(sql, args);

        // The cursor's count gives the result; all rows are selected only to be counted.
        int rowCount = c.getCount();
        c.close();

        return rowCount;
    }

    /**
     * An empty table name or id clears everything through SqlHelper.clearAll; otherwise only the
     * given table is cleared for that id.
     */
    public static void clearTableWhere(String table, String id) {
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(id)) {
            SqlHelper.clearAll(database);
        } else {
            SqlHelper.clearTable(database, table, id);
        }
    }

    /**
     * The category is used as the table, key as the WHERE column and type as the value it must
     * equal.
     */
    public static TCObject queryFirstByKey(String category, String key, String type) {
        return MelvovioDatabase.queryFirst(category, key, type, null);
    }

    /**
     * A null handle or empty SQL gives an empty list without querying; the varargs are bound to
     * the statement's placeholders in order.
     */
    public static List<TCObject> rawQueryList(String sql, String... args) {
        List<TCObject> list = new ArrayList<>();

        if (database == null || StringUtils.isEmpty(sql)) {
            return list;
        }

        final Cursor cursor = database.rawQuery(sql, args);

        if (cursor.moveToFirst()) {
            do {
                list.add(new TCObject(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    public static TCObject queryFirstWhere(String table, String where, String[] whereArgs) {
        TCObject item = new TCObject();

        // This local variable shadows the static field but holds the same handle, taken from
        // getDatabase.
        SQLiteDatabase database = getDatabase();

        if (database == null) {
            return item;
        }

        final Cursor cursor = database.query(table, null, where, whereArgs, null, null, null);

        if (cursor.moveToFirst()) {
            item = new TCObject(cursor);
        }

        cursor.close();

        return item;
    }

    public static List<TCObject> listAllOf(String table) {
        return MelvovioDatabase.queryList(table, null, null, null);
    }

    public static int countFiltered(String table, String selection, String[] str) {
        return MelvovioDatabase.countMatching(table, selection, str, null);
    }

    /**
     * Same row collection as queryRaw, without DISTINCT, grouping, ordering or a limit.
     */
    public static List<TCObject> queryFilteredList(String table, String selection, String[] str) {
        List<TCObject> list = new ArrayList<>();

        SQLiteDatabase database = getDatabase();

        if (database == null) {
            return list;
        }

        final Cursor cursor = database.query(table, null, selection, str, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(new TCObject(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * The column is used as the ORDER BY clause, so the result is the first row in that order, or
     * an empty TCObject.
     */
    public static TCObject queryFirstSorted(String table, String column) {
        return MelvovioDatabase.queryFirst(table, null, null, column);
    }
}
