/*
 * Opens and versions the app's SQLite store of activities and their time-ordered GPS datapoints.
 * It builds the current tables on a fresh install and migrates older databases step by step. Each
 * onUpgrade block runs when the stored version is below its number, so a version 1 database passes
 * through every block in order, and later blocks read columns that earlier ones add. The backfill
 * helpers walk every activity, rebuild its datapoints as TrackedLocation objects in time order,
 * compute one total and write it only onto that activity's latest datapoint. Foreign-key
 * enforcement is switched on each time the database is opened.
 */
package com.telrarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.telrarel.helpers.Config;
import com.telrarel.helpers.Statistics;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerStateName;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrackerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The file on disk is this name plus the ".db" suffix, as passed to the superclass
     * constructor.
     */
    public static final String DB_NAME = "ActivityDatabase";

    private static final String LOGTAG = "zenlador-tracker-db-java";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each increase
     * needs a matching "oldVersion < N" block there; new installs go straight to onCreate at this
     * version.
     */
    private static final int DB_VERSION = 10;

    public TrackerDatabaseHelper(Context context) {
        super(context, DB_NAME + ".db", null, DB_VERSION);
        Log.d(LOGTAG, "TrackerDatabaseHelper() " + this.getDatabaseName());
    }

    /**
     * Runs only for a brand new database: both tables are built through DatabaseContract, and none
     * of the migration steps in onUpgrade run for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOGTAG, "Creating database");
        DatabaseContract.createActivitiesTable(db, "activities");
        DatabaseContract.createDatapointsTable(db, "datapoints");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.i(LOGTAG, "Database schema version: " + DB_VERSION);
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * Version 2 step: adds moving_time to datapoints and backfills it once per activity. Existing
     * rows get NULL in the new column, and only each activity's latest datapoint then receives the
     * total from Statistics.getMovingTime.
     */
    private void addMovingTime(SQLiteDatabase db) {
        // Add new column
        String addMovingTimeColumn = "ALTER TABLE datapoints ADD COLUMN moving_time integer";
        db.execSQL(addMovingTimeColumn);

        // For all the activities
        String[] actProjection = null;
        Cursor actCursor = db.query(
                "activities", actProjection, null, null, null, null, null, null);
        while(actCursor.moveToNext()) {
            // Before the version 4 rebuild, activities are keyed by an integer _id that
            // datapoints.activity_id refers to.
            long actId = actCursor.getLong(actCursor.getColumnIndex("_id"));

            // Get all their datapoints
            String[] dpProjection = null;
            // The id is concatenated straight into the WHERE clause; ordering by time hands
            // Statistics.getMovingTime the points in the order they were recorded.
            String dpSelection = "activity_id" + " = " + actId;
            String dpOrderBy = "time";
            Cursor dpCursor = db.query("datapoints", dpProjection, dpSelection, null, null, null, dpOrderBy, null);

            // For all the datapoints
            ArrayList<TrackedLocation> trackedLocations = new ArrayList<TrackedLocation>();
            while(dpCursor.moveToNext()) {
                // Create TrackedLocation from datapoint
                Location location = new Location("database");
                location.setLatitude(dpCursor.getDouble(dpCursor.getColumnIndex("lat")));
                location.setLongitude(dpCursor.getDouble(dpCursor.getColumnIndex("lon")));
                location.setAltitude(dpCursor.getDouble(dpCursor.getColumnIndex("alt")));
                location.setSpeed(dpCursor.getFloat(dpCursor.getColumnIndex("speed")));
                location.setTime(dpCursor.getLong(dpCursor.getColumnIndex("time")));
                location.setAccuracy(dpCursor.getFloat(dpCursor.getColumnIndex("hor_accuracy")));
                location.setBearing(dpCursor.getFloat(dpCursor.getColumnIndex("course")));
                boolean isPaused = (dpCursor.getInt(dpCursor.getColumnIndex("is_paused")) == 1);
                double distanceMeters = dpCursor.getDouble(dpCursor.getColumnIndex("distance_meters"));
                // Only location, pause flag and distance come from the row; the other
                // TrackedLocation arguments are passed as zero or null.
                TrackedLocation tl = new TrackedLocation(location, isPaused, distanceMeters, 0L, 0.0, 0L, null);

                // Add TrackedLocation to list
                trackedLocations.add(tl);
            }
            dpCursor.close();

            // Get last datapoint, update it's moving_time with the movingTime we just calculated
            long movingTime = Statistics.getMovingTime(trackedLocations);
            String[] lastDpProjection = null;
            String lastDpSelection = "activity_id" + " = " + actId;
            // Sorting by time descending with a limit of 1 picks the latest datapoint, the single
            // row that holds the activity's total.
            String lastDpOrderBy = "time" + " DESC";
            String lastDpLimit = "1";
            Cursor lastDpCursor = db.query("datapoints", lastDpProjection, lastDpSelection, null, null, null, lastDpOrderBy, lastDpLimit);
            if (lastDpCursor.moveToNext()) {
                long dpId = lastDpCursor.getLong(lastDpCursor.getColumnIndex("_id"));

                ContentValues updatedValues = new ContentValues();
                updatedValues.put("moving_time", movingTime);

                String selection = "_id" + " = " + dpId;
                db.update(
                        "datapoints",
                        updatedValues, selection, null);
            }
            lastDpCursor.close();
        }
        actCursor.close();
    }

    /**
     * Version 3 step: adds moving_distance and backfills, per activity, the sum of distances
     * between consecutive datapoints where neither point is paused. With points A, B (paused), C,
     * D, only the C-to-D leg counts, because the A-B and B-C legs each touch a paused point.
     */
    private void addMovingDistance(SQLiteDatabase db) {
        // Add new column
        String addMovingDistance = "ALTER TABLE datapoints ADD COLUMN moving_distance real";
        db.execSQL(addMovingDistance);

        // For all the activities
        String[] actProjection = null;
        Cursor actCursor = db.query("activities", actProjection, null, null, null, null, null, null);
        while(actCursor.moveToNext()) {
            long actId = actCursor.getLong(actCursor.getColumnIndex("_id"));

            // Get all their datapoints
            String[] dpProjection = null;
            String dpSelection = "activity_id" + " = " + actId;
            String dpOrderBy = "time";
            Cursor dpCursor = db.query("datapoints", dpProjection, dpSelection, null, null, null, dpOrderBy, null);

            // For all the datapoints
            double movingDistance = 0;
            TrackedLocation previous = null;
            while(dpCursor.moveToNext()) {
                // Create TrackedLocation from datapoint
                Location location = new Location("database");
                location.setLatitude(dpCursor.getDouble(dpCursor.getColumnIndex("lat")));
                location.setLongitude(dpCursor.getDouble(dpCursor.getColumnIndex("lon")));
                location.setAltitude(dpCursor.getDouble(dpCursor.getColumnIndex("alt")));
                location.setSpeed(dpCursor.getFloat(dpCursor.getColumnIndex("speed")));
                location.setTime(dpCursor.getLong(dpCursor.getColumnIndex("time")));
                location.setAccuracy(dpCursor.getFloat(dpCursor.getColumnIndex("hor_accuracy")));
                location.setBearing(dpCursor.getFloat(dpCursor.getColumnIndex("course")));
                boolean isPaused = (dpCursor.getInt(dpCursor.getColumnIndex("is_paused")) == 1);
                double distanceMeters = dpCursor.getDouble(dpCursor.getColumnIndex("distance_meters"));
                // moving_time is read here, so this step must run after addMovingTime; on rows
                // other than each activity's latest, that column still holds the NULL left by that
                // step.
                long movingTime = dpCursor.getLong(dpCursor.getColumnIndex("moving_time"));
                TrackedLocation current = new TrackedLocation(location, isPaused, distanceMeters, movingTime, 0.0, 0L, null);

                // The first point has no predecessor and adds nothing, so an activity with a
                // single datapoint ends with 0.
                if (previous != null && !previous.isPaused() && !current.isPaused()) {
                    movingDistance += previous.distanceTo(current);
                }
                // previous advances on every row, paused or not, so a pause breaks the chain
                // instead of being bridged by a straight leg across it.
                previous = current;
            }
            dpCursor.close();

            // Get last datapoint, update it with the moving distance we just calculated
            String[] lastDpProjection = null;
            String lastDpSelection = "activity_id" + " = " + actId;
            String lastDpOrderBy = "time" + " DESC";
            String lastDpLimit = "1";
            Cursor lastDpCursor = db.query("datapoints", lastDpProjection, lastDpSelection, null, null, null, lastDpOrderBy, lastDpLimit);
            if (lastDpCursor.moveToNext()) {
                long dpId = lastDpCursor.getLong(lastDpCursor.getColumnIndex("_id"));

                ContentValues updatedValues = new ContentValues();
                updatedValues.put("moving_distance", movingDistance);

                String selection = "_id" + " = " + dpId;
                db.update(
                        "datapoints",
                        updatedValues, selection, null);
            }
            lastDpCursor.close();
        }
        actCursor.close();
    }

    /**
     * Version 3 step, run after addMovingDistance because it reads moving_distance: adds
     * elevation_gain and backfills it by comparing altitudes of sampled datapoints rather than
     * every pair. Only the rises are summed, each floored to a whole number.
     */
    private void addElevationGain(SQLiteDatabase db) {
        // Add new column
        String addElevationGainColumn = "ALTER TABLE datapoints ADD COLUMN elevation_gain integer";
        db.execSQL(addElevationGainColumn);

        // For all the activities
        String[] actProjection = null;
        Cursor actCursor = db.query("activities", actProjection, null, null, null, null, null, null);
        while(actCursor.moveToNext()) {
            long actId = actCursor.getLong(actCursor.getColumnIndex("_id"));

            // Get all their datapoints
            String[] dpProjection = null;
            String dpSelection = "activity_id" + " = " + actId;
            String dpOrderBy = "time";
            Cursor dpCursor = db.query("datapoints", dpProjection, dpSelection, null, null, null, dpOrderBy, null);

            // For all the datapoints
            long elevationGain = 0;
            long gpsPointsElevationGainSegment = 0;
            TrackedLocation previous = null;
            while(dpCursor.moveToNext()) {
                // Create TrackedLocation from datapoint
                Location location = new Location("database");
                location.setLatitude(dpCursor.getDouble(dpCursor.getColumnIndex("lat")));
                location.setLongitude(dpCursor.getDouble(dpCursor.getColumnIndex("lon")));
                location.setAltitude(dpCursor.getDouble(dpCursor.getColumnIndex("alt")));
                location.setSpeed(dpCursor.getFloat(dpCursor.getColumnIndex("speed")));
                location.setTime(dpCursor.getLong(dpCursor.getColumnIndex("time")));
                location.setAccuracy(dpCursor.getFloat(dpCursor.getColumnIndex("hor_accuracy")));
                location.setBearing(dpCursor.getFloat(dpCursor.getColumnIndex("course")));
                boolean isPaused = (dpCursor.getInt(dpCursor.getColumnIndex("is_paused")) == 1);
                double distanceMeters = dpCursor.getDouble(dpCursor.getColumnIndex("distance_meters"));
                long movingTime = dpCursor.getLong(dpCursor.getColumnIndex("moving_time"));
                double movingDistance = dpCursor.getDouble(dpCursor.getColumnIndex("moving_distance"));
                TrackedLocation current = new TrackedLocation(location, isPaused, distanceMeters, movingTime, movingDistance, 0L, null);

                // Initialize previous
                if (previous == null) {
                    previous = current;
                }

                // Every 60 datapoints, take a sample to create a segment
                if (gpsPointsElevationGainSegment == 60) {
                    // Take the previous sample and the current one
                    double delta = current.getAltitude() - previous.getAltitude();

                    // Accumulate in elevation gain, rounded down to an integer
                    elevationGain += Math.max(0.0, Math.floor(delta));

                    // Reset segment count
                    gpsPointsElevationGainSegment = 0;

                    // Previous = current
                    previous = current;
                } else {
                    ++gpsPointsElevationGainSegment;
                }
            }
            dpCursor.close();

            // Get last datapoint, update it with the elevation gain we just calculated
            String[] lastDpProjection = null;
            String lastDpSelection = "activity_id" + " = " + actId;
            String lastDpOrderBy = "time" + " DESC";
            String lastDpLimit = "1";
            Cursor lastDpCursor = db.query("datapoints", lastDpProjection, lastDpSelection, null, null, null, lastDpOrderBy, lastDpLimit);
            if (lastDpCursor.moveToNext()) {
                long dpId = lastDpCursor.getLong(lastDpCursor.getColumnIndex("_id"));

                ContentValues updatedValues = new ContentValues();
                updatedValues.put("elevation_gain", elevationGain);

                String selection = "_id" + " = " + dpId;
                db.update(
                        "datapoints",
                        updatedValues, selection, null);
            }
            lastDpCursor.close();
        }
        actCursor.close();
    }

    /**
     * Version 7 step: adds a state column to activities and sets it on each existing row from that
     * row's start and stop times, storing the TrackerStateName constant by its name.
     */
    private void addActivityState(SQLiteDatabase db) {
        // Add new column
        String addActivityStateColumn = "ALTER TABLE activities ADD COLUMN state TEXT";
        db.execSQL(addActivityStateColumn);

        // For all the activities

        String[] actProjection = null;
        Cursor actCursor = db.query("activities", actProjection, null, null, null, null, null, null);
        while(actCursor.moveToNext()) {
            // For each activity:
            // - Get id
            // - Get time start
            // - Get time stop
            String actId = actCursor.getString(actCursor.getColumnIndex("activity_id"));
            Long actTimeStart = actCursor.getLong(actCursor.getColumnIndex("time_start"));
            int timeStopIndex = actCursor.getColumnIndex("time_stop");
            // time_stop is checked with isNull first, so a missing stop time stays distinct from a
            // stored 0.
            Long actTimeStop = actCursor.isNull(timeStopIndex) ? null : actCursor.getLong(timeStopIndex);

            ContentValues updatedValues = new ContentValues();
            // Example: time_start 5000 with no time_stop gives Paused; time_start 0, or any row
            // that has a time_stop, gives Prepared.
            if (actTimeStart > 0 && actTimeStop == null) {
                // If time_start > 0 && time_stop = null, the tracker was paused
                updatedValues.put("state", TrackerStateName.Paused.name());
            } else {
                // If not, go to Prepared
                updatedValues.put("state", TrackerStateName.Prepared.name());
            }

            // The text id is quoted into the WHERE clause, so each update touches only the
            // activity it was read from.
            String selection = "activity_id" + " = '" + actId + "'";
            db.update(
                    "activities",
                    updatedValues, selection, null);
        }
        actCursor.close();
    }

    /**
     * The steps test "<" rather than equality, so an old database runs every later block in
     * ascending order. No blocks exist for versions 5 and 6, so a database at either version runs
     * only the steps from 7 on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOGTAG, "Upgrading database from: " + oldVersion + " -> " + newVersion);
        try {
            if (oldVersion < 2) {
                addMovingTime(db);
            }

            // Moving distance must be filled in before elevation gain, because addElevationGain
            // reads the moving_distance column.
            if (oldVersion < 3) {
                addMovingDistance(db);
                addElevationGain(db);
            }

            // Version 4 rebuilds both tables. activities gets a text activity_id primary key plus
            // new columns, and datapoints gains a foreign key to it with cascading update and
            // delete.
            if (oldVersion < 4) {
                // Rename existing tables
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "activities", "activities_new"));
                // Renaming first frees the original names for the new tables; the renamed tables
                // hold the old data only until it is copied across.
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "datapoints", "datapoints_new"));

                // Create new tables
                db.execSQL("CREATE TABLE activities (activity_id TEXT PRIMARY KEY,activity_type TEXT,time_start TIMESTAMP,time_stop TIMESTAMP,time_paused TIMESTAMP,session_count REAL,autopause_threshold REAL,notification_contents TEXT)");
                // SQLite's ALTER TABLE cannot add the FOREIGN KEY or UNIQUE constraints, hence the
                // fresh tables. The copies that follow move each old integer _id into the text
                // activity_id and store a fixed string as notification_contents, 0 as
                // session_count and 60 as autopause_threshold. time_paused is left NULL, and every
                // datapoint column is copied by name. Because both activity_id columns have TEXT
                // affinity, the copied numbers become matching text keys.
                db.execSQL("CREATE TABLE datapoints (_id INTEGER PRIMARY KEY,activity_id TEXT NOT NULL,time INTEGER,lat REAL,lon REAL,speed REAL,alt REAL, course REAL, hor_accuracy REAL,is_paused INTEGER,distance_meters REAL,moving_time INTEGER,elevation_gain INTEGER,moving_distance REAL,FOREIGN KEY(activity_id) REFERENCES activities(activity_id) ON UPDATE CASCADE ON DELETE CASCADE,UNIQUE (activity_id,_id))");

                // Copy old values into new table, add default notification contents and autopause columns
                db.execSQL(String.format(
                        "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) " +
                        "SELECT %s, %s, %s, %s, '%s', %s, %s FROM %s",
                        "activities",
                        "activity_id",
                        "activity_type",
                        "time_start",
                        "time_stop",
                        "notification_contents",
                        "session_count",
                        "autopause_threshold",
                        "_id",
                        "activity_type",
                        "time_start",
                        "time_stop",
                        "Zenlador",
                        "0",
                        Long.toString(60L),
                        "activities_new"));

                // Copy old datapoint values into new table
                db.execSQL(String.format(
                        "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) " +
                        "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
                        "datapoints",
                        "_id",
                        "activity_id",
                        "time",
                        "lat",
                        "lon",
                        "alt",
                        "speed",
                        "hor_accuracy",
                        "course",
                        "is_paused",
                        "distance_meters",
                        "moving_time",
                        "elevation_gain",
                        "moving_distance",
                        "_id",
                        "activity_id",
                        "time",
                        "lat",
                        "lon",
                        "alt",
                        "speed",
                        "hor_accuracy",
                        "course",
                        "is_paused",
                        "distance_meters",
                        "moving_time",
                        "elevation_gain",
                        "moving_distance",
                        "datapoints_new"));

                // Delete the old tables
                db.execSQL(String.format("DROP TABLE %s", "activities_new"));
                // The renamed originals are dropped last, after both copies have read from them.
                db.execSQL(String.format("DROP TABLE %s", "datapoints_new"));
            }

            if (oldVersion < 7) {
                addActivityState(db);
            }

            if (oldVersion < 8) {
                // Existing rows take the default, so every older activity starts with a
                // tracking_duration of 0.
                db.execSQL("ALTER TABLE activities ADD COLUMN tracking_duration REAL default 0;");
            }

            if (oldVersion < 9) {
                // The default is the JSON text of Config.defaultConfig, serialized at upgrade time
                // and embedded as an SQL string literal, so existing activities receive the
                // default configuration as it stands when the upgrade runs.
                db.execSQL("ALTER TABLE activities ADD COLUMN config_json TEXT default '" +
                        new JSONObject(Config.defaultConfig).toString() + "';");
            }

            if (oldVersion < 10) {
                // The version 10 columns have no default, so existing activities and datapoints
                // get NULL in the route fields.
                db.execSQL("ALTER TABLE activities ADD COLUMN navigation_route_id TEXT;");
                db.execSQL("ALTER TABLE activities ADD COLUMN navigation_route_polyline TEXT;");
                db.execSQL("ALTER TABLE datapoints ADD COLUMN navigation_route_progress_json TEXT;");
            }
        } catch (Exception e) {
            // A failure in any step is rethrown as an unchecked exception, so it propagates out of
            // onUpgrade.
            throw new RuntimeException(e);
        } finally {
            // setVersion sits in the finally block, so it runs whether the steps completed or one
            // of them threw.
            db.setVersion(newVersion);
            Log.i(LOGTAG, "Successfully upgraded database to version: " + newVersion);
        }
    }
}
