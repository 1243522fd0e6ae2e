/*
 * Defines the base of a state machine for one tracking session. Each subclass reports its name and
 * reacts to being entered and left, to location updates, and to changes in location permission or
 * location services. Each subclass overrides only the transitions it allows. Every state holds the
 * same session, which it uses to write to the database and to swap itself for the next state. A
 * transition that a state does not override fails with a RuntimeException naming the current
 * state.
 */
package cc.relive.tracker.android.session.states;

import android.location.Location;

import androidx.annotation.Nullable;

import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.session.TrackerSession;
import cc.relive.tracker.android.session.TrackerStateName;

public abstract class TrackerState {
  protected final TrackerSession session;

  public TrackerState(TrackerSession session) {
    this.session = session;
  }

  public abstract TrackerStateName getName();

  public abstract void enter(TrackedLocation lastLocation);

  public abstract void leave();

  public abstract void onUpdateLocation(
    @Nullable TrackedLocation previousLocation,
    Location location,
    TotalElevationGain totalElevationGain
  );

  public abstract void onLocationServicesEnabledChanged(
    boolean locationServicesEnabled
  );

  public abstract void onHasLocationPermissionChanged(boolean hasPermission);

  /**
   * All transitions throw by default, so a call such as start() on a state that does not allow it
   * fails loudly instead of silently doing nothing.
   */
  public void start() {
    throw new RuntimeException("start not allowed from " + getName());
  }

  public void resume() {
    throw new RuntimeException("resume not allowed from " + getName());
  }

  public void pause() {
    throw new RuntimeException("pause not allowed from " + getName());
  }

  public void autopause() {
    throw new RuntimeException("autopause not allowed from " + getName());
  }

  public void autoresume() {
    throw new RuntimeException("autoresume not allowed from " + getName());
  }

  public void finish() {
    throw new RuntimeException("finish not allowed from " + getName());
  }
}
