/*
 * Static helpers that read an activity's summary figures through the DataManager. Most figures are
 * running totals stored on each tracked location, so they are read from the activity's last
 * location. Elapsed time is the timestamp gap between the first and last locations. The activity
 * lists are split on whether a stop time is set. Each method is stateless, makes its own
 * DataManager queries, and returns 0 for numbers when no location exists.
 */
package cc.relive.tracker.android.helpers;

import android.location.Location;

import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.models.TrackedActivity;
import cc.relive.tracker.android.models.TrackedLocation;

import java.util.ArrayList;

public class ActivityDataHelpers {
    public static TrackedLocation getStartLocation(DataManager dataManager, String activityId) {
        return dataManager.getFirstLocation(activityId);
    }

    public static TrackedLocation getEndLocation(DataManager dataManager, String activityId) {
        return dataManager.getLastLocation(activityId);
    }

    /**
     * Distance, moving distance, moving time and elevation gain are accumulated onto every stored
     * location as it is recorded, so the last location already carries the activity total; an
     * activity with no locations gives 0.
     */
    public static double getDistance(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        return lastLocation == null ? 0 : lastLocation.getDistanceMeters();
    }

    public static double getMovingDistance(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        return lastLocation == null ? 0 : lastLocation.getMovingDistance();
    }

    public static double getMovingTime(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        return lastLocation == null ? 0 : lastLocation.getMovingTime();
    }

    public static long getTotalElevationGain(DataManager dataManager, String activityId) {
        TrackedLocation lastLocation = dataManager.getLastLocation(activityId);
        return lastLocation == null ? 0 : lastLocation.getElevationGain();
    }

    /**
     * Location times are epoch milliseconds, so the result is in milliseconds; for example a first
     * fix at 1000 and a last at 61000 give 60000, and a missing first or last location gives 0.
     */
    public static int getElapsedTime(DataManager dataManager, String activityId) {
        Location firstLocation = dataManager.getFirstLocation(activityId);
        Location lastLocation = dataManager.getLastLocation(activityId);
        if (firstLocation != null && lastLocation != null) {
            // The long difference passes through a double, and the narrowing to int saturates at
            // Integer.MAX_VALUE for gaps longer than about 24.8 days.
            return Double.valueOf(lastLocation.getTime() - firstLocation.getTime()).intValue();
        } else {
            return 0;
        }
    }

    /**
     * Scans every activity with no early exit, so if several have no stop time the last one in
     * list order wins; null means none is running.
     */
    public static TrackedActivity getUnfinishedActivity(DataManager dataManager) {
        ArrayList<TrackedActivity> allActivities = dataManager.getAllActivities();
        TrackedActivity runningActivity = null;
        for (TrackedActivity activity : allActivities) {
            if (activity.getStopTime() == null) {
                runningActivity = activity;
            }
        }
        return runningActivity;
    }

    /**
     * Keeps the order returned by getAllActivities.
     */
    public static ArrayList<TrackedActivity> getFinishedActivities(DataManager dataManager) {
        ArrayList<TrackedActivity> finishedActivities = new ArrayList<>();
        for (TrackedActivity activity : dataManager.getAllActivities()) {
            if (activity.getStopTime() != null) {
                finishedActivities.add(activity);
            }
        }
        return finishedActivities;
    }

    public static TrackedLocation getFirstNavigationLocation(DataManager dataManager, String activityId) {
        return dataManager.getFirstNavigationLocation(activityId);
    }
}
