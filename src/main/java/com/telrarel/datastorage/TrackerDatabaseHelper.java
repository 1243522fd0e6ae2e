/*
 * Opens or creates the database file ActivityDatabase.db, creating both tables on first use and
 * turning on foreign key enforcement whenever a connection opens.
 */
package com.telrarel.datastorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackerDatabaseHelper extends SQLiteOpenHelper {
	
	public static final String DB_NAME = "ActivityDatabase";
	private static final String LOGTAG = "Database-java";
	
	public TrackerDatabaseHelper(Context context) {
		super(context, DB_NAME +".db", null, DatabaseContract.SCHEMAVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DatabaseHelper", "Creating database");
		// The activities table is created before datapoints, whose foreign key references it.
		db.execSQL(DatabaseContract.SQL_CREATE_ACTIVITIES_TABLE);
		db.execSQL(DatabaseContract.SQL_CREATE_DATAPOINTS_TABLE);

	}
	
	@Override
    public void onOpen(SQLiteDatabase db) {
        Log.i(LOGTAG, "Database schema version: " +
                DatabaseContract.SCHEMAVERSION);
        // SQLite leaves foreign keys off for each new connection, so without this the cascade
        // delete of data points would not happen.
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  Log.i(LOGTAG, "Upgrading database from: " +
                  oldVersion + " -> " + newVersion);
		
	}

}
