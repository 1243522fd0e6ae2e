/*
 * Pause imposed when location permission or location services are lost. On entry it flushes
 * pending locations. Unless the last stored point was already paused, it inserts a paused copy of
 * that point and marks the activity paused in the database. Afterwards it only logs incoming
 * updates and ignores further permission or service changes. The only way out is pause(), which
 * hands over to the user-paused state.
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerStateForcePaused extends TrackerState {

  public TrackerStateForcePaused(TrackerSession session) {
    super(session);
  }

  public TrackerStateName getName() {
    return TrackerStateName.ForcePaused;
  }

  @Override
  public void enter(@Nullable TrackedLocation lastLocation) {
    session.getDatabase().flushPendingLocations();

    JSONObject details = new JSONObject();
    try {
      details.put("hasPermission", session.hasPermission());
      details.put(
        "locationServicesEnabled",
        session.locationServicesEnabled()
      );
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // If there is no last point, or the last point is already paused, both the extra marker and
    // the database pause call are skipped.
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

  /**
   * Turns a forced pause into a regular pause. resume() is not overridden here, so tracking cannot
   * restart directly from this state.
   */
  public void pause() {
    session.setState(new TrackerStatePaused(session));
  }
}
