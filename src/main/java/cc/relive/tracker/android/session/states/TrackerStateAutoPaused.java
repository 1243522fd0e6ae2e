/*
 * Handles the auto-paused phase. On entry it records a paused marker at the last location, then
 * keeps processing fixes so that moving distance, moving time and elevation stay current while it
 * waits for movement. Once a fix is at least 10 m from the marker and faster than 0.5 m/s, it
 * stores that fix as unpaused and switches back to Started. Losing permission or location services
 * moves to ForcePaused, and a manual pause moves to Paused.
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.Statistics;
import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

public class TrackerStateAutoPaused extends TrackerState {

  /**
   * Paused copy of the last location at the moment auto-pause began. It stays null if entry had no
   * location or an already-paused one, and then the 10 m distance check is skipped.
   */
  private TrackedLocation autoPauseStartLocation;

  public TrackerStateAutoPaused(TrackerSession session) {
    super(session);
  }

  public TrackerStateName getName() {
    return TrackerStateName.AutoPaused;
  }

  @Override
  public void enter(@Nullable TrackedLocation lastLocation) {
    // If we were already paused, there is no need to store another 'paused' location.
    if (lastLocation != null && !lastLocation.isPaused()) {
      autoPauseStartLocation =
        new TrackedLocation(
          lastLocation,
          true,
          lastLocation.getDistanceMeters(),
          lastLocation.getMovingTime(),
          lastLocation.getMovingDistance(),
          lastLocation.getElevationGain(),
          null
        );
      // Copies the original fix time onto the marker so it carries the same timestamp as the fix
      // it was made from.
      autoPauseStartLocation.setTime(lastLocation.getTime());
      session.setRouteProgressAndInsertLocationToDB(autoPauseStartLocation);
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

    // Skip locations with a negative speed
    if (location.getSpeed() < 0.0) return;

    // Fixes less than 5 m from the previous one are dropped before any statistics or elevation
    // update, so jitter while standing still adds nothing.
    if (previousLocation != null && previousLocation.distanceTo(location) < 5) {
      return;
    }

    long movingTimeIncrement = Statistics.getTotalMovingTimeIncrement(
      previousLocation,
      location
    );
    double movingDistanceIncrement = Statistics.getTotalMovingDistanceIncrement(
      previousLocation,
      location
    );

    totalElevationGain.updateWithLocation(previousLocation, location);

    // we are auto-paused, but once we are 10m+ away from where the auto-pause started
    // and moving faster than 0.5 m/s, we autoresume and start the track again.
    boolean resumeMovement = false;

    // Example: a fix 12 m from the marker at 1.2 m/s resumes tracking. The same fix at 0.4 m/s
    // stays paused, and so does a fix 8 m away at any speed. With no marker, only the speed
    // decides.
    if ((autoPauseStartLocation == null || location.distanceTo(autoPauseStartLocation) >= 10) && location.getSpeed() > 0.5) {
      resumeMovement = true;
    }

    TrackedLocation trackedLocation = new TrackedLocation(
      location,
      !resumeMovement,
      movingDistanceIncrement,
      movingTimeIncrement,
      movingDistanceIncrement,
      totalElevationGain.getTotalElevationGain(),
      null
    );
    session.setRouteProgressAndInsertLocationToDB(trackedLocation);

    // The resuming fix is inserted first, with its paused flag false, and only then does the state
    // switch to Started.
    if (resumeMovement) {
      autoresume();
    }
  }

  @Override
  public void onLocationServicesEnabledChanged(
    boolean locationServicesEnabled
  ) {
    if (!locationServicesEnabled) {
      forcePause();
    }
  }

  @Override
  public void onHasLocationPermissionChanged(boolean hasPermission) {
    if (!hasPermission) {
      forcePause();
    }
  }

  private void forcePause() {
    session.setState(new TrackerStateForcePaused(session));
  }

  public void pause() {
    session.setState(new TrackerStatePaused(session));
  }

  @Override
  public void autoresume() {
    session.setState(new TrackerStateStarted(session));
  }
}
