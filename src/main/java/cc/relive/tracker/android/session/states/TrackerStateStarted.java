/*
 * Active recording. On entry it resumes the activity in the database when coming from a paused
 * point, loads the auto-pause interval, arms an auto-pause timer and starts a one-second duration
 * ticker. Each usable fix updates moving time, distance and elevation and is stored unpaused. A
 * moving fix also re-arms the auto-pause timer, so the timer fires only after a quiet interval.
 * leave() cancels both timers. Auto-pause, manual pause and loss of permission or services each
 * move to the matching paused state.
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.Statistics;
import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerStateStarted extends TrackerState {

  /**
   * One-shot timer that calls autopause() when no moving fix re-arms it within the interval. Its
   * task runs on the Timer's own background thread.
   */
  private Timer autoPauseTimer;
  private Timer timeTimer;

  public TrackerStateStarted(TrackerSession session) {
    super(session);
  }

  public TrackerStateName getName() {
    return TrackerStateName.Started;
  }

  @Override
  public void enter(@Nullable TrackedLocation lastLocation) {
    if (lastLocation != null && lastLocation.isPaused()) {
      session.getDatabase().resume(session.getActivityId());
    }

    // The interval must be loaded before scheduling, because scheduleAutoPauseTimer reads it from
    // the session.
    session.loadAutopauseIntervalSeconds();
    scheduleAutoPauseTimer();
    scheduleTimeUpdate();
  }

  /**
   * Both timers must be cancelled on exit. Otherwise this state would keep adding duration, or
   * trigger an auto-pause, after the session has moved on.
   */
  public void leave() {
    if (autoPauseTimer != null) {
      autoPauseTimer.cancel();
      autoPauseTimer = null;
    }
    if (timeTimer != null) {
      timeTimer.cancel();
      timeTimer = null;
    }
  }

  @Override
  public void onUpdateLocation(
    @Nullable TrackedLocation previousLocation,
    Location location,
    TotalElevationGain totalElevationGain
  ) {
    session.logLocationUpdate();

    // Skip locations with a negative speed
    if (location.getSpeed() < 0.0) return;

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

    // Only a moving fix that has a predecessor pushes the auto-pause deadline back. The first fix,
    // or a zero-speed one, leaves the running countdown as it is.
    if (previousLocation != null && location.getSpeed() > 0.0) {
      scheduleAutoPauseTimer();
    }

    TrackedLocation trackedLocation = new TrackedLocation(
      location,
      false,
      movingDistanceIncrement,
      movingTimeIncrement,
      movingDistanceIncrement,
      totalElevationGain.getTotalElevationGain(),
      null
    );
    session.setRouteProgressAndInsertLocationToDB(trackedLocation);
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
  public void autopause() {
    session.setState(new TrackerStateAutoPaused(session));

    JSONObject details = new JSONObject();
    try {
      String error = !session.hasPermission() && !session.locationServicesEnabled()
        ? "no location updates"
        : "no location updates because no location permissions or location services disabled";

      details.put("reason", error);
      details.put("session-has-permission", session.hasPermission());
      details.put(
        "session-location-services-enabled",
        session.locationServicesEnabled()
      );
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  private void scheduleAutoPauseTimer() {
    // Example: an interval of 30 seconds becomes 30000 ms. An interval of 0 disables auto-pause,
    // and the method returns before any timer is touched.
    final long autoPauseInterval = session.getAutopauseIntervalSeconds() * 1000L;
    if (autoPauseInterval == 0) return;

    // Cancel existing timer
    if (autoPauseTimer != null) {
      autoPauseTimer.cancel();
      autoPauseTimer = null;
    }

    autoPauseTimer = new Timer();
    autoPauseTimer.schedule(
      new TimerTask() {
        @Override
        public void run() {
          autopause();
        }
      },
      autoPauseInterval
    );
  }

  private void scheduleTimeUpdate() {
    // Cancel existing timer
    if (timeTimer != null) {
      timeTimer.cancel();
      timeTimer = null;
    }

    timeTimer = new Timer();
    // Fires immediately and then every 1000 ms, adding one second of duration per tick whether or
    // not the user is moving.
    timeTimer.scheduleAtFixedRate(
      new TimerTask() {
        @Override
        public void run() {
          session.updateTrackingDuration(1000L);
        }
      },
      0,
      1000
    );
  }
}
