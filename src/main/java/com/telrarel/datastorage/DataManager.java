package com.telrarel.datastorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.telrarel.TrackedActivity;
import com.telrarel.TrackedLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Singleton wrapper around one TrackerDatabaseHelper; every read and write goes through the handle
 * the helper opens, so all callers share one database connection.
 */
public class DataManager {
	private static DataManager instance = null;
	private TrackerDatabaseHelper dbhelper;
	private DataManager(Context context) {
		dbhelper = new TrackerDatabaseHelper(context);
	}

	/**
	 * The instance is created lazily and the check is unsynchronized, so two threads calling this
	 * first at the same moment can each build one. Later calls ignore their context argument and
	 * return the first instance.
	 */
	public static DataManager getInstance(Context context) {
		
		if (instance == null)
			instance = new DataManager(context);
		return instance;
	}
	
	/** adds a location point and generates SQLite rowID implicitly */
	public long putLocation(long activity_id, TrackedLocation location) {
		SQLiteDatabase dbHandle = dbhelper.getWritableDatabase();
		ContentValues target = new ContentValues();
		// store location data
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_LAT,
				location.getLatitude());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_LON,
				location.getLongitude());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_ALT,
				location.getAltitude());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_TIME,
				location.getTime());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_SPEED,
				location.getSpeed());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID,
				activity_id);
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY,
				location.getAccuracy());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_COURSE,
				location.getBearing());
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_IS_PAUSED, location.isPaused());
		// Distance and pause flag are stored per point, so later readers take them from the row
		// and need not recompute them from earlier points.
		target.put(DatabaseContract.DataPoints.COLUMN_NAME_DISTANCE_METERS, location.getDistanceMeters());
		return dbHandle.insert(DatabaseContract.DataPoints.TABLE_NAME, null,
				target);
	}

	public long putActivity(TrackedActivity activity) {
		ContentValues target = new ContentValues();
		target.put(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_TYPE,
				activity.getActivity_type());
		target.put(DatabaseContract.Activities.COLUMN_NAME_TIME_START,
				activity.getStartTime());
		target.put(DatabaseContract.Activities.COLUMN_NAME_DEVICE_NAME,
				activity.getDevice());
		target.put(DatabaseContract.Activities.COLUMN_NAME_OS_VERSION,
				activity.getOsVersion());
		target.put(DatabaseContract.Activities.COLUMN_NAME_SAMPLE_INTERVAL,
				activity.getSampleInterval());
		target.put(DatabaseContract.Activities.COLUMN_NAME_APP_VERSION,
				activity.getAppVersion());
		target.put(DatabaseContract.Activities.COLUMN_NAME_TIME_STOP,
				activity.getStopTime());
		SQLiteDatabase dbHandle = dbhelper.getWritableDatabase();
		long result = dbHandle.insert(DatabaseContract.Activities.TABLE_NAME,
				null, target);

		// insert returns -1 on failure; only a real row id is written back into the activity.
		if (result != -1)
			activity.setId(result);

		return result;
	}

	public long deleteActivity(long activity_id) {
		// LIKE with an integer argument matches the numeric id exactly, as no wildcards are in the
		// argument. Rows of the data point table for this activity go too, by the ON DELETE
		// CASCADE once foreign keys are on.
		String selection = DatabaseContract.Activities._ID + " LIKE ?";

		// Specify arguments in placeholder order.
		String[] selectionArgs = { activity_id + "" };

		// Issue SQL statement.
		SQLiteDatabase dbHandle = dbhelper.getReadableDatabase();
		long deletedRows = dbHandle.delete(
				DatabaseContract.Activities.TABLE_NAME, selection, selectionArgs);

		return deletedRows;
	}

	/**
	 * Returns null when no activity has this id. The third-from-last constructor argument is
	 * always -1.0 here, since that value is not stored in the table.
	 */
	public TrackedActivity getActivity(long activity_id) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		// Filter results by the activity id
		String selection = DatabaseContract.Activities._ID + " = " + activity_id;

		Cursor cursor = db.query(DatabaseContract.Activities.TABLE_NAME, null, // retrieve
																							// all
																							// columns
				selection, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				null // The sort order
		);
		TrackedActivity retval = null;
		// The count is checked after the move, so an empty cursor is never read.
		cursor.moveToFirst();
		if (cursor.getCount() == 1) {
			// there is a result!
			String activity_type = cursor
					.getString(cursor
							.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_TYPE));
			long timestart = cursor.getLong(cursor
					.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TIME_START));
			long timestop = cursor.getLong(cursor
					.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_TIME_STOP));
			String device = cursor.getString(cursor
					.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_DEVICE_NAME));
			String os_version = cursor.getString(cursor
					.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_OS_VERSION));
			int app_version = cursor.getInt(cursor
					.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_APP_VERSION));
			int sample_interval = cursor.getInt(cursor
					.getColumnIndex(DatabaseContract.Activities.COLUMN_NAME_SAMPLE_INTERVAL));
			retval = new TrackedActivity(activity_type, device, os_version,
					app_version, sample_interval, -1.0, timestart, timestop, activity_id);
		}
		cursor.close();

		return retval;
	}

	/** retrieves all the locations of the given activity, ordered by time */
	public Collection<TrackedLocation> getLocations(long activity_id) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// First select the activity
		String selectionLocs = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID
				+ " = " + activity_id;
		// sort first by time
		String sortLocs = DatabaseContract.DataPoints.COLUMN_NAME_TIME;

		// get all data points
		Cursor locations = db.query(DatabaseContract.DataPoints.TABLE_NAME,
				null, // retrieve all columns
				selectionLocs, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortLocs // The sort order
				, null);
		// On an empty result moveToFirst leaves the cursor after last, so the loop does not run
		// and an empty list is returned.
		locations.moveToFirst();

		Collection<TrackedLocation> ret = new ArrayList<>();
		// convert database to collection
		while (!locations.isAfterLast()) {
			Location loc = new Location("database");

			loc.setLatitude(locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_LAT)));
			loc.setLongitude(locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_LON)));
			loc.setAltitude(locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_ALT)));
			loc.setSpeed(locations.getFloat(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_SPEED)));
			loc.setTime(locations.getLong(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_TIME)));
			loc.setAccuracy(locations.getFloat(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY)));
			loc.setBearing(locations.getFloat(locations.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_COURSE)));
			
			int isPausedInt = locations.getInt(locations.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_IS_PAUSED));
			// SQLite has no boolean type; the flag is stored as 0 or 1, and any other value reads
			// as not paused.
			boolean isPaused = (isPausedInt == 1) ? true : false;
			
			double distanceMeters = locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_DISTANCE_METERS));
			
			ret.add(new TrackedLocation(loc, isPaused, distanceMeters));
			locations.moveToNext();
		}
		locations.close();
		return ret;
	}
	
	/**
	 * Returns the point with the greatest time, or null when the activity has no points. Because
	 * of the DESC sort and the limit "1" the cursor holds at most one row.
	 */
	public TrackedLocation getLastLocation(long activity_id) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// First select the activity
		String selectionLocs = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID
				+ " = " + activity_id;
		// sort by time, newest first
		String sortLocs = DatabaseContract.DataPoints.COLUMN_NAME_TIME + " DESC";

		// get only the newest data point
		Cursor locations = db.query(DatabaseContract.DataPoints.TABLE_NAME,
				null, // retrieve all columns
				selectionLocs, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortLocs // The sort order
				, "1");
		locations.moveToFirst();

		TrackedLocation retLoc = null;
		// convert database row to location
		if (locations.getCount() > 0) {
			Location loc = new Location("database");

			loc.setLatitude(locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_LAT)));
			loc.setLongitude(locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_LON)));
			loc.setAltitude(locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_ALT)));
			loc.setSpeed(locations.getFloat(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_SPEED)));
			loc.setTime(locations.getLong(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_TIME)));
			loc.setAccuracy(locations.getFloat(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_HORIZONTAL_ACCURACY)));
			loc.setBearing(locations.getFloat(locations.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_COURSE)));

			
			boolean isPaused = (locations.getInt(locations.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_IS_PAUSED)) == 1) ? true : false;
			double distanceMeters = locations.getDouble(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_DISTANCE_METERS));
			retLoc = new TrackedLocation(loc, isPaused, distanceMeters);
			
		}
		locations.close();
		return retLoc;
	}

	/** this will only retrieve meta data */
	public ArrayList<TrackedActivity> getAllActivities() {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// select the ids of all activities

		String[] projection = { DatabaseContract.Activities._ID };

		Cursor activities = db.query(DatabaseContract.Activities.TABLE_NAME,
				projection, // The coloumns
				null, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				null // The sort order
				);
		activities.moveToFirst();
		ArrayList<TrackedActivity> ret = new ArrayList<>();
		while (!activities.isAfterLast()) {
			long activity_id = activities.getLong(activities
					.getColumnIndex(DatabaseContract.Activities._ID));
			// getActivity may return null if the row is deleted between the two queries, so the
			// list can then hold a null.
			ret.add(getActivity(activity_id));
			activities.moveToNext();
		}
		activities.close();
		return ret;
	}

	/**
	 * Update activity in database to hold activityType param
	 * 
	 * @param activity_id
	 * @param activityType
	 * @return number of rows updated
	 */
	public long setActivityType(long activity_id, String activityType) {
		ContentValues values = new ContentValues();
		values.put(DatabaseContract.Activities.COLUMN_NAME_ACTIVITY_TYPE,
				activityType);

		// Which row to update, based on the ID
		String selection = DatabaseContract.Activities._ID + " = "
				+ activity_id;

		SQLiteDatabase dbHandle = dbhelper.getWritableDatabase();
		long ret = dbHandle.update(DatabaseContract.Activities.TABLE_NAME,
				values, selection, null);
		return ret;
	}

	/**
	 * Sets the stop time to the current wall-clock time in milliseconds, overwriting any earlier
	 * value. Returns the number of rows updated, 0 for an unknown id.
	 */
	public long finish(long activity_id) {
		ContentValues values = new ContentValues();
		values.put(DatabaseContract.Activities.COLUMN_NAME_TIME_STOP,
				new Date().getTime());

		// Which row to update, based on the ID
		String selection = DatabaseContract.Activities._ID + " = "
				+ activity_id;

		SQLiteDatabase dbHandle = dbhelper.getWritableDatabase();
		long ret = dbHandle.update(DatabaseContract.Activities.TABLE_NAME,
				values, selection, null);
		return ret;
	}

	/**
	 * Returns the _id of the newest point by time, or -1 when the activity has no points.
	 */
	public long getLastLocationId(long activity_id) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// the id of the entries that have the same activity id
		String[] projection = {
				DatabaseContract.DataPoints.COLUMN_NAME_ID,
				DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID,
				DatabaseContract.DataPoints.COLUMN_NAME_TIME, };

		String selectionLocs = DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID
				+ " = " + activity_id;
		String sortLocs = DatabaseContract.DataPoints.COLUMN_NAME_TIME + " DESC";

		// get only the newest data point
		Cursor locations = db.query(DatabaseContract.DataPoints.TABLE_NAME,
				projection, // The columns to retrieve
				selectionLocs,
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortLocs, // The sort order
				"1");
		locations.moveToFirst();
		long ret = -1;
		if (locations.getCount() > 0)
			ret = locations.getLong(locations
					.getColumnIndex(DatabaseContract.DataPoints.COLUMN_NAME_ID));
		locations.close();
		return ret;

	}
	
	
	public long addPausedPoint(long activity_id) {
		return addPoint(activity_id, true);
	}
	
	/**
	 * Appends a copy of the newest point of the activity carrying the given pause flag and the
	 * same position and distance. Speed, accuracy and course are not set, so they are stored as
	 * NULL.
	 */
	private long addPoint(long activity_id, boolean isPaused) {
		
		// get latest Location point for activity
		TrackedLocation lastLocation = getLastLocation(activity_id);
		// With no earlier point there is nothing to copy, so nothing is inserted and -1 is
		// returned.
		if(lastLocation == null)
		{
			return -1;
		}
		// The copied point is stamped 1 ms after the newest one so it sorts after it by time. With
		// a last time of 5000 the new point gets 5001, and getLastLocation then returns the copy.
		long time = lastLocation.getTime() + 1;
		// add new paused point 1 ms after

		// insert new data point
		ContentValues values = new ContentValues();
		
		// pause point specific values
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_ACTIVITY_ID, activity_id);
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_TIME, time);
		
		// these will be the same except for time
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_LAT, lastLocation.getLatitude());
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_LON, lastLocation.getLongitude());
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_ALT, lastLocation.getAltitude());
		
		int isPausedInt = isPaused ? 1 : 0;
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_IS_PAUSED, isPausedInt);
		// The running distance is carried over unchanged, so a pause adds no distance.
		double distanceMeters = lastLocation.getDistanceMeters();
		values.put(DatabaseContract.DataPoints.COLUMN_NAME_DISTANCE_METERS, distanceMeters);

		// execute SQL insert
		SQLiteDatabase dbHandle = dbhelper.getWritableDatabase();
		long ret = dbHandle.insert(DatabaseContract.DataPoints.TABLE_NAME,
				null, values);
		
		// Unlike putLocation and putActivity, which return -1 on failure, a failed insert here
		// throws.
		if(ret == -1)
		{
			throw new RuntimeException("insert error!");
		}
		return ret;
	}
}
