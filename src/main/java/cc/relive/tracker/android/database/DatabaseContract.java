/*
 * Defines the table and column names and the CREATE statements for the two tables. The activities
 * table is keyed by a text activity_id. Each datapoints row has an integer _id and a required
 * activity_id that refers to an activity. VERSION_NUMBER holds the schema version number.
 */
package cc.relive.tracker.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DatabaseContract {
    public static final int VERSION_NUMBER = 10;

    private void DatabaseContract() {
    }

    public static void createActivitiesTable(SQLiteDatabase db, String tableName) {
        // The table name is a parameter, so the same layout can be created under another name.
        // TIMESTAMP columns hold the epoch milliseconds DataManager writes, and the REAL count and
        // duration columns store the longs as floating point.
        db.execSQL("CREATE TABLE " + tableName + " (" + Activities.COLUMN_NAME_ACTIVITY_ID + " TEXT PRIMARY KEY," + Activities.COLUMN_NAME_ACTIVITY_TYPE + " TEXT," + Activities.COLUMN_NAME_TIME_START + " TIMESTAMP," + Activities.COLUMN_NAME_TIME_STOP + " TIMESTAMP," + Activities.COLUMN_NAME_TIME_PAUSED + " TIMESTAMP," + Activities.COLUMN_NAME_STATE + " TEXT," + Activities.COLUMN_NAME_TRACKING_DURATION + " REAL," + Activities.COLUMN_NAME_SESSION_COUNT + " REAL," + Activities.COLUMN_NAME_CONFIG_JSON + " TEXT," + Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID + " TEXT," + Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE + " TEXT," + Activities.COLUMN_NAME_NOTIFICATION_CONTENTS + " TEXT)");
    }

    public static void createDatapointsTable(SQLiteDatabase db, String tableName) {
        // _id as INTEGER PRIMARY KEY aliases the SQLite rowid, so inserts normally receive
        // increasing ids, which the first and last point queries rely on. The cascade rules take
        // effect only when foreign keys are enabled on the connection, since SQLite leaves them
        // off by default.
        db.execSQL("CREATE TABLE " + tableName + " (" + DataPoints.COLUMN_NAME_ID + " INTEGER PRIMARY KEY," + DataPoints.COLUMN_NAME_ACTIVITY_ID + " TEXT NOT NULL," + DataPoints.COLUMN_NAME_TIME + " INTEGER," + DataPoints.COLUMN_NAME_LAT + " REAL," + DataPoints.COLUMN_NAME_LON + " REAL," + DataPoints.COLUMN_NAME_SPEED + " REAL," + DataPoints.COLUMN_NAME_ALT + " REAL, " + DataPoints.COLUMN_NAME_COURSE + " REAL, " + DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY + " REAL," + DataPoints.COLUMN_NAME_IS_PAUSED + " INTEGER," + DataPoints.COLUMN_NAME_DISTANCE_METERS + " REAL," + DataPoints.COLUMN_NAME_MOVING_TIME + " INTEGER," + DataPoints.COLUMN_NAME_ELEVATION_GAIN + " INTEGER," + DataPoints.COLUMN_NAME_MOVING_DISTANCE + " REAL," + DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON + " TEXT," + "FOREIGN KEY(" + DataPoints.COLUMN_NAME_ACTIVITY_ID + ") REFERENCES " + Activities.TABLE_NAME + "(" + Activities.COLUMN_NAME_ACTIVITY_ID + ")" + " ON UPDATE CASCADE" + " ON DELETE CASCADE," + "UNIQUE (" + DataPoints.COLUMN_NAME_ACTIVITY_ID + "," + DataPoints.COLUMN_NAME_ID + ")" + ")");
    }

    /**
     * BaseColumns adds the _ID and _COUNT name constants. The activities table itself is keyed by
     * activity_id and declares no _id column.
     */
    public static class Activities implements BaseColumns {
        public static final String COLUMN_NAME_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_ACTIVITY_TYPE = "activity_type";
        public static final String COLUMN_NAME_CONFIG_JSON = "config_json";
        public static final String COLUMN_NAME_NAVIGATION_ROUTE_ID = "navigation_route_id";
        public static final String COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE = "navigation_route_polyline";
        public static final String COLUMN_NAME_NOTIFICATION_CONTENTS = "notification_contents";
        public static final String COLUMN_NAME_SESSION_COUNT = "session_count";
        public static final String COLUMN_NAME_STATE = "state";
        public static final String COLUMN_NAME_TIME_PAUSED = "time_paused";
        public static final String COLUMN_NAME_TIME_START = "time_start";
        public static final String COLUMN_NAME_TIME_STOP = "time_stop";
        public static final String COLUMN_NAME_TRACKING_DURATION = "tracking_duration";
        public static final String TABLE_NAME = "activities";
    }

    public static class DataPoints implements BaseColumns {
        public static final String COLUMN_NAME_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_ALT = "alt";
        public static final String COLUMN_NAME_COURSE = "course";
        public static final String COLUMN_NAME_DISTANCE_METERS = "distance_meters";
        public static final String COLUMN_NAME_ELEVATION_GAIN = "elevation_gain";
        public static final String COLUMN_NAME_HORIZONTAL_ACCURACY = "hor_accuracy";
        /**
         * Same value as BaseColumns._ID, so either constant names the datapoints primary key.
         */
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_IS_PAUSED = "is_paused";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LON = "lon";
        public static final String COLUMN_NAME_MOVING_DISTANCE = "moving_distance";
        public static final String COLUMN_NAME_MOVING_TIME = "moving_time";
        public static final String COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON = "navigation_route_progress_json";
        public static final String COLUMN_NAME_SPEED = "speed";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String TABLE_NAME = "datapoints";
    }
}
