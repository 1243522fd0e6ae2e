/*
 * Accumulates elevation gain by comparing altitudes against a reference location only on every
 * interval-plus-first accepted update. Only the floored climb is added, so descents are ignored.
 * The starting total passed to the constructor allows resuming from a stored value. An update is
 * ignored when the previous location is paused.
 */
package cc.relive.tracker.android.helpers;

import android.location.Location;

import cc.relive.tracker.android.models.TrackedLocation;

public class TotalElevationGain {
    // Default number of locations between two elevation samples
    public static int DEFAULT_ELEVATION_GAIN_INTERVAL = 60;
    private final int interval;
    private long totalElevationGain;
    private int locationCount = 0;
    private Location referenceLocation;

    public TotalElevationGain(int interval, long totalElevationGain) {
        this.totalElevationGain = totalElevationGain;
        this.interval = interval;
    }

    public long getTotalElevationGain() {
        return totalElevationGain;
    }

    public void updateWithLocation(TrackedLocation previousLocation, Location current) {
        if (previousLocation != null) {
            if (previousLocation.isPaused()) {
                return;
            }
        }
        // The first accepted location becomes the reference; a location without altitude reports
        // 0.0 from Android and is compared as such.
        if (referenceLocation == null) {
            referenceLocation = current;
        }
        // With interval 60, calls 1 to 60 only count up, call 61 compares against call 1's
        // location, and the next comparison is call 122. A climb of 10.7 m adds 10, while a drop
        // of 3.2 floors to -4 and adds 0.
        if (locationCount == interval) {
            locationCount = 0;
            double elevationDiff = Math.floor(current.getAltitude() - referenceLocation.getAltitude());
            totalElevationGain += Math.max(0, elevationDiff);
            referenceLocation = current;
        } else {
            locationCount++;
        }
    }

}
