// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: it delegates to android.database.sqlite and does not encrypt.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    private static final Pattern ATTACH_KEY =
            Pattern.compile("(?is)\\s*(ATTACH\\s+(?:DATABASE\\s+)?.+?\\s+AS\\s+\\S+?)\\s+KEY\\s+.*");
    private static final Pattern EXPORT =
            Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*");

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    /** The password is ignored: files are plain SQLite. */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, Object hook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    /**
     * Runs a statement without results. SQLCipher's extensions are done in plain SQLite:
     * "ATTACH ... KEY '...'" attaches without the key, "SELECT sqlcipher_export('db')" copies
     * every table of main and its rows into the attached database db.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            export(export.group(1));
        } else if (sql.trim().toUpperCase().matches("(SELECT|PRAGMA)\\b.*")) {
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            c.close();
        } else {
            db.execSQL(sql);
        }
    }

    private void export(String target) {
        List<String[]> tables = new ArrayList<>();
        // Only tables are copied here, and android_metadata is left out, whereas SQLCipher's
        // sqlcipher_export also recreates the indexes, triggers and views of main in the target
        // database.
        Cursor c = db.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata' AND sql IS NOT NULL", null);
        while (c.moveToNext()) {
            tables.add(new String[]{c.getString(0), c.getString(1)});
        }
        c.close();
        String schema = quote(target);
        for (String[] t : tables) {
            // sqlite_master keeps the statement as "CREATE TABLE <name> (...)"; the name gets the
            // target schema in front.
            db.execSQL("CREATE TABLE " + schema + "." + t[1].substring("CREATE TABLE ".length()));
            db.execSQL("INSERT INTO " + schema + "." + quote(t[0]) + " SELECT * FROM main." + quote(t[0]));
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }
}
