// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: it delegates to android.database.sqlite and does not encrypt.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** The password is ignored: the file is plain SQLite. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        // Each call wraps the helper's database in a new SQLiteDatabase object, whereas
        // SQLCipher's helper hands back the same open instance while it stays open.
        return new SQLiteDatabase(helper.getWritableDatabase());
    }
}
