/*
 * Adds up elevation gain from a location stream, starting from the total passed in. Altitude is
 * sampled once per interval+1 updates against the last sampled fix, and only rises count, floored.
 */
package com.telrarel.statistics;

import android.location.Location;

public class TotalElevationGain {
    public static int DEFAULT_ELEVATION_GAIN_INTERVAL = 60;
    private int interval;
    private long totalElevationGain;
    private Location prevLocation;
    private int locationCount = 0;

    public TotalElevationGain(int elevationGainInterval, long totalElevationGain) {
        this.totalElevationGain = totalElevationGain;
        this.interval = elevationGainInterval;
    }

    public void updateWithLocation(Location location) {
        if (this.prevLocation == null) {
            this.prevLocation = location;
        }

        // With interval 60, the first fix becomes the reference and the count climbs to 60, so the
        // 61st update compares. A rise of 2.7 adds 2, and a drop adds 0.
        if (locationCount == interval) {
            locationCount = 0;
            double currentDiff = location.getAltitude() - this.prevLocation.getAltitude();
            this.totalElevationGain += Math.max(0, Math.floor(currentDiff));
            this.prevLocation = location;
        } else {
            locationCount++;
        }
    }

    public long getTotalElevationGain(){
        return totalElevationGain;
    }

}
