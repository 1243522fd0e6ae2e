package com.telrarel.helpers;

import com.telrarel.database.DataManager;
import com.telrarel.models.TrackedActivity;
import com.telrarel.models.TrackedLocation;

public class ActivityDataHelpers {

    /**
     * Calculates the total distance of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return Total distance of activity in meters.
     */
    public static double getDistance(DataManager dataManager, String activityId) {
        // Distance is read from the last stored location, which already holds the running total;
        // an activity with no locations reports 0.
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        if(lastLocation == null) return 0;
        return lastLocation.getDistanceMeters();
    }

    /**
     * Gets the total elapsed time of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return Elapsed time of activity in milliseconds.
     */
    public static int getElapsedTime(DataManager dataManager, String activityId) {
        TrackedLocation firstLocation = dataManager.getFirstLocation(activityId);
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        // Either end missing, for example an activity with no locations, yields 0 rather than an
        // exception.
        if(firstLocation == null || lastLocation == null) return 0;
        // The difference is truncated to int through a Double, so spans longer than
        // Integer.MAX_VALUE milliseconds (about 24.8 days) do not fit.
        return Double.valueOf(lastLocation.getTime() - firstLocation.getTime()).intValue();
    }

    /**
     * Calculates the total moving time of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return Moving time of activity in milliseconds.
     */
    public static double getMovingTime(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        if(lastLocation == null) return 0;
        // Moving time is the running total kept on the last location, not a sum over the stored
        // locations.
        return lastLocation.getMovingTime();
    }

    /**
     * Calculates the total moving distance of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return Moving distance of activity in meters.
     */
    public static double getMovingDistance(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        if(lastLocation == null) return 0;
        return lastLocation.getMovingDistance();
    }

    /**
     * Calculates the total elevation gain of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return Elevation gain of activity in meters.
     */
    public static long getTotalElevationGain(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        if(lastLocation == null) return 0;
        // Elevation gain is the running total on the last location, returned as a whole number of
        // meters.
        return lastLocation.getElevationGain();
    }

    /**
     * Returns the start location of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return Start location of activity.
     */
    public static TrackedLocation getStartLocation(DataManager dataManager, String activityId) {
        TrackedLocation firstLocation = dataManager.getFirstLocation(activityId);
        if(firstLocation == null) return null;
        return firstLocation;
    }

    /**
     * Returns the finish location of an activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return End location of activity.
     */
    public static TrackedLocation getEndLocation(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        if(lastLocation == null) return null;
        return lastLocation;
    }

    /**
     * Gets first navigation location of activity.
     * @param dataManager Instance of DataManager.
     * @param activityId ID of activity.
     * @return TrackedLocation object.
     */
    public static TrackedLocation getFirstNavigationLocation(DataManager dataManager, String activityId) {
        TrackedLocation firstNavigationLocation = dataManager.getFirstNavigationLocation(activityId);
        if(firstNavigationLocation == null) return null;
        return firstNavigationLocation;
    }

    /**
     * Gets the unfinished activity if one exists.
     * @param dataManager Instance of DataManager.
     * @return TrackedActivity object of unfinished activity.
     */
    public static TrackedActivity getUnfinishedActivity(DataManager dataManager) {
        // If several activities have no stop time, the last one in getAllActivities order wins;
        // null when every activity is stopped.
        TrackedActivity unfinishedActivity = null;
        for(TrackedActivity activity : dataManager.getAllActivities()) {
            if(activity.getStopTime() == null) unfinishedActivity = activity;
        }
        return unfinishedActivity;
    }

}
