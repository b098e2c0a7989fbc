package com.melvovio.app.utils.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * The schema of the app database: one table per name the app reads or writes. Every column is
 * TEXT, and names keep the case the code uses (TCObject keys are the cursor's column names).
 */
public class SqlHelper {

    /** Table name, then its columns separated by spaces. */
    private static final String[][] SCHEMA = {
            {"app", "id timestamp environment"},
            {"events", "id appid name timestamp environment datafromgeteventcall access loginrequired language languageid loginmode"
                    + " attendeeserversearch attendeesearchrequired"},
            {"launchers", "id eventid moduletypeid title order_value description splashscreenurl groupid url"},
            {"conversation", "id eventid pubnubchannelid name fromorganizer one_on_one_registrant_id"
                    + " lastmessage lastmessagedate lastmessageauthor unreadcount"},
            {"conversationmessage", "conversationid senderid timestamp messagebody messagepayload imageurl"
                    + " isdeleted isnotification read eventid"},
            {"conversationparticipant", "conversationid registrantid status"},
            {"registrant", "id eventid firstname name imageurl function company email phonenr isdiscoverable"
                    + " pubnubchannelid pubnubchannellastmessagedate externalid"},
            {"tmp_registrant", "id eventid firstname name imageurl function company email phonenr isdiscoverable"
                    + " pubnubchannelid pubnubchannellastmessagedate"},
            {"registrantcategory", "registrantid categoryid"},
            {"registrantmetavalue", "id registrantid"},
            {"registranteseatingdata", "registrantid tableid seatnumber"},
            {"messagingsettings", "eventid conversationid enablechat pushenabled"},
            {"networkingSettings", "eventid showinterests defaultdiscoverable showchatondetail showemailondetail"},
            // contacts and tmp_contacts are joined with registrant and sorted by a bare column
            // (name, firstname, company, dateconnected), so they must not repeat registrant's columns.
            {"contacts", "id eventid status requestid registrantid dateconnected"},
            {"tmp_contacts", "id status dateconnected"},
            {"interests", "id name registrantid eventid isdeleted"},
            {"mood", "id name registrantid eventid isdeleted"},
            {"note", "id guid type typeid title text moduletypeid eventid"},
            {"attendees", "id eventid firstname name company country imageurl order_value meetingAttendee"
                    + " phonenr email address facebook registrantid"},
            {"attendeedocuments", "id eventid attendeeid name documentlink"},
            {"persprog", "attendeeid sessionid"},
            {"tagsv2", "itemid itemtype tag"},
            {"groups", "id parentid name order_value imageurl"},
            {"groupitems", "groupid itemid itemtable"},
            {"catalog", "id name order_value"},
            {"metavalues", "parentType parentId type name value"},
            {"exhibitors", "id eventid name booth imageurl"},
            {"sessions", "id eventid name date startdate starttime endtime imageurl"},
            {"speakers", "id eventid firstname name company imageurl"},
            {"sponsors", "id eventid name imageurl"},
            {"places", "id eventid title addr info lat lng imageurl"},
            {"favoritesv2", "tableid table_value eventid venueid isDeleted isSynced"},
            {"forms", "id launcherid eventid submissionbuttonlabel submissionconfirmationtext"},
            {"formscreens", "id formid order_value visible"},
            {"formfields", "id formscreenid order_value type label required"},
            {"formfieldoptions", "id formfieldid order_value label formflow_nextscreenid"},
            {"formsubmission", "id formid json leadcode"},
            {"scavengerhunt", "launcherid congratulationsurl congratulationstext"},
            {"scavengerhunt_queue", "appid eventid userid email catalogid"},
            {"ratingreview", "appid type itemid rating review"},
    };

    /**
     * Same order as SCHEMA. It is filled by the static block below, and clearAll empties every
     * table named here.
     */
    public static final String[] TABLE_NAMES = new String[SCHEMA.length];

    static {
        for (int i = 0; i < SCHEMA.length; i++) {
            TABLE_NAMES[i] = SCHEMA[i][0];
        }
    }

    private static String q(String name) {
        // Quotes a table or column name so SQLite reads it as a name even where it matches a
        // keyword, as "groups" does. Names must not hold a double quote.
        return "\"" + name + "\"";
    }

    public static void createTables(SQLiteDatabase db) {
        for (String[] table : SCHEMA) {
            // IF NOT EXISTS keeps an existing table and its rows as they are. Columns added to
            // SCHEMA later reach such tables only through upgradeTables.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + q(table[0]) + " (");
            // Split on single spaces, so the schema strings must have no double or trailing
            // spaces, or the split yields an empty column name.
            String[] columns = table[1].split(" ");
            for (int i = 0; i < columns.length; i++) {
                // For app this builds CREATE TABLE IF NOT EXISTS "app" ("id" TEXT, "timestamp"
                // TEXT, "environment" TEXT).
                sql.append(i == 0 ? "" : ", ").append(q(columns[i])).append(" TEXT");
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    /** Adds the schema's columns that an existing table lacks. */
    public static void upgradeTables(SQLiteDatabase db) {
        for (String[] table : SCHEMA) {
            Set<String> existing = new HashSet<>();
            // Gives one row per existing column and none for a missing table. createTables must
            // run first, or every column's ALTER TABLE below fails on the absent table.
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + q(table[0]) + ")", null);
            while (cursor.moveToNext()) {
                // Compared in lower case because SQLite column names ignore case, so
                // meetingAttendee or isDeleted match whatever case they were created with.
                existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase());
            }
            cursor.close();
            for (String column : table[1].split(" ")) {
                if (!existing.contains(column.toLowerCase())) {
                    // Added columns have no default, so rows already in the table read them as
                    // NULL.
                    db.execSQL("ALTER TABLE " + q(table[0]) + " ADD COLUMN " + q(column) + " TEXT");
                }
            }
        }
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS makes dropping an absent table no error.
        db.execSQL("DROP TABLE IF EXISTS " + q(table));
    }

    public static void clearAll(SQLiteDatabase db) {
        for (String table : TABLE_NAMES) {
            // Deletes rows only. The tables stay, so no createTables is needed afterwards.
            db.delete(q(table), null, null);
        }
    }

    /**
     * Deletes one table's rows for an event id: the rows whose eventid is id or, in a table
     * without an eventid column (such as events), the row whose id is id. A table with neither
     * column is left as it is.
     */
    public static void clearTable(SQLiteDatabase db, String table, String id) {
        for (String[] t : SCHEMA) {
            // Padded with spaces so that " id " matches the whole name id, not the end of eventid
            // or registrantid.
            String columns = " " + t[1] + " ";
            if (t[0].equals(table) && (columns.contains(" eventid ") || columns.contains(" id "))) {
                // eventid takes precedence: in launchers, which has both columns, rows are chosen
                // by eventid.
                String column = columns.contains(" eventid ") ? "eventid" : "id";
                // Example: clearTable(db, "events", "7") deletes the row with id 7, and for
                // "sessions" the rows with eventid 7. A table name not in SCHEMA deletes nothing.
                db.delete(q(table), q(column) + " = ?", new String[]{id});
            }
        }
    }

    /** Ends the transactions left open on this thread, without marking them successful. */
    public static void unlockDatabase(SQLiteDatabase db) {
        // Ending a transaction not marked successful rolls it back. Nested transactions each need
        // their own end, hence the loop. A null db does nothing.
        while (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }
}
