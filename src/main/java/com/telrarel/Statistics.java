/*
 * Sums the time between consecutive tracked locations, skipping any gap with a paused end. E.g.
 * times 0, 10, 25 with the middle one paused give 0; fewer than two points give 0.
 */
package com.telrarel;

import java.util.ArrayList;

public class Statistics {
    public static long getMovingTime(ArrayList<TrackedLocation> locations) {
        if (locations.size() < 2)
            return 0;

        long movingTime = 0;

        for (int i = 1; i < locations.size(); i++) {
            TrackedLocation previousLocation = locations.get(i - 1);
            TrackedLocation location = locations.get(i);
            if (!previousLocation.isPaused() && !location.isPaused()) {
                movingTime += location.getTime() - previousLocation.getTime();
            }
        }
        return movingTime;
    }
}
