/*
 * Initial state before recording begins. It ignores entry, location updates and permission or
 * service changes, and its only allowed transition is start().
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

public class TrackerStatePrepared extends TrackerState {

  public TrackerStatePrepared(TrackerSession session) {
    super(session);
  }

  public TrackerStateName getName() {
    return TrackerStateName.Prepared;
  }

  @Override
  public void enter(@Nullable TrackedLocation lastLocation) {
    // noop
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

  @Override
  public void start() {
    // The database start is issued before setState, so the activity is marked started before the
    // session is handed the Started state.
    session.getDatabase().start(session.getActivityId());
    session.setState(new TrackerStateStarted(session));
  }
}
