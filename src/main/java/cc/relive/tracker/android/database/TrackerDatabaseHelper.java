/*
 * Opens and migrates the on-device SQLite store of activities and their location datapoints. A
 * fresh install gets both tables from DatabaseContract in onCreate, every open turns on SQLite
 * foreign-key enforcement, and onUpgrade applies each numbered schema step newer than the stored
 * version in ascending order. Several early steps add a column and then backfill it: a private
 * helper rereads each activity's datapoints in time order, computes one total and writes it onto
 * that activity's latest datapoint. The steps read columns that earlier steps create, so their
 * order inside onUpgrade has to be kept.
 */
package cc.relive.tracker.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import cc.relive.tracker.android.helpers.Config;
import cc.relive.tracker.android.helpers.Statistics;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerStateName;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity DB file:
 * /data/data/packagename/databases/$DB_NAME.db
 */
public class TrackerDatabaseHelper extends SQLiteOpenHelper {

    private static final String LOGTAG = "zenlador-tracker-db-java";

    public static final String DB_NAME = "ActivityDatabase";

    public TrackerDatabaseHelper(Context context) {
        // Raising the schema version makes onUpgrade run, and each new step needs an
        // "oldVersion <" block there.
        super(context, DB_NAME + ".db", null, DatabaseContract.VERSION_NUMBER);
        Log.d(LOGTAG, "TrackerDatabaseHelper() " + getDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOGTAG, "Creating database");

        // Create the activities table.
        DatabaseContract.createActivitiesTable(db, DatabaseContract.Activities.TABLE_NAME);

        // Create the datapoints table.
        DatabaseContract.createDatapointsTable(db, DatabaseContract.DataPoints.TABLE_NAME);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.i(LOGTAG, "Database schema version: " + DatabaseContract.VERSION_NUMBER);
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOGTAG, "Upgrading database from: " + oldVersion + " -> " + newVersion);
        // Each block runs when the stored version is below its number: a database at version 1
        // runs every block from 2 through 10 in turn, while one at version 8 runs only the 9 and
        // 10 blocks.
        try {
            // Apply each schema step the old version is missing, in order.
            if (oldVersion < 2) {
                // The backfill helpers for versions 2 and 3 read the older activities layout,
                // where each activity is keyed by an integer _id column.
                addMovingTime(db);
            }
            // Order matters here: addMovingDistance reads the moving_time column added by the
            // version 2 step, and addElevationGain reads the moving_distance column that
            // addMovingDistance adds just before it.
            if (oldVersion < 3) {
                addMovingDistance(db);
                addElevationGain(db);
            }
            if (oldVersion < 4) {
                // Rebuild both tables with text activity ids and copy the old rows into them.
                db.execSQL("ALTER TABLE activities RENAME TO activities_new");
                // After both renames the _new names hold the old rows, which serve as the copy
                // source while fresh tables take the original names.
                db.execSQL("ALTER TABLE datapoints RENAME TO datapoints_new");

                // The rebuilt activities table is keyed by a text activity_id; it has no state,
                // tracking_duration, config_json or navigation columns, which the later blocks
                // add.
                db.execSQL("CREATE TABLE activities (activity_id TEXT PRIMARY KEY,activity_type TEXT,time_start TIMESTAMP,time_stop TIMESTAMP,time_paused TIMESTAMP,session_count REAL,autopause_threshold REAL,notification_contents TEXT)");
                // Datapoints now point at activities through the text activity_id with cascading
                // updates and deletes, which only act once onOpen has enabled foreign keys.
                db.execSQL("CREATE TABLE datapoints (_id INTEGER PRIMARY KEY,activity_id TEXT NOT NULL,time INTEGER,lat REAL,lon REAL,speed REAL,alt REAL, course REAL, hor_accuracy REAL,is_paused INTEGER,distance_meters REAL,moving_time INTEGER,elevation_gain INTEGER,moving_distance REAL,FOREIGN KEY(activity_id) REFERENCES activities(activity_id) ON UPDATE CASCADE ON DELETE CASCADE,UNIQUE (activity_id,_id))");

                // The old ids become activity_id; notification_contents, session_count and
                // autopause_threshold get default values.
                String COLUMNS_BASE = "activity_id, activity_type, time_start, time_stop";
                // These three columns did not exist in the old activities table, so the SELECT
                // below fills them with constant literals for every copied row.
                String COLUMNS_NEW = "notification_contents, session_count, autopause_threshold";
                String DEFAULT_VAL_NOTIFICATION = "'Relive'";
                String DEFAULT_VAL_SESSION = "0";
                // The autopause threshold default is the number 60, spliced into the SELECT as
                // text.
                String DEFAULT_VAL_AUTOPAUSE = Long.toString(60L);

                // Add the data back into the activities table from the _new table.
                db.execSQL("INSERT INTO activities (" + COLUMNS_BASE +
                        ", " + COLUMNS_NEW + ") SELECT _id, activity_type, time_start, time_stop, " +
                        DEFAULT_VAL_NOTIFICATION + ", " + DEFAULT_VAL_SESSION + ", " +
                        DEFAULT_VAL_AUTOPAUSE + " FROM activities_new");

                // Copy over all the old datapoints from the _new table.
                String COLUMNS_DATA_POINTS = "_id, activity_id, time, lat, lon, alt, speed, " +
                        "hor_accuracy, course, is_paused, distance_meters, moving_time, " +
                        "elevation_gain, moving_distance";
                // The same column string is used on both sides, so each old column lands in the
                // column of the same name; the old integer activity ids are stored into TEXT
                // columns in both tables, so they convert to text the same way and the foreign key
                // still matches.
                db.execSQL("INSERT INTO datapoints (" + COLUMNS_DATA_POINTS +
                        ") SELECT " + COLUMNS_DATA_POINTS + " FROM datapoints_new");

                // Drop the backup tables.
                db.execSQL("DROP TABLE activities_new");
                db.execSQL("DROP TABLE datapoints_new");
            }
            if (oldVersion < 7) {
                // addActivityState reads the text activity_id column, which exists only after the
                // version 4 rebuild, so this block must stay after it.
                addActivityState(db);
            }
            if (oldVersion < 8) {
                // Existing rows take 0 for tracking_duration through the column default.
                db.execSQL("ALTER TABLE activities" +
                        " ADD COLUMN tracking_duration REAL default 0;");
            }
            if (oldVersion < 9) {
                // Existing rows receive the default configuration serialized as JSON text, which
                // is placed between single quotes as the column's default value.
                db.execSQL("ALTER TABLE activities"
                        + " ADD COLUMN config_json TEXT default '"
                        + new JSONObject(Config.defaultConfig).toString()
                        + "';");
            }
            // Add navigation route metadata to activities and progress snapshots to datapoints.
            if (oldVersion < 10) {
                // The navigation columns are added with no default, so every existing row holds
                // null in them.
                db.execSQL("ALTER TABLE activities" +
                        " ADD COLUMN navigation_route_id TEXT;");
                db.execSQL("ALTER TABLE activities" +
                        " ADD COLUMN navigation_route_polyline TEXT;");
                db.execSQL("ALTER TABLE datapoints" +
                        " ADD COLUMN navigation_route_progress_json TEXT;");
            }
        } catch (Exception e) {
            // Any failure from a step is wrapped in an unchecked exception and propagates out of
            // onUpgrade.
            throw new RuntimeException(e);
        } finally {
            // This runs in the finally block, so the new version is set and the success line is
            // logged even when a step threw.
            db.setVersion(newVersion);
            Log.i(LOGTAG, "Successfully upgraded database to version: " + newVersion);
        }
    }

    // Adds the moving_time column and stores each activity's total moving time on its last
    // datapoint.
    private void addMovingTime(SQLiteDatabase db) {
        // Add the moving_time column.
        db.execSQL("ALTER TABLE datapoints ADD COLUMN moving_time integer");

        // Query the activities table.
        Cursor activities = db.query(
                "activities",
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        // Loop over the activities and compute the moving time of each.
        while (activities.moveToNext()) {
            // Reads the integer _id key of the older activities layout; this helper is only called
            // from the version 2 step.
            long activityId = activities.getLong(activities.getColumnIndex("_id"));

            // Get all the tracked locations for the given activity, sorted by time (so earlier
            // before later).
            Cursor trackedLocations =  db.query(
                    "datapoints",
                    null,
                    "activity_id = " + activityId,
                    null,
                    null,
                    null,
                    "time",
                    null);

            // Populate a list of the tracked locations from the cursor.
            ArrayList<TrackedLocation> trackedLocationList = new ArrayList<>();
            // Each datapoint row is rebuilt as a Location wrapped in a TrackedLocation, so the
            // list can be passed to Statistics.getMovingTime; the remaining constructor arguments
            // are passed as zero or null.
            while (trackedLocations.moveToNext()) {
                Location l = new Location("database");
                l.setLatitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "lat")));
                l.setLongitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "lon")));
                l.setAltitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "alt")));
                l.setSpeed(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "speed")));
                l.setTime(trackedLocations.getLong(trackedLocations.getColumnIndex(
                        "time")));
                l.setAccuracy(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "hor_accuracy")));
                l.setBearing(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "course")));
                boolean isPaused = trackedLocations.getInt(trackedLocations.getColumnIndex(
                        "is_paused")) == 1;
                double distance = trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "distance_meters"));
                trackedLocationList.add(new TrackedLocation(l, isPaused, distance, 0, 0, 0, null));
            }
            trackedLocations.close();

            // Get the moving time for the current activity using the populated list of points from
            // the database.
            long movingTime = Statistics.getMovingTime(trackedLocationList);

            // Get the last data point in the activity.
            Cursor dataPoint = db.query(
                    "datapoints",
                    null,
                    "activity_id = " + activityId,
                    null,
                    null,
                    null,
                    "time DESC",
                    "1");

            // The time DESC order with a limit of "1" selects at most the activity's latest
            // datapoint, so earlier datapoints keep a null moving_time and an activity with no
            // datapoints gets no update.
            while (dataPoint.moveToNext()) {
                long id = dataPoint.getLong(dataPoint.getColumnIndex("_id"));

                // Insert the final value for the given column into the table.
                ContentValues values = new ContentValues();
                values.put("moving_time", movingTime);
                db.update("datapoints", values, "_id = " + id, null);
            }
            dataPoint.close();
        }
        activities.close();
    }

    // Adds the moving_distance column and stores each activity's distance between unpaused
    // points on its last datapoint.
    private void addMovingDistance(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE datapoints ADD COLUMN moving_distance real");

        Cursor activities = db.query(
                "activities",
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        while (activities.moveToNext()) {
            long activityId = activities.getLong(activities.getColumnIndex("_id"));
            // Rows come back in ascending time, so each loop step pairs a datapoint with the one
            // recorded just before it.
            Cursor trackedLocations =  db.query(
                    "datapoints",
                    null,
                    "activity_id = " + activityId,
                    null,
                    null,
                    null,
                    "time",
                    null);

            double movingDistanceMeters = 0;

            TrackedLocation priorTrackedLocation = null;
            while (trackedLocations.moveToNext()) {
                Location l = new Location("database");
                l.setLatitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "lat")));
                l.setLongitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "lon")));
                l.setAltitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "alt")));
                l.setSpeed(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "speed")));
                l.setTime(trackedLocations.getLong(trackedLocations.getColumnIndex(
                        "time")));
                l.setAccuracy(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "hor_accuracy")));
                l.setBearing(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "course")));
                boolean isPaused = trackedLocations.getInt(trackedLocations.getColumnIndex(
                        "is_paused")) == 1;
                double distance = trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "distance_meters"));
                // moving_time here is what the version 2 step wrote, so it is set only on each
                // activity's latest row and null on the others.
                long time = trackedLocations.getLong(trackedLocations.getColumnIndex(
                        "moving_time"));
                TrackedLocation currentTrackedLocation = new TrackedLocation(l, isPaused, distance,
                        time, 0, 0, null);

                // A segment counts only when both of its ends are unpaused: for points A, B
                // (paused), C and D, only the C to D distance is added, because A to B and B to C
                // each touch the paused point.
                if (priorTrackedLocation != null
                    && !priorTrackedLocation.isPaused()
                    && !currentTrackedLocation.isPaused()) {
                    movingDistanceMeters += priorTrackedLocation
                            .distanceTo(currentTrackedLocation);
                }

                // The current point becomes the start of the next segment whether or not this
                // segment was counted.
                priorTrackedLocation = currentTrackedLocation;
            }
            trackedLocations.close();

            Cursor dataPoint = db.query(
                    "datapoints",
                    null,
                    "activity_id = " + activityId,
                    null,
                    null,
                    null,
                    "time DESC",
                    "1");

            while (dataPoint.moveToNext()) {
                long id = dataPoint.getLong(dataPoint.getColumnIndex("_id"));

                ContentValues values = new ContentValues();
                values.put("moving_distance", movingDistanceMeters);
                // The total goes onto the activity's latest datapoint only; the other rows keep a
                // null moving_distance.
                db.update("datapoints", values, "_id = " + id, null);
            }
            dataPoint.close();
        }
        activities.close();
    }

    // Adds the elevation_gain column and stores each activity's total elevation gain on its last
    // datapoint.
    private void addElevationGain(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE datapoints ADD COLUMN elevation_gain integer");

        Cursor activities = db.query(
                "activities",
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        while (activities.moveToNext()) {
            long activityId = activities.getLong(activities.getColumnIndex("_id"));
            Cursor trackedLocations =  db.query(
                    "datapoints",
                    null,
                    "activity_id = " + activityId,
                    null,
                    null,
                    null,
                    "time",
                    null);

            // The total elevation gain for the activity which accumulates the elevation gain over
            // each window.
            long elevationGain = 0;

            // Compare altitudes across windows of 60 datapoints for computing elevation gain.
            long pointsInWindow = 0;
            // Holds the starting point of the current window; the first row sets it, so the first
            // comparison is measured from the activity's first datapoint.
            TrackedLocation priorTrackedLocation = null;
            while (trackedLocations.moveToNext()) {
                Location l = new Location("database");
                l.setLatitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "lat")));
                l.setLongitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "lon")));
                l.setAltitude(trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "alt")));
                l.setSpeed(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "speed")));
                l.setTime(trackedLocations.getLong(trackedLocations.getColumnIndex(
                        "time")));
                l.setAccuracy(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "hor_accuracy")));
                l.setBearing(trackedLocations.getFloat(trackedLocations.getColumnIndex(
                        "course")));
                boolean isPaused = trackedLocations.getInt(trackedLocations.getColumnIndex(
                        "is_paused")) == 1;
                double distance = trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "distance_meters"));
                long time = trackedLocations.getLong(trackedLocations.getColumnIndex(
                        "moving_time"));
                double movingDistance = trackedLocations.getDouble(trackedLocations.getColumnIndex(
                        "moving_distance"));
                TrackedLocation currentTrackedLocation = new TrackedLocation(l, isPaused, distance,
                        time, movingDistance, 0, null);

                if (priorTrackedLocation == null) {
                    priorTrackedLocation = currentTrackedLocation;
                }

                // Compute the elevation gain for each averaging window.
                if (pointsInWindow == 60) {
                    // With rows numbered from 0, the counter reaches 60 after row 59, so row 60 is
                    // compared with row 0; after the reset row 61 counts as 1 and row 121 is
                    // compared with row 60. Rows after the last comparison add nothing.
                    double altitudeDifference = currentTrackedLocation.getAltitude()
                            - priorTrackedLocation.getAltitude();
                    // Drops count as zero and rises are floored to whole meters: a rise of 12.7
                    // adds 12, while a drop of 3.2 floors to -4 and adds 0.
                    altitudeDifference = Math.max(0, Math.floor(altitudeDifference));
                    elevationGain += altitudeDifference;

                    // The point just compared starts the next window, so consecutive windows share
                    // their boundary point.
                    priorTrackedLocation = currentTrackedLocation;
                    pointsInWindow = 0;
                } else {
                    pointsInWindow++;
                }
            }
            trackedLocations.close();

            // Add the elevation gain to the last data point as the total.
            Cursor dataPoint = db.query(
                    "datapoints",
                    null,
                    "activity_id = " + activityId,
                    null,
                    null,
                    null,
                    "time DESC",
                    "1");

            while (dataPoint.moveToNext()) {
                long id = dataPoint.getLong(dataPoint.getColumnIndex("_id"));

                ContentValues values = new ContentValues();
                // As with the other backfills, the sum is stored only on the latest datapoint,
                // which the limit of "1" selects.
                values.put("elevation_gain", elevationGain);
                db.update("datapoints", values, "_id = " + id, null);
            }
            dataPoint.close();
        }
        activities.close();
    }

    // Adds the state column to the activities table and marks every existing activity as
    // Prepared.
    private void addActivityState(SQLiteDatabase db) {
        // Added with no default; the loop below then sets the state of every existing row.
        db.execSQL("ALTER TABLE activities ADD COLUMN state TEXT");

        Cursor activities = db.query(
                "activities",
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        while (activities.moveToNext()) {
            // This runs after the version 4 rebuild, so activities are read by their text
            // activity_id rather than the older _id.
            String activityId = activities.getString(activities.getColumnIndex(
                    "activity_id"));
            long timeStart = activities.getLong(activities.getColumnIndex("time_start"));
            // isNull is true only for NULL, so any stored time_stop, including 0, marks the
            // activity as stopped.
            boolean stopped = !activities.isNull(activities.getColumnIndex("time_stop"));

            ContentValues values = new ContentValues();
            // A started activity that was not stopped was in progress: it comes back Paused.
            values.put("state", (timeStart > 0 && !stopped ? TrackerStateName.Paused : TrackerStateName.Prepared).name());
            // The text id is spliced between single quotes into the where clause to match the text
            // key.
            db.update("activities", values, "activity_id = '" + activityId + "'", null);
        }
        activities.close();
    }
}
