/*
 * Computes moving time and distance, either in one pass over a list of locations or one step at a
 * time from the previous location's stored running totals. A paused location excludes the interval
 * that starts at it, and the batch version also excludes the interval that ends at it.
 */
package cc.relive.tracker.android.helpers;

import android.location.Location;

import cc.relive.tracker.android.models.TrackedLocation;

import java.util.ArrayList;

public class Statistics {
    /**
     * An interval counts only when both its endpoints are unpaused; for times 0, 10 and 20 with
     * the middle one paused, the result is 0.
     */
    public static long getMovingTime(ArrayList<TrackedLocation> trackedLocations) {
        long movingTime = 0;
        if (trackedLocations.size() < 2) {
            return 0;
        } else {
            for (int i = 1; i < trackedLocations.size(); i++) {
                TrackedLocation previous = trackedLocations.get(i - 1);
                TrackedLocation location = trackedLocations.get(i);
                if (!previous.isPaused() && !location.isPaused()) {
                    movingTime += (location.getTime() - previous.getTime());
                }
            }
        }
        return movingTime;
    }

    /**
     * Returns the new running total for current, not just the step. For example, a previous total
     * of 100 m and 25 m to current give 125. A paused previous carries its total unchanged, and a
     * null previous, meaning the first location, starts at 0.
     */
    public static double getTotalMovingDistanceIncrement(TrackedLocation previous, Location current) {
        if (previous != null) {
            return previous.isPaused() ? previous.getMovingDistance() : previous.getMovingDistance() + previous.distanceTo(current);
        }
        return 0;
    }

    /**
     * Same scheme as distance but in time units; a previous total of 5000 with current 1000 later
     * gives 6000.
     */
    public static long getTotalMovingTimeIncrement(TrackedLocation previous, Location current) {
        if (previous != null) {
            return previous.isPaused() ? previous.getMovingTime() : previous.getMovingTime() + (current.getTime() - previous.getTime());
        }
        return 0;
    }
}
