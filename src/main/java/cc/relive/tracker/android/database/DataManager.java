/*
 * Stores tracked activities and their location points in SQLite through TrackerDatabaseHelper,
 * shared through a lazily created singleton. Activity rows are inserted in the Prepared state and
 * then changed one column group at a time, with each setter building a ContentValues for
 * updateActivityValues. Location writes are handed to a LocationBatchWriter built with this
 * manager and the same helper; putLocation queues a point and flushPendingLocations asks the
 * writer to write the queue. Reads turn cursor rows into TrackedActivity and TrackedLocation
 * through the two private converters, and point queries use the integer _id order to pick the
 * first or last point.
 */
package cc.relive.tracker.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import cc.relive.tracker.android.helpers.Config;
import cc.relive.tracker.android.models.TrackedActivity;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.navigation.RouteProgress;
import cc.relive.tracker.android.session.TrackerStateName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class DataManager {
    /**
     * Created by the first getInstance call; the context given then builds the helper, and
     * contexts passed in later calls are ignored.
     */
    private static DataManager instance;
    private final LocationBatchWriter locationWriter;
    private final TrackerDatabaseHelper dbhelper;

    private DataManager(Context context) {
        Log.d("zenlador-tracker", "DataManager()");
        this.dbhelper = new TrackerDatabaseHelper(context);
        // The writer gets this manager and the same helper, so queued points go into the same
        // database.
        this.locationWriter = new LocationBatchWriter(this, dbhelper);
    }

    /**
     * Time columns are left out, so a new row has null start, stop and pause times. The state is
     * stored as the enum name, matching valueOf on read. Route columns are written only when a
     * route id is given.
     */
    private ContentValues activityToContentValues(String activityId, String activityType, TrackerStateName stateName, long sessionCount, long trackingDuration, String navigationRouteId, String navigationRoutePolyline) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID, activityId);
        values.put(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_TYPE, activityType);
        values.put(DatabaseContract.Activities.COLUMN_NAME_SESSION_COUNT, sessionCount);
        values.put(DatabaseContract.Activities.COLUMN_NAME_STATE, stateName.name());
        values.put(DatabaseContract.Activities.COLUMN_NAME_TRACKING_DURATION, trackingDuration);
        if (navigationRouteId != null) {
            values.put(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID, navigationRouteId);
            values.put(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE, navigationRoutePolyline);
        }
        return values;
    }

    private TrackedActivity cursorToTrackedActivity(Cursor cursor) {
        String activityId = cursor.getString(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID));
        String activityType = cursor.getString(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_TYPE));
        // valueOf throws on a state name that is not a TrackerStateName constant.
        TrackerStateName state = TrackerStateName.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_STATE)));
        // Falls back to 0 only when the cursor lacks the column (getColumnIndex returns -1), not
        // when the stored value is null.
        long trackingDuration = cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TRACKING_DURATION) != -1 ? cursor.getLong(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TRACKING_DURATION)) : 0;
        long timeStart = cursor.getLong(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TIME_START));
        long timeStop = cursor.getLong(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TIME_STOP));
        long timePaused = cursor.getLong(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TIME_PAUSED));
        long sessionCount = cursor.getLong(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_SESSION_COUNT));
        String navigationRouteId = null;
        String navigationRoutePolyline = null;
        int colIdx;
        // The polyline is read only when a route id is present, so a row with a null id comes back
        // with both fields null.
        if (cursor.isNull((colIdx = cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID)))) {
            // no-op stays null
        } else {
            navigationRouteId = cursor.getString(colIdx);
            navigationRoutePolyline = cursor.getString(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE));
        }
        String defaultConfigJson = new JSONObject(Config.defaultConfig).toString();
        // The default config JSON is used only when the column is absent; a present but NULL
        // column yields a null config.
        String configJson = cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_CONFIG_JSON) != -1 ? cursor.getString(cursor.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_CONFIG_JSON)) : defaultConfigJson;
        return new TrackedActivity(activityId, activityType, state, timeStart, timeStop, timePaused, sessionCount, configJson, trackingDuration, navigationRouteId, navigationRoutePolyline);
    }

    private TrackedLocation cursorToTrackedLocation(Cursor cursor) {
        // The "database" provider name marks the Location as loaded from storage rather than taken
        // from a live fix.
        Location location = new Location("database");
        location.setLatitude(cursor.getDouble(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_LAT)));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_LON)));
        location.setAltitude(cursor.getDouble(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_ALT)));
        location.setSpeed(cursor.getFloat(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_SPEED)));
        location.setTime(cursor.getLong(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_TIME)));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY)));
        location.setBearing(cursor.getFloat(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_COURSE)));
        // Booleans are stored as integer 1 or 0, so only 1 means paused.
        boolean isPaused = cursor.getInt(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_IS_PAUSED)) == 1;
        double distanceMeters = cursor.getDouble(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_DISTANCE_METERS));
        long movingTime = cursor.getLong(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_MOVING_TIME));
        long elevationGain = cursor.getLong(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_ELEVATION_GAIN));
        double movingDistance = cursor.getDouble(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_MOVING_DISTANCE));
        String routeProgressJSON = cursor.getString(cursor.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON));
        // Points saved without route progress have a NULL column and produce a null RouteProgress.
        RouteProgress routeProgress = (routeProgressJSON != null) ? RouteProgress.fromJSON(routeProgressJSON) : null;
        return new TrackedLocation(location, isPaused, distanceMeters, movingTime, movingDistance, elevationGain, routeProgress);
    }

    public static DataManager getInstance(Context context) {
        Log.d("zenlador-tracker", "DataManager.getInstance()");
        if (instance == null) {
            Log.d("zenlador-tracker", "Creating DataManager");
            instance = new DataManager(context);
        }
        return instance;
    }

    /**
     * Inserts a Prepared row with session count and duration 0 under a new UUID, then reloads it
     * so the returned object carries the row as stored before the config is applied.
     */
    public TrackedActivity createActivity(String activityType, HashMap<String, Object> config, String navigationRouteId, String navigationRoutePolyline) {
        String activityId = TrackedActivity.generateActivityUUID();
        ContentValues values = activityToContentValues(activityId, activityType, TrackerStateName.Prepared, 0, 0, navigationRouteId, navigationRoutePolyline);
        SQLiteDatabase db = this.dbhelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, for example a duplicate primary key.
        if (db.insert(DatabaseContract.Activities.TABLE_NAME, null, values) == -1) {
            throw new RuntimeException("Error creating activity");
        }
        TrackedActivity activity = getActivity(activityId);
        activity.setConfig(this, config);
        return activity;
    }

    public void deleteActivity(String activityId) {
        try {
            String whereClause = DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID + " = ?";
            String[] whereArgs = new String[]{activityId};
            SQLiteDatabase db = this.dbhelper.getWritableDatabase();
            long result = db.delete(DatabaseContract.Activities.TABLE_NAME, whereClause, whereArgs);
            // delete returns the number of rows removed; zero means no activity had this id.
            if (result == 0) {
                throw new ActivityNotFoundException();
            }
        } catch (Throwable throwable) {
            // Throws the checked ActivityNotFoundException, or any other failure, without
            // declaring it. A caller that wants to catch it must catch Exception or Throwable,
            // because the compiler rejects a catch clause for a checked type the call does not
            // declare.
            throw sneakyThrow(throwable);
        }
    }

    public void finish(String activityId) {
        ContentValues values = new ContentValues();
        // Time values are stored as epoch milliseconds.
        values.put(DatabaseContract.Activities.COLUMN_NAME_TIME_STOP, new Date().getTime());
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error finishing activity");
        }
    }

    public void flushPendingLocations() {
        this.locationWriter.flush();
    }

    public TrackedActivity getActivity(String activityId) {
        String whereClause = DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.Activities.TABLE_NAME, null, whereClause, whereArgs, null, null, null);
        TrackedActivity activity = null;
        // activity_id is the primary key, so at most one row matches; no row becomes the thrown
        // error below.
        if (cursor.moveToNext()) {
            activity = cursorToTrackedActivity(cursor);
        }
        cursor.close();
        if (activity == null) {
            throw new RuntimeException("Error getting activity");
        }
        return activity;
    }

    public ArrayList<TrackedActivity> getAllActivities() {
        SQLiteDatabase db = this.dbhelper.getWritableDatabase();
        // Newest start first. SQLite sorts NULL lowest, so activities never started (null
        // time_start) come last.
        Cursor cursor = db.query(DatabaseContract.Activities.TABLE_NAME, null, null, null, null, null, DatabaseContract.Activities.COLUMN_NAME_TIME_START + " DESC");
        ArrayList<TrackedActivity> activities = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                activities.add(cursorToTrackedActivity(cursor));
            }
            return activities;
        } catch (SQLiteBlobTooBigException exception) {
            // Before API 28 there is no CursorWindow constructor that takes a size, so the error
            // is passed on.
            if (Build.VERSION.SDK_INT < 28) {
                throw exception;
            }
            // Retry with a larger cursor window for rows that do not fit the default one
            // A 2,000,000-byte window, about 2 MB, replaces the default so large rows such as long
            // polylines fit.
            CursorWindow cursorWindow = new CursorWindow("custom-cursor-window", 2000000);
            ((AbstractWindowedCursor) cursor).setWindow(cursorWindow);
            // The cursor stays on the last row read, so this pass goes on from the failing row and
            // adds to the rows already read.
            while (cursor.moveToNext()) {
                activities.add(cursorToTrackedActivity(cursor));
            }
            return activities;
        } finally {
            // Runs on every path, including the rethrow, so the cursor is always closed.
            cursor.close();
        }
    }

    public TrackedLocation getFirstLocation(String activityId) {
        String whereClause = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        // Ascending _id with limit 1 gives the earliest stored point; no points gives null.
        Cursor cursor = db.query(DatabaseContract.DataPoints.TABLE_NAME, null, whereClause, whereArgs, null, null, DatabaseContract.DataPoints.COLUMN_NAME_ID + " ASC", "1");
        TrackedLocation location = null;
        if (cursor.moveToNext()) {
            location = cursorToTrackedLocation(cursor);
        }
        cursor.close();
        return location;
    }

    public TrackedLocation getFirstNavigationLocation(String activityId) {
        String whereClause = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID + " = ? AND " + DatabaseContract.DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON + " IS NOT NULL AND " + DatabaseContract.DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON + " like ?";
        String routeId = getNavigationRouteFromActivityId(activityId);
        // LIKE does a substring match on the JSON text. Example: route id abc gives the pattern
        // %abc%, which also matches progress for a route id that contains abc. A null route id
        // becomes %null%.
        String queryRouteId = "%" + routeId + "%";
        String[] whereArgs = new String[]{activityId, queryRouteId};
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        Cursor cursor = db.query(DatabaseContract.DataPoints.TABLE_NAME, null, whereClause, whereArgs, null, null, DatabaseContract.DataPoints.COLUMN_NAME_ID + " ASC", "1");
        TrackedLocation location = null;
        if (cursor.moveToNext()) {
            location = cursorToTrackedLocation(cursor);
        }
        cursor.close();
        return location;
    }

    public TrackedLocation getLastLocation(String activityId) {
        String whereClause = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        // Descending _id with limit 1 gives the most recently stored point.
        Cursor cursor = db.query(DatabaseContract.DataPoints.TABLE_NAME, null, whereClause, whereArgs, null, null, DatabaseContract.DataPoints.COLUMN_NAME_ID + " DESC", "1");
        TrackedLocation location = null;
        if (cursor.moveToNext()) {
            location = cursorToTrackedLocation(cursor);
        }
        cursor.close();
        return location;
    }

    @Deprecated
    public ArrayList<TrackedLocation> getLocations(String activityId) {
        ArrayList<TrackedLocation> traces = new ArrayList<>();
        String whereClause = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        // Loads every point of the activity into memory at once, in ascending _id order.
        Cursor cursor = db.query(DatabaseContract.DataPoints.TABLE_NAME, null, whereClause, whereArgs, null, null, DatabaseContract.DataPoints.COLUMN_NAME_ID, null);
        while (cursor.moveToNext()) {
            traces.add(cursorToTrackedLocation(cursor));
        }
        cursor.close();
        return traces;
    }

    /**
     * Returns null both when no activity matches and when its route id column is NULL.
     */
    public String getNavigationRouteFromActivityId(String activityId) {
        String whereClause = DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        String columnName = DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID;
        Cursor cursor = db.query(DatabaseContract.Activities.TABLE_NAME, new String[]{columnName}, whereClause, whereArgs, null, null, null);
        String routeId = null;
        if (cursor.moveToNext()) {
            routeId = cursor.getString(cursor.getColumnIndex(columnName));
        }
        cursor.close();
        return routeId;
    }

    public void pause(String activityId) {
        ContentValues values = new ContentValues();
        // The pause time is set to now; resume writes NULL, so a non-null value marks an activity
        // as paused since that time.
        values.put(DatabaseContract.Activities.COLUMN_NAME_TIME_PAUSED, new Date().getTime());
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error pausing activity");
        }
    }

    public void putLocation(String activityId, TrackedLocation location) {
        // Only queues the point; it is not visible to the reads here until the writer stores it.
        this.locationWriter.queue(activityId, location);
    }

    public void resume(String activityId) {
        ContentValues values = new ContentValues();
        values.putNull(DatabaseContract.Activities.COLUMN_NAME_TIME_PAUSED);
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error resuming activity");
        }
    }

    public void setActivityType(String activityId, String activityType) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_TYPE, activityType);
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error setting activity type");
        }
    }

    public void setConfig(String activityId, String config) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Activities.COLUMN_NAME_CONFIG_JSON, config);
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error setting activity config");
        }
    }

    public void setDuration(String activityId, long trackingDuration) {
        ContentValues values = new ContentValues();
        // tracking_duration has REAL affinity, so the long is stored as floating point and read
        // back with getLong.
        values.put(DatabaseContract.Activities.COLUMN_NAME_TRACKING_DURATION, trackingDuration);
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error setting activity duration");
        }
    }

    public void setSessionCount(String activityId, long sessionCount) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Activities.COLUMN_NAME_SESSION_COUNT, sessionCount);
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error setting session count");
        }
    }

    public void setState(String activityId, TrackerStateName stateName) {
        ContentValues values = new ContentValues();
        // Stored as the enum name so cursorToTrackedActivity can restore it with valueOf.
        values.put(DatabaseContract.Activities.COLUMN_NAME_STATE, stateName.name());
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error setting activity state");
        }
    }

    public void start(String activityId) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.Activities.COLUMN_NAME_TIME_START, new Date().getTime());
        if (updateActivityValues(activityId, values) == -1) {
            throw new RuntimeException("Error starting activity");
        }
    }

    public ContentValues trackedLocationToContentValues(String activityId, TrackedLocation trackedLocation) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_LAT, trackedLocation.getLatitude());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_LON, trackedLocation.getLongitude());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_ALT, trackedLocation.getAltitude());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_TIME, trackedLocation.getTime());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_SPEED, trackedLocation.getSpeed());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_COURSE, trackedLocation.getBearing());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID, activityId);
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY, trackedLocation.getAccuracy());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_IS_PAUSED, trackedLocation.isPaused());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_DISTANCE_METERS, trackedLocation.getDistanceMeters());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_MOVING_TIME, trackedLocation.getMovingTime());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_ELEVATION_GAIN, trackedLocation.getElevationGain());
        values.put(DatabaseContract.DataPoints.COLUMN_NAME_MOVING_DISTANCE, trackedLocation.getMovingDistance());
        RouteProgress progress = trackedLocation.getRouteProgress();
        // Without route progress the column is left out, so the inserted point gets NULL there,
        // which the navigation query filters out.
        if (progress != null) {
            values.put(DatabaseContract.DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON, progress.toJSONObject().toString());
        }
        return values;
    }

    public long updateActivityValues(String activityId, ContentValues values) {
        String whereClause = DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getWritableDatabase();
        // Returns the number of rows changed, 0 when no activity has this id.
        return db.update(DatabaseContract.Activities.TABLE_NAME, values, whereClause, whereArgs);
    }

    public void updateNavigationRoute(String activityId, String navigationRouteId, String navigationRoutePolyline) {
        ContentValues values = new ContentValues();
        // Route id and polyline must be both set or both null; both null clears the route. A mixed
        // pair throws before the database is touched.
        if (navigationRouteId != null && navigationRoutePolyline != null) {
            values.put(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE, navigationRoutePolyline);
            values.put(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID, navigationRouteId);
        } else if (navigationRoutePolyline != null) {
            throw new RuntimeException("Called updateNavigationRoute with null routeId and non-null routePolyline");
        } else if (navigationRouteId != null) {
            throw new RuntimeException("Called updateNavigationRoute with null routePolyline and non-null routeId");
        } else {
            values.putNull(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID);
            values.putNull(DatabaseContract.Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE);
        }
        String whereClause = DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_ID + " = ?";
        String[] whereArgs = new String[]{activityId};
        SQLiteDatabase db = this.dbhelper.getWritableDatabase();
        // The update count is ignored, so an unknown activity id leaves the database unchanged
        // without an error.
        db.update(DatabaseContract.Activities.TABLE_NAME, values, whereClause, whereArgs);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as is. The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
