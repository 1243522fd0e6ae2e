/*
 * Terminal state. On entry it flushes buffered locations to the database and then marks the
 * activity finished. After that it ignores location updates and permission or service changes. It
 * overrides no transitions, so every transition call on it throws.
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

public class TrackerStateFinished extends TrackerState {

  public TrackerStateFinished(TrackerSession session) {
    super(session);
  }

  public TrackerStateName getName() {
    return TrackerStateName.Finished;
  }

  @Override
  public void enter(@Nullable TrackedLocation lastLocation) {
    // Flushing comes before finish so that pending points are written before the activity is
    // closed.
    session.getDatabase().flushPendingLocations();
    session.getDatabase().finish(session.getActivityId());
  }

  public void leave() {}

  @Override
  public void onUpdateLocation(
    @Nullable TrackedLocation previousLocation,
    Location location,
    TotalElevationGain totalElevationGain
  ) {}

  @Override
  public void onLocationServicesEnabledChanged(
    boolean locationServicesEnabled
  ) {}

  @Override
  public void onHasLocationPermissionChanged(boolean hasPermission) {}
}
