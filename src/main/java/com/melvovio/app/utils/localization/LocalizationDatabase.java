package com.melvovio.app.utils.localization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton helper around a localization database that is seeded from a bundled asset file the
 * first time it is used.
 */
public class LocalizationDatabase extends SQLiteOpenHelper {

    private static final String dbFileName = "localization" + AppConfig.appId + ".db";

    private SQLiteDatabase database;
	private String databasePath;

    private void copyFromAssets(Context context) throws IOException {
        // The asset file overwrites the file created by SQLiteOpenHelper. The helper's handle is
        // closed first so the copy replaces it fully.
        InputStream myInput = context.getAssets().open("localizations/tc_localizations.db");
 
        // Path to the just created empty db
		SQLiteDatabase db = getReadableDatabase();
		String outFileName = db.getPath();
		db.close();
 
        // Open the empty db as the output stream; both streams are closed however the copy ends
        try (myInput; OutputStream myOutput = new FileOutputStream(outFileName)) {
            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Copies the asset in 1024-byte chunks until read returns no more bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }
 
    private void initDatabase(Context context) {
        boolean dbExist = databaseExists(context);
        // Copying only happens when the file is absent, so stored rows survive later launches.
        if(!dbExist) {
 
            //By calling this method an empty database will be created into the default system path
               //of your application so we are going to be able to overwrite that database with our database.
            this.getReadableDatabase();
 
            try {
                copyFromAssets(context);
                database = SQLiteDatabase.openDatabase(
                        context.getDatabasePath(dbFileName).getPath(),
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                );
            } catch (IOException e) {
                // A failed copy leaves an empty or partial file, which is deleted so the next start
                // copies again. The failure is rethrown as an Error. The constructor's catch only
                // handles Exception, so this Error escapes it.
                context.deleteDatabase(dbFileName);
                throw new Error("Error copying database");
 
            }
        }
    }

    private boolean databaseExists(Context context) {
        boolean foundDb = false;
        try {
            String aPath = context.getDatabasePath(dbFileName).getPath();
            foundDb = new File(aPath).exists();
        } catch (SQLiteException ignore) {
        }

        return foundDb;
    }

    private static LocalizationDatabase instance;

    public static synchronized LocalizationDatabase getInstance(Context context) {
        if (instance == null) instance = new LocalizationDatabase(context);

        return instance;
    }

	/**
	 * Constructor
	 * Copies the bundled database from the assets when it does not exist yet.
	 * @param context
	 */
    private LocalizationDatabase(Context context) {
		// Version 1 with empty onCreate and onUpgrade means the schema comes entirely from the
		// bundled file.
		super(context, context.getDatabasePath(dbFileName).getPath(), null, 1);
		this.databasePath = context.getDatabasePath(dbFileName).getPath();
        try {
            initDatabase(context);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        getWritableDatabase();
	}	

    public void updateOrInsert(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        // Update first, insert only when no row matched. Matching rows are overwritten, not
        // duplicated.
        int result = getOpenDatabase().update(tableName, values, whereClause, whereArgs);

        if (result == 0) {
            getOpenDatabase().insert(tableName, null, values);
        }
    }

 
	@Override
	public void onCreate(SQLiteDatabase db) { }

    public void markTransactionSuccessful() {
        getOpenDatabase().setTransactionSuccessful();
    }
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.onCreate(db);
	}

    public Cursor query(String sql, String[] selectionArgs) {
        return getOpenDatabase().rawQuery(sql, selectionArgs);
    }
 
	public SQLiteDatabase getOpenDatabase()
	{
        // Opens the database lazily by path when initDatabase did not already open it.
        if (database == null) {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }

		return database;
	}

	/**
	 * Calls on this helper must be paired, each begin with an end. Changes commit only when
	 * markTransactionSuccessful was called in between.
	 */
	public void endTransaction() {
        getOpenDatabase().endTransaction();
	}

	public void beginTransaction() {
        getOpenDatabase().beginTransaction();
	}
}
