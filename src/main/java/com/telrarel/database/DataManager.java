/*
 * Stores tracked activities and their location points in SQLite through one shared
 * TrackerDatabaseHelper, converting between rows and TrackedActivity or TrackedLocation objects.
 * Writers build ContentValues with the two private mappers and then insert, or update by activity
 * id. Readers run a query, pass each row to the matching cursor mapper and close the cursor
 * afterwards. The per-activity setters each change one or two columns through
 * updateActivityValues. The constructor is private, so the single instance made by getInstance is
 * shared by every caller.
 */
package com.telrarel.database;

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

import com.facebook.react.bridge.ReadableMap;
import com.telrarel.database.DatabaseContract.Activities;
import com.telrarel.database.DatabaseContract.DataPoints;
import com.telrarel.helpers.Config;
import com.telrarel.models.TrackedActivity;
import com.telrarel.models.TrackedLocation;
import com.telrarel.navigation.RouteProgress;
import com.telrarel.session.TrackerStateName;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DataManager {
    /**
     * Created once, in the private constructor, from the first context passed to getInstance.
     * Every query and update in this class opens its database through it.
     */
    private TrackerDatabaseHelper dbhelper;
    /**
     * Holds the single shared manager. It is null until the first getInstance call.
     */
    private static DataManager instance = null;

    private DataManager(Context context) {
        Log.d("zenlador-tracker", "DataManager()");
        this.dbhelper = new TrackerDatabaseHelper(context);
    }

    /**
     * Builds the manager on the first call only and returns that same object afterwards. The
     * context passed on later calls is ignored, so the helper keeps whichever context came first.
     */
    public static DataManager getInstance(Context context) {
        Log.d("zenlador-tracker", "DataManager.getInstance()");
        if(instance == null) {
            Log.d("zenlador-tracker", "Creating DataManager");
            instance = new DataManager(context);
        }
        return instance;
    }

    /**
     * Maps one location to a datapoints row. The route progress column is filled only when
     * progress exists; otherwise it is left out of the insert and stays NULL, which
     * cursorToTrackedLocation reads back as no progress. The _id column is not set here, so SQLite
     * assigns it on insert.
     */
    private ContentValues /* NonNull */ trackedLocationToContentValues(
        String /* NonNull */ activityId,
        TrackedLocation /* NonNull */ location
    ) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DataPoints.COLUMN_NAME_LAT, location.getLatitude());
        contentValues.put(DataPoints.COLUMN_NAME_LON, location.getLongitude());
        contentValues.put(DataPoints.COLUMN_NAME_ALT, location.getAltitude());
        contentValues.put(DataPoints.COLUMN_NAME_TIME, location.getTime());
        contentValues.put(DataPoints.COLUMN_NAME_SPEED, location.getSpeed());
        contentValues.put(DataPoints.COLUMN_NAME_COURSE, location.getBearing());
        contentValues.put(DataPoints.COLUMN_NAME_ACTIVITY_ID, activityId);
        contentValues.put(DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY, location.getAccuracy());
        // The boolean is bound as 1 or 0, which is why cursorToTrackedLocation tests the stored
        // integer against 1.
        contentValues.put(DataPoints.COLUMN_NAME_IS_PAUSED, location.isPaused());
        contentValues.put(DataPoints.COLUMN_NAME_DISTANCE_METERS, location.getDistanceMeters());
        contentValues.put(DataPoints.COLUMN_NAME_MOVING_TIME, location.getMovingTime());
        contentValues.put(DataPoints.COLUMN_NAME_ELEVATION_GAIN, location.getElevationGain());
        contentValues.put(DataPoints.COLUMN_NAME_MOVING_DISTANCE, location.getMovingDistance());
        RouteProgress navigationRouteProgress = location.getRouteProgress();
        if (navigationRouteProgress != null) {
            contentValues.put(
                DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON,
                navigationRouteProgress.toJSONObject().toString()
            );
        }

        return contentValues;
    }

    /**
     * Maps the starting fields of an activity to an activities row. The time columns and the
     * config are not set here, so they start out NULL.
     */
    private ContentValues /* NonNull */ activityToContentValues(
        String /* NonNull */ activityId,
        String /* NonNull */ activityType,
        TrackerStateName state,
        long sessionCount,
        long duration,
        String navigationRouteId,
        String navigationRoutePolyline
    ) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Activities.COLUMN_NAME_ACTIVITY_ID, activityId);
        contentValues.put(Activities.COLUMN_NAME_ACTIVITY_TYPE, activityType);
        contentValues.put(Activities.COLUMN_NAME_SESSION_COUNT, sessionCount);
        // The enum constant's name is stored, so cursorToTrackedActivity can turn it back into the
        // constant with TrackerStateName.valueOf.
        contentValues.put(Activities.COLUMN_NAME_STATE, state.name());
        contentValues.put(Activities.COLUMN_NAME_TRACKING_DURATION, duration);
        // Route id and polyline are written together and only when an id is given. With a null id
        // both columns stay NULL.
        if (navigationRouteId != null) {
            contentValues.put(Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID, navigationRouteId);
            contentValues.put(Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE, navigationRoutePolyline);
        }
        return contentValues;
    }

    /**
     * Builds a TrackedActivity from the current cursor row, which must hold the activities
     * columns. A state string that is not a TrackerStateName constant makes valueOf throw.
     */
    private TrackedActivity cursorToTrackedActivity(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(Activities.COLUMN_NAME_ACTIVITY_ID));
        String activityType = cursor.getString(cursor.getColumnIndex(Activities.COLUMN_NAME_ACTIVITY_TYPE));
        TrackerStateName state = TrackerStateName.valueOf(
                cursor.getString(cursor.getColumnIndex(Activities.COLUMN_NAME_STATE))
        );
        long duration = 0;
        // getColumnIndex returns -1 for a column the result lacks, so the duration falls back to 0
        // instead of failing the read.
        if (cursor.getColumnIndex(Activities.COLUMN_NAME_TRACKING_DURATION) != -1) {
            duration = cursor.getLong(cursor.getColumnIndex(Activities.COLUMN_NAME_TRACKING_DURATION));
        }
        // A NULL time, such as time_stop before finish or time_paused after resume, is read as 0
        // by getLong.
        long timeStart = cursor.getLong(cursor.getColumnIndex(Activities.COLUMN_NAME_TIME_START));
        long timeStop = cursor.getLong(cursor.getColumnIndex(Activities.COLUMN_NAME_TIME_STOP));
        long timePaused = cursor.getLong(cursor.getColumnIndex(Activities.COLUMN_NAME_TIME_PAUSED));
        long sessionCount = cursor.getLong(cursor.getColumnIndex(Activities.COLUMN_NAME_SESSION_COUNT));

        String navigationRouteId = null;
        String navigationRoutePolyline = null;
        int navigationRouteColumnIndex = cursor.getColumnIndex(Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID);
        // The polyline is read only when a route id is present, matching how the two are written
        // together.
        if (!cursor.isNull(navigationRouteColumnIndex)) {
            navigationRouteId = cursor.getString(navigationRouteColumnIndex);
            navigationRoutePolyline = cursor.getString(cursor.getColumnIndex(Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE));
        }

        // The default config is serialised on every call but used only when the config column is
        // absent. If the column exists but holds NULL, getString yields null instead of the
        // default.
        String defaultConfig = new JSONObject(Config.defaultConfig).toString();
        String config = defaultConfig;
        if (cursor.getColumnIndex(Activities.COLUMN_NAME_CONFIG_JSON) != -1) {
            config = cursor.getString(cursor.getColumnIndex(Activities.COLUMN_NAME_CONFIG_JSON));
        }

        return new TrackedActivity(
                id,
                activityType,
                state,
                timeStart,
                timeStop,
                timePaused,
                sessionCount,
                config,
                duration,
                navigationRouteId,
                navigationRoutePolyline
        );
    }

    /**
     * Rebuilds a TrackedLocation from a datapoints row. The raw fix goes into a Location with the
     * provider name "database", and the accumulated totals and route progress are passed alongside
     * it.
     */
    private TrackedLocation cursorToTrackedLocation(Cursor cursor) {
        Location location = new Location("database");
        location.setLatitude(cursor.getDouble(cursor.getColumnIndex(DataPoints.COLUMN_NAME_LAT)));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndex(DataPoints.COLUMN_NAME_LON)));
        location.setAltitude(cursor.getDouble(cursor.getColumnIndex(DataPoints.COLUMN_NAME_ALT)));
        location.setSpeed(cursor.getFloat(cursor.getColumnIndex(DataPoints.COLUMN_NAME_SPEED)));
        location.setTime(cursor.getLong(cursor.getColumnIndex(DataPoints.COLUMN_NAME_TIME)));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY)));
        location.setBearing(cursor.getFloat(cursor.getColumnIndex(DataPoints.COLUMN_NAME_COURSE)));
        // 1 means the point was stored while paused; any other value reads as not paused.
        boolean isPaused =
            cursor.getInt(cursor.getColumnIndex(DataPoints.COLUMN_NAME_IS_PAUSED)) == 1;
        double distanceMeters = cursor.getDouble(cursor.getColumnIndex(DataPoints.COLUMN_NAME_DISTANCE_METERS));
        long movingTime = cursor.getLong(cursor.getColumnIndex(DataPoints.COLUMN_NAME_MOVING_TIME));
        long elevationGain = cursor.getLong(cursor.getColumnIndex(DataPoints.COLUMN_NAME_ELEVATION_GAIN));
        double movingDistance = cursor.getDouble(cursor.getColumnIndex(DataPoints.COLUMN_NAME_MOVING_DISTANCE));

        RouteProgress navigationRouteProgress = null;
        // A NULL column gives null here, so route progress is parsed only for points that had it
        // when they were stored.
        String navigationRouteProgressJson = cursor.getString(cursor.getColumnIndex(DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON));
        if (navigationRouteProgressJson != null) {
            navigationRouteProgress = RouteProgress.fromJSON(navigationRouteProgressJson);
        }

        return new TrackedLocation(
                location,
                isPaused,
                distanceMeters,
                movingTime,
                movingDistance,
                elevationGain,
                navigationRouteProgress
        );
    }

    /**
     * Inserts one datapoint for the activity. insert returns -1 on failure, and that is turned
     * into a RuntimeException.
     */
    public void putLocation(String /* NonNull */ activityId, TrackedLocation location) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = trackedLocationToContentValues(activityId, location);
        long returnCode = db.insert(DataPoints.TABLE_NAME, null, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error inserting location into database.");
        }
    }

    /**
     * Creates a new activity row in the Prepared state with session count 0 and duration 0. It
     * then reads the row back through getActivity and hands the config, together with this
     * manager, to the returned object's setConfig.
     */
    public TrackedActivity createActivity(
        String activityType,
        ReadableMap config,
        String navigationRouteId,
        String navigationRoutePolyline
    ) {
        // The id is generated here rather than by SQLite because activity_id is a TEXT primary
        // key.
        String id = TrackedActivity.generateActivityUUID();
        ContentValues values = activityToContentValues(
            id,
            activityType,
            TrackerStateName.Prepared,
            0,
            0,
            navigationRouteId,
            navigationRoutePolyline
        );
        SQLiteDatabase database = this.dbhelper.getWritableDatabase();
        long returnCode = database.insert(Activities.TABLE_NAME, null, values);
        
        if(returnCode == -1) {
            throw new RuntimeException("Error creating activity");
        }

        // Reading the row back gives the object its stored form, so the start, stop and pause
        // times are all NULL and read as 0.
        TrackedActivity act = getActivity(id);
        act.setConfig(this, config);

        return act;
    }


    /**
     * delete returns the number of rows removed. 0 means no activity has that id, which is
     * reported as ActivityNotFoundException.
     */
    public void deleteActivity(String activityId) throws ActivityNotFoundException {
        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String[] selectionArgs = { activityId };

        SQLiteDatabase database = this.dbhelper.getWritableDatabase();
        long returnCode = database.delete(Activities.TABLE_NAME, selection, selectionArgs);

        if(returnCode == 0) {
            throw new ActivityNotFoundException();
        }
    }

    /**
     * Looks up one activity by id and throws a RuntimeException when none matches. The cursor is
     * closed before that check, so it is released on both paths.
     */
    public TrackedActivity getActivity(String activityId) {
        SQLiteDatabase database = this.dbhelper.getReadableDatabase();
        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String[] selectionArgs = { activityId };

        Cursor cursor = database.query(
            Activities.TABLE_NAME,
            null,
            selection,
            selectionArgs,
            null, null, null
        );

        TrackedActivity result = null;
        if (cursor.moveToNext()) {
            result = this.cursorToTrackedActivity(cursor);
        }

        cursor.close();

        if (result == null) {
            throw new RuntimeException("Error getting activity");
        }

        return result;
    }

    /**
     * Loads every point of an activity into one list, ordered by ascending _id, the row id
     * assigned at insert. An unknown id gives an empty list.
     */
    @Deprecated
    public ArrayList<TrackedLocation> getLocations(String activityId) {
        ArrayList<TrackedLocation> result = new ArrayList<>();
        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        // Activities.COLUMN_NAME_ACTIVITY_ID and DataPoints.COLUMN_NAME_ACTIVITY_ID are both
        // "activity_id", so this selection matches the datapoints column. The same holds in the
        // other point queries below.
        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String[] selectionArgs = { activityId };

        Cursor cursor = db.query(
            DataPoints.TABLE_NAME,
            null,
            selection,
            selectionArgs,
            null, null,
            DataPoints.COLUMN_NAME_ID
        );

        while (cursor.moveToNext()) {
            result.add(this.cursorToTrackedLocation(cursor));
        }
        cursor.close();

        return result;
    }

    /**
     * Returns the most recently inserted point by ordering _id descending and keeping one row. It
     * returns null when the activity has no points.
     */
    public TrackedLocation getLastLocation(String activityId) {
        TrackedLocation result = null;

        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String orderBy = String.format("%s DESC", DataPoints.COLUMN_NAME_ID);
        String limit = "1"; // passed as string to the db method

        String[] selectionArgs = { activityId };
        Cursor cursor = db.query(
            DataPoints.TABLE_NAME,
            null,
            selection,
            selectionArgs,
            null, null,
            orderBy,
            limit
        );
        if (cursor.moveToNext()) {
            result = this.cursorToTrackedLocation(cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * Runs the same query as getLastLocation in ascending order, so it returns the earliest stored
     * point, or null.
     */
    public TrackedLocation getFirstLocation(String activityId) {
        TrackedLocation result = null;

        SQLiteDatabase db = this.dbhelper.getReadableDatabase();
        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String orderBy = String.format("%s ASC", DataPoints.COLUMN_NAME_ID);
        String limit = "1"; // passed as string to the db method
        String[] selectionArgs = { activityId };
        Cursor cursor = db.query(
            DataPoints.TABLE_NAME,
            null,
            selection,
            selectionArgs,
            null, null,
            orderBy,
            limit
        );

        if (cursor.moveToNext()) {
            result = this.cursorToTrackedLocation(cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * A row larger than the default cursor window throws SQLiteBlobTooBigException. From API 28
     * reading goes on with a 2,000,000-byte window. Below that the error is rethrown.
     */
    public ArrayList<TrackedActivity> getAllActivities() {
        // The query runs on the writable database. The finally block closes the cursor whether
        // reading ends normally, ends with the larger window, or rethrows.
        Cursor cursor = this.dbhelper.getWritableDatabase().query(
            Activities.TABLE_NAME,
            null, // columns
            null, // selection
            null, // selectionArgs
            null, null, null
        );

        ArrayList<TrackedActivity> results = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                results.add(this.cursorToTrackedActivity(cursor));
            }
        }
        catch (SQLiteBlobTooBigException e) {
            // The CursorWindow constructor that takes a size is available only from API 28, so
            // older releases pass the error on to the caller.
            if (Build.VERSION.SDK_INT < 28) {
                throw e;
            } else {
                // Rows collected before the exception are kept, and the larger window reads on
                // from where the cursor stands.
                CursorWindow cursorWindow = new CursorWindow("custom-cursor-window", 2_000_000);
                // Cursors returned by SQLiteDatabase.query are windowed cursors, which is what
                // allows the window to be swapped.
                AbstractWindowedCursor abstractWindowedCursor = ((AbstractWindowedCursor) cursor);
                abstractWindowedCursor.setWindow(cursorWindow);
                while (abstractWindowedCursor.moveToNext()) {
                    results.add(this.cursorToTrackedActivity(cursor));
                }
            }
        }
        finally {
            cursor.close();
        }

        return results;
    }

    /**
     * Shared update for the setters below. It applies the given columns to the row with that
     * activity id and returns the number of rows changed, which is 0 for an unknown id.
     */
    public long updateActivityValues(String activityId, ContentValues values) {
        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String[] selectionArgs = { activityId };

        SQLiteDatabase database = this.dbhelper.getWritableDatabase();
        return database.update(
            Activities.TABLE_NAME,
            values,
            selection,
            selectionArgs
        );
    }

    /**
     * Stores the config string as given, and cursorToTrackedActivity returns it unchanged.
     */
    public void setConfig(String activityId, String config) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_CONFIG_JSON, config);
        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error setting activity config");
        }
    }


    public void setActivityType(String activityId, String activityType) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_ACTIVITY_TYPE, activityType);
        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error setting activity type");
        }
    }
    
    /**
     * The session count is written as a long into a column declared REAL and is read back with
     * getLong.
     */
    public void setSessionCount(String activityId, long sessionCount) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_SESSION_COUNT, sessionCount);
        
        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error setting session count");
        }
    }
    
    /**
     * Stores the enum's name, the same form that activityToContentValues writes.
     */
    public void setState(String activityId, TrackerStateName stateName) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_STATE, stateName.name());
        
        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error setting session count");
        }
    }
    
    public void setDuration(String activityId, long duration) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_TRACKING_DURATION, duration);
        
        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error setting activity duration");
        }
    }

    /**
     * start, finish and pause each stamp their column with the current wall-clock time in
     * milliseconds since the epoch. Calling one again overwrites the earlier stamp.
     */
    public void start(String activityId) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_TIME_START, new Date().getTime());

        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error starting activity");
        }
    }

    public void finish(String activityId) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_TIME_STOP, new Date().getTime());

        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error finishing activity");
        }
    }

    public void pause(String activityId) {
        ContentValues values = new ContentValues();
        values.put(Activities.COLUMN_NAME_TIME_PAUSED, new Date().getTime());

        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error pausing activity");
        }
    }

    /**
     * Sets the pause stamp to NULL, so a later read sees time_paused as 0.
     */
    public void resume(String activityId) {
        ContentValues values = new ContentValues();
        values.putNull(Activities.COLUMN_NAME_TIME_PAUSED);
        
        long returnCode = this.updateActivityValues(activityId, values);
        if (returnCode == -1) {
            throw new RuntimeException("Error resuming activity");
        }
    }

    /**
     * Sets or clears the route on an activity. Both values present set both columns, both null
     * clears both, and exactly one null throws before anything is written. The update count is not
     * checked, so an unknown id changes nothing and raises no error.
     */
    public void updateNavigationRoute(
        String activityId,
        String navigationRouteId,
        String navigationRoutePolyline
    ) {
        ContentValues values = new ContentValues();

        if (navigationRouteId != null && navigationRoutePolyline != null) {
            values.put(Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE, navigationRoutePolyline);
            values.put(Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID, navigationRouteId);
        }
        else if (navigationRoutePolyline != null) {
            throw new RuntimeException("Called updateNavigationRoute with null routeId and non-null routePolyline");
        }
        else if (navigationRouteId != null) {
            throw new RuntimeException("Called updateNavigationRoute with null routePolyline and non-null routeId");
        } else {
            // putNull is needed to clear the route, because an update leaves out any column not
            // present in the values and the old route would stay.
            values.putNull(Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID);
            values.putNull(Activities.COLUMN_NAME_NAVIGATION_ROUTE_POLYLINE);
        }

        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String[] selectionArgs = { activityId };

        SQLiteDatabase database = this.dbhelper.getWritableDatabase();
        database.update(
            Activities.TABLE_NAME,
            values,
            selection,
            selectionArgs
        );
    }

    // Return navigation route id or null if not found
    public String getNavigationRouteFromActivityId(String activityId) {
        SQLiteDatabase database = this.dbhelper.getReadableDatabase();

        String selection = String.format("%s = ?", Activities.COLUMN_NAME_ACTIVITY_ID);
        String[] selectionArgs = { activityId };
        String[] columns = { Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID };

        Cursor cursor = database.query(
            Activities.TABLE_NAME,
            columns,
            selection,
            selectionArgs,
            null,
            null,
            null
        );

        // Only the route id column is queried. The result is null both when no activity matches
        // and when its route column is NULL.
        String result = null;
        if (cursor.moveToNext()) {
            int navigationRouteColumnIndex = cursor.getColumnIndex(Activities.COLUMN_NAME_NAVIGATION_ROUTE_ID);
            result = cursor.getString(navigationRouteColumnIndex);
        }
        cursor.close();
        return result;
    }

    /**
     * Finds the earliest point of the activity whose stored route progress JSON contains the
     * activity's current route id as a substring. It returns null when no point does.
     */
    public TrackedLocation getFirstNavigationLocation(String activityId) {
        TrackedLocation result = null;

        String navigationRouteId = this.getNavigationRouteFromActivityId(activityId);

        // LIKE with the id wrapped in % matches the id anywhere in the JSON text. The IS NOT NULL
        // test excludes points stored without progress.
        String selection = String.format(
            "%s = ? AND %s IS NOT NULL AND %s like ?",
            Activities.COLUMN_NAME_ACTIVITY_ID,
            DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON,
            DataPoints.COLUMN_NAME_NAVIGATION_ROUTE_PROGRESS_JSON
        );
        String[] selectionArgs = { activityId, "%" + navigationRouteId + "%" };
        String orderBy = String.format("%s ASC", DataPoints.COLUMN_NAME_ID);
        String limit = "1"; // passed as string to the db method

        SQLiteDatabase database = this.dbhelper.getReadableDatabase();
        Cursor cursor = database.query(
            DataPoints.TABLE_NAME,
            null,
            selection,
            selectionArgs,
            null, null,
            orderBy,
            limit
        );

        if (cursor.moveToNext()) {
            result = this.cursorToTrackedLocation(cursor);
        }

        cursor.close();

        return result;
    }
}
