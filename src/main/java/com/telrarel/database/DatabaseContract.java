/*
 * Defines the names of the activities and datapoints tables and their columns, and the SQL that
 * creates each table. DataManager builds its queries and ContentValues from these names, so a
 * column renamed here changes both the created table and every query that uses the constant. Each
 * datapoints row refers to its activity through activity_id.
 */
package com.telrarel.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DatabaseContract {
    /**
     * Schema version number for the database layout these tables describe.
     */
    public static final int VERSION_NUMBER = 10;

    private void DatabaseContract() {}

    /* Inner class that defines the table contents */
    public static class Activities implements BaseColumns {
        /**
         * Activity rows are keyed by activity_id rather than by a BaseColumns _id, because the
         * created table has no _id column.
         */
        public static final String TABLE_NAME = "activities";
        public static final String COLUMN_NAME_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_ACTIVITY_TYPE = "activity_type";
        public static final String COLUMN_NAME_TIME_START = "time_start";
        public static final String COLUMN_NAME_TIME_STOP = "time_stop";
        public static final String COLUMN_NAME_TIME_PAUSED = "time_paused";
        public static final String COLUMN_NAME_STATE = "state";
        /**
         * Tracking duration and session count are declared REAL, so the longs written there are
         * held as floating point and read back with getLong.
         */
        public static final String COLUMN_NAME_TRACKING_DURATION = "tracking_duration";
        public static final String COLUMN_NAME_SESSION_COUNT = "session_count";

        public static final String COLUMN_NAME_CONFIG_JSON = "config_json";
        public static final String COLUMN_NAME_NOTIFICATION_CONTENTS = "notification_contents";
        public static final String COLUMN_NAME_NAVIGATION_ROUTE_ID = "navigation_route_id";
        public static final String COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE = "navigation_route_polyline";
    }

    /**
     * Each datapoint is one stored location fix of an activity, with its running totals and
     * optional route progress JSON.
     */
    public static class DataPoints implements BaseColumns {
        public static final String TABLE_NAME = "datapoints";
        /**
         * Declared INTEGER PRIMARY KEY, so it is SQLite's row id and is filled in on insert when
         * not given. DataManager orders points by it.
         */
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LON = "lon";
        public static final String COLUMN_NAME_ALT = "alt";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_COURSE = "course";
        public static final String COLUMN_NAME_HORIZONTAL_ACCURACY = "hor_accuracy";
        /**
         * Same string as Activities.COLUMN_NAME_ACTIVITY_ID, so queries on this table work with
         * either constant.
         */
        public static final String COLUMN_NAME_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_IS_PAUSED = "is_paused";
        public static final String COLUMN_NAME_DISTANCE_METERS = "distance_meters";
        public static final String COLUMN_NAME_MOVING_TIME = "moving_time";
        public static final String COLUMN_NAME_ELEVATION_GAIN = "elevation_gain";
        public static final String COLUMN_NAME_MOVING_DISTANCE = "moving_distance";
        public static final String COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON = "navigation_route_progress_json";

    }

    /**
     * Creates the activities table under the given name, so the same layout can be built under any
     * table name. TIMESTAMP columns take SQLite numeric affinity and hold the millisecond times
     * that DataManager writes.
     */
    public static void createActivitiesTable(SQLiteDatabase db, String tableName) {
        String sql = "CREATE TABLE " + tableName + " (" +
            Activities.COLUMN_NAME_ACTIVITY_ID + " TEXT PRIMARY KEY," +
            Activities.COLUMN_NAME_ACTIVITY_TYPE + " TEXT," +
            Activities.COLUMN_NAME_TIME_START + " TIMESTAMP," +
            Activities.COLUMN_NAME_TIME_STOP + " TIMESTAMP," +
            Activities.COLUMN_NAME_TIME_PAUSED + " TIMESTAMP," +
            Activities.COLUMN_NAME_STATE + " TEXT," +
            Activities.COLUMN_NAME_TRACKING_DURATION + " REAL," +
            Activities.COLUMN_NAME_SESSION_COUNT + " REAL," +

            Activities.COLUMN_NAME_CONFIG_JSON + " TEXT," +
            Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID + " TEXT," +
            Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE + " TEXT," +
            Activities.COLUMN_NAME_NOTIFICATION_CONTENTS + " TEXT" +
            ")";
        db.execSQL(sql);
    }

    /**
     * Creates the datapoints table under the given name. activity_id must be non-null and refers
     * to an activities row. The update and delete cascades take effect only when SQLite foreign
     * key enforcement is on for the connection.
     */
    public static void createDatapointsTable(SQLiteDatabase db, String tableName) {
        String sql = "CREATE TABLE " + tableName + " (" +
            DataPoints.COLUMN_NAME_ID + " INTEGER PRIMARY KEY," +
            DataPoints.COLUMN_NAME_ACTIVITY_ID + " TEXT NOT NULL," +
            DataPoints.COLUMN_NAME_TIME + " INTEGER," +
            DataPoints.COLUMN_NAME_LAT + " REAL," +
            DataPoints.COLUMN_NAME_LON + " REAL," +
            DataPoints.COLUMN_NAME_SPEED + " REAL," +
            DataPoints.COLUMN_NAME_ALT + " REAL," +
            DataPoints.COLUMN_NAME_COURSE + " REAL," +
            DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY + " REAL," +
            DataPoints.COLUMN_NAME_IS_PAUSED + " INTEGER," +
            DataPoints.COLUMN_NAME_DISTANCE_METERS + " REAL," +
            DataPoints.COLUMN_NAME_MOVING_TIME + " INTEGER," +
            DataPoints.COLUMN_NAME_ELEVATION_GAIN + " INTEGER," +
            DataPoints.COLUMN_NAME_MOVING_DISTANCE + " REAL," +
            DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON + " TEXT," +
            "FOREIGN KEY(" + DataPoints.COLUMN_NAME_ACTIVITY_ID + ") REFERENCES " +
            Activities.TABLE_NAME + "(" + Activities.COLUMN_NAME_ACTIVITY_ID + ") " +
            "ON UPDATE CASCADE ON DELETE CASCADE," +
            "UNIQUE (" +
            DataPoints.COLUMN_NAME_ACTIVITY_ID + "," +
            DataPoints.COLUMN_NAME_ID +
            ")" +
            ")";
        db.execSQL(sql);
    }
}
