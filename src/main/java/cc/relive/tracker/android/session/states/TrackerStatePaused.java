/*
 * User-requested pause. On entry it flushes pending locations. When the last stored point is not
 * yet paused, it writes a paused copy with the original time and totals and marks the activity
 * paused in the database. While paused it only logs updates and ignores permission or service
 * changes. From here, resume() returns to Started and finish() ends the activity.
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

public class TrackerStatePaused extends TrackerState {

  public TrackerStatePaused(TrackerSession session) {
    super(session);
  }

  public TrackerStateName getName() {
    return TrackerStateName.Paused;
  }

  @Override
  public void enter(@Nullable TrackedLocation lastLocation) {
    session.getDatabase().flushPendingLocations();

    if (lastLocation != null && !lastLocation.isPaused()) {
      TrackedLocation pausedLocation = new TrackedLocation(
        lastLocation,
        true,
        lastLocation.getDistanceMeters(),
        lastLocation.getMovingTime(),
        lastLocation.getMovingDistance(),
        lastLocation.getElevationGain(),
        null
      );
      pausedLocation.setTime(lastLocation.getTime());
      session.setRouteProgressAndInsertLocationToDB(pausedLocation);

      // The database pause is tied to writing the marker, so entering from an already-paused point
      // changes nothing in the database.
      session.getDatabase().pause(session.getActivityId());
    }
  }

  public void leave() {}

  @Override
  public void onUpdateLocation(
    @Nullable TrackedLocation previousLocation,
    Location location,
    TotalElevationGain totalElevationGain
  ) {
    session.logLocationUpdate();
  }

  @Override
  public void onLocationServicesEnabledChanged(
    boolean locationServicesEnabled
  ) {}

  @Override
  public void onHasLocationPermissionChanged(boolean hasPermission) {}

  @Override
  public void resume() {
    session.setState(new TrackerStateStarted(session));
  }

  @Override
  public void finish() {
    session.setState(new TrackerStateFinished(session));
  }
}
