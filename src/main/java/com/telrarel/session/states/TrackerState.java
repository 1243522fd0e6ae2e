/*
 * Defines the common shape of every tracking state: each reports its name, handles enter and
 * leave, reacts to permission, location-service and location updates, and may accept some of six
 * intents. Any intent a subclass does not override throws, so only the transitions each state
 * allows can happen.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

public abstract class TrackerState {
    /**
     * Owning session, through which a state stores points, reaches the database and switches to
     * the next state.
     */
    protected final TrackerSession session;

    protected TrackerState(TrackerSession session) {
        this.session = session;
    }

    public abstract TrackerStateName getName();

    // Callbacks you must implement
    public abstract void enter(TrackedLocation lastLocation);

    public abstract void leave();

    public abstract void onHasLocationPermissionChanged(boolean hasLocationPermission);

    public abstract void onLocationServicesEnabledChanged(boolean locationServicesEnabled);

    public abstract void onUpdateLocation(TrackedLocation lastLocation, Location newLocation, TotalElevationGain totalElevationGain);

    // Intents
    public void start() {
        // Each default names the current state in its message, e.g. "start not allowed from
        // Paused".
        throw new RuntimeException("start not allowed from " + this.getName());
    }

    public void resume() {
        throw new RuntimeException("resume not allowed from " + this.getName());
    }

    public void finish() {
        throw new RuntimeException("finish not allowed from " + this.getName());
    }

    public void pause() {
        throw new RuntimeException("pause not allowed from " + this.getName());
    }

    public void autopause() {
        throw new RuntimeException("autopause not allowed from " + this.getName());
    }

    public void autoresume() {
        throw new RuntimeException("autoresume not allowed from " + this.getName());
    }

}
