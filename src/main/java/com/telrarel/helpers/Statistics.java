package com.telrarel.helpers;

import android.location.Location;

import com.telrarel.models.TrackedLocation;

import java.util.ArrayList;

public class Statistics {

    /**
     * Calculates the total moving time of an activity.
     *
     * @param locations Array of TrackedLocation of activity.
     * @return Total moving time in milliseconds.
     */
    public static long getMovingTime(ArrayList<TrackedLocation> locations) {
        // Fewer than two locations means there are no segments, so the moving time is 0.
        if (locations.size() < 2) return 0;
        long movingTimeTotal = 0;
        for (int i = 1; i < locations.size(); i++) {
            TrackedLocation startLocation = locations.get(i-1);
            TrackedLocation endLocation = locations.get(i);
            // A segment counts only when both of its endpoints are unpaused.
            if (startLocation.isPaused() || endLocation.isPaused()) continue;
            long movingTimeSegment = endLocation.getTime() - startLocation.getTime();
            movingTimeTotal += movingTimeSegment;
        }
        return movingTimeTotal;
    }

    /**
     * Gets the moving time increment (since previous tracked position).
     * @param previousPosition TrackedLocation object.
     * @param currentPosition Location object.
     * @return Moving time in milliseconds.
     */
    public static long getTotalMovingTimeIncrement(TrackedLocation previousPosition, Location currentPosition) {
        long movingTime = 0;
        // The first location of an activity starts the running total at 0.
        if(previousPosition != null) {
            // A paused previous point carries the total forward without adding the gap, so the
            // time spent paused is not counted.
            if(previousPosition.isPaused()) {
                movingTime = previousPosition.getMovingTime();
            } else {
                // For example, a previous total of 1000 ms at time 5000 and a current time of 7000
                // give 3000.
                movingTime = previousPosition.getMovingTime() + currentPosition.getTime() - previousPosition.getTime();
            }
        }
        return movingTime;
    }

    /**
     * Gets the moving distance increment (since previous tracked position).
     * @param previousPosition TrackedLocation object.
     * @param currentPosition Location object.
     * @return Moving distance in meters.
     */
    public static double getTotalMovingDistanceIncrement(TrackedLocation previousPosition, Location currentPosition) {
        double movingDistance = 0;
        if(previousPosition != null) {
            // The same rule as moving time: the distance from a paused point is not added.
            if(previousPosition.isPaused()) {
                movingDistance = previousPosition.getMovingDistance();
            } else {
                movingDistance = previousPosition.getMovingDistance() + previousPosition.distanceTo(currentPosition);
            }
        }
        return movingDistance;
    }

}
