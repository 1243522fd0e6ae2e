package com.telrarel.statistics;

import android.location.Location;

import java.util.ArrayList;

/**
 * AutoPause
 * Auto-pause will continuously check the last six recorded speeds to check if the user should be paused or not.
 */
public class AutoPause {
    public static double DEFAULT_AUTOPAUSE_THRESHOLD = 1;
    private double autoPauseThreshold;
    private boolean isAutoPaused = false;
    private ArrayList<Location> lastLocations;
    private int noSpeedCount;

    public AutoPause(double autoPauseThreshold) {
        this.autoPauseThreshold = autoPauseThreshold;
        this.noSpeedCount = 0;
        this.lastLocations = new ArrayList<>();
    }

    public void setAutoPauseThreshold(double autoPauseThreshold) {
        this.autoPauseThreshold = autoPauseThreshold;
    }

    public boolean isAutoPaused() {
        return isAutoPaused;
    }

    public void updateAutoPausingWithLocation(Location location){
        // The size is read before the add, so trimming and checking start only once six speeds
        // were already held.
        int count = this.lastLocations.size();
        if (location.hasSpeed()) {
            this.lastLocations.add(location);
            this.noSpeedCount = 0;
        } else {
            this.noSpeedCount++;
        }

        if (count > 5) {
            // Only a fix with speed grew the list, so a fix without one keeps the last six.
            if (this.lastLocations.size() > 6) {
                this.lastLocations.remove(0);
            }
            count = 0;
            // Five or more fixes in a row without speed force the unpaused state.
            if (this.noSpeedCount >= 5) {
                count = Integer.MAX_VALUE;
            } else {
                for (Location last : lastLocations) {
                    if (last.getSpeed() > this.autoPauseThreshold) {
                        count++;
                    }
                }
            }

            // One or no speeds above the threshold pause, and four or more resume; two or three
            // keep the current state.
            if (count <= 1) {
                this.isAutoPaused = true;
            }

            if (count >= 4) {
                this.isAutoPaused = false;
            }

        }
    }
}
