/*
 * Names the two SQLite tables and their columns and builds their CREATE TABLE statements, so other
 * code refers to columns only through these constants. DataManager reads and writes rows through
 * the nested name constants, while TrackerDatabaseHelper runs both create statements and passes on
 * the schema version. Each data point row links to an activity row through its activity_id column.
 */
package com.telrarel.datastorage;

import android.provider.BaseColumns;

public class DatabaseContract {
	private void DatabaseContract() {

	}

	/**
	 * Handed to SQLiteOpenHelper; raising it sends existing databases through onUpgrade, which in
	 * TrackerDatabaseHelper only logs, so the tables stay unchanged.
	 */
	public static final int SCHEMAVERSION = 1;

	public static class Activities implements BaseColumns {
		public static final String TABLE_NAME = "activities";
		public static final String COLUMN_NAME_ACTIVITY_TYPE = "activity_type";
		public static final String COLUMN_NAME_DEVICE_NAME = "device_name";
		public static final String COLUMN_NAME_OS_VERSION = "osversion";
		public static final String COLUMN_NAME_TIME_START = "time_start";
		public static final String COLUMN_NAME_TIME_STOP = "time_stop";
		public static final String COLUMN_NAME_APP_VERSION = "app_version";
		public static final String COLUMN_NAME_SAMPLE_INTERVAL = "sample_interval";
	}

	public static class DataPoints implements BaseColumns {
		public static final String TABLE_NAME = "datapoints";
		public static final String COLUMN_NAME_LAT = "lat";
		public static final String COLUMN_NAME_LON = "lon";
		public static final String COLUMN_NAME_SPEED = "speed";
		public static final String COLUMN_NAME_ALT = "alt";
		public static final String COLUMN_NAME_HORIZONTAL_ACCURACY = "hor_accuracy";
		public static final String COLUMN_NAME_COURSE = "course";

		public static final String COLUMN_NAME_ID = "_id";
		/**
		 * Holds millisecond times taken from the location; queries sort on it, and a paused point
		 * is written at the last point's time plus 1.
		 */
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_ACTIVITY_ID = "activity_id";
		/**
		 * Stored as an integer; on read only the value 1 counts as paused.
		 */
		public static final String COLUMN_NAME_IS_PAUSED = "is_paused";
		public static final String COLUMN_NAME_DISTANCE_METERS = "distance_meters";
		
	}

	/**
	 * Each type string starts with a space so that concatenation yields text like "device_name
	 * TEXT".
	 */
	private static final String TEXT_TYPE = " TEXT";
	private static final String TS_TYPE = " TIMESTAMP";
	private static final String COMMA_SEP = ",";
	/**
	 * An INTEGER PRIMARY KEY column is SQLite's rowid, so the id returned by insert is this _id.
	 */
	public static final String SQL_CREATE_ACTIVITIES_TABLE = "CREATE TABLE "
			+ Activities.TABLE_NAME + " (" + Activities._ID
			+ " INTEGER PRIMARY KEY" + COMMA_SEP + Activities.COLUMN_NAME_DEVICE_NAME + TEXT_TYPE + 
			COMMA_SEP + Activities.COLUMN_NAME_OS_VERSION + TEXT_TYPE +
			COMMA_SEP + Activities.COLUMN_NAME_ACTIVITY_TYPE + TEXT_TYPE + 
					COMMA_SEP + Activities.COLUMN_NAME_SAMPLE_INTERVAL + " INT, " + Activities.COLUMN_NAME_TIME_START + TS_TYPE + 
					COMMA_SEP + Activities.COLUMN_NAME_TIME_STOP + TS_TYPE+ 
			COMMA_SEP + Activities.COLUMN_NAME_APP_VERSION + TEXT_TYPE+
			")";
	public static final String SQL_CREATE_DATAPOINTS_TABLE = "CREATE TABLE " + DataPoints.TABLE_NAME 
			+ " ("
			+ DataPoints.COLUMN_NAME_ACTIVITY_ID + " INTEGER NOT NULL"
			+ COMMA_SEP + DataPoints._ID + " INTEGER PRIMARY KEY" + COMMA_SEP
			+ DataPoints.COLUMN_NAME_TIME + " INTEGER" + COMMA_SEP
			+ DataPoints.COLUMN_NAME_LAT + " REAL" + COMMA_SEP
			+ DataPoints.COLUMN_NAME_SPEED + " REAL" + COMMA_SEP
			+ DataPoints.COLUMN_NAME_LON + " REAL" + COMMA_SEP
			+ DataPoints.COLUMN_NAME_ALT + " REAL" + COMMA_SEP + " "
					+ DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY + " REAL" + COMMA_SEP
					+ DataPoints.COLUMN_NAME_COURSE + " REAL"
					+ COMMA_SEP + DataPoints.COLUMN_NAME_IS_PAUSED + " INTEGER"
					+ COMMA_SEP + " " + DataPoints.COLUMN_NAME_DISTANCE_METERS + " REAL"
					
					+ ", FOREIGN KEY("
					+ DataPoints.COLUMN_NAME_ACTIVITY_ID + ") REFERENCES "
					+ Activities.TABLE_NAME + "(" + Activities._ID
					+ ") ON UPDATE CASCADE ON DELETE CASCADE" + "," + "UNIQUE ("
					+ DataPoints.COLUMN_NAME_ACTIVITY_ID + COMMA_SEP
					+ DataPoints._ID + ")" + ")";

}
