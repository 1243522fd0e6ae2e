/*
 * Adds up climbed altitude over a stream of locations. It samples the fixes at a set spacing and
 * skips paused ones. Each sample compares the current altitude with the previous sample and adds
 * only whole-meter rises to a running total, which can start from a saved value.
 */
package com.telrarel.helpers;

import android.location.Location;

import com.telrarel.models.TrackedLocation;

public class TotalElevationGain {

  public static int DEFAULT_ELEVATION_GAIN_INTERVAL = 60;

  private int interval;
  private int locationCount = 0;
  private long totalElevationGain;
  private Location referenceLocation;

  public TotalElevationGain(int interval, long totalElevationGain) {
    this.totalElevationGain = totalElevationGain;
    this.interval = interval;
  }

  public void updateWithLocation(TrackedLocation trackedLocation, Location location) {
    if (trackedLocation != null && trackedLocation.isPaused()) {
      // do not update the total elevation gain on paused points
      return;
    }
    if (referenceLocation == null) {
      // the first point will be the starting point
      referenceLocation = location;
    }
    // With interval 60, the counter runs 0..60, so a sample happens on every 61st non-paused
    // location.
    if (locationCount == interval) {
      locationCount = 0;

      double elevationDiff = location.getAltitude() - referenceLocation.getAltitude();
      // Floor before clamping: a 2.7 m rise adds 2, while a -3.2 m drop floors to -4 and is
      // clamped to 0.
      elevationDiff = Math.floor(elevationDiff);
      elevationDiff = Math.max(0, elevationDiff);
      totalElevationGain += elevationDiff;
      referenceLocation = location;
    } else {
      // increment the location count
      locationCount++;
    }
  }

  public long getTotalElevationGain() {
    return totalElevationGain;
  }
}
