/*
 * Final state: entry marks the session's activity finished in the database, and afterwards
 * permission, location-service and location updates are ignored and no intent is overridden, so
 * every intent throws.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

public class TrackerStateFinished extends TrackerState {

    public TrackerStateFinished(TrackerSession session) {
        super(session);
    }

    @Override
    public TrackerStateName getName() {
        return TrackerStateName.Finished;
    }

    @Override
    public void enter(TrackedLocation lastLocation) {
        session.getDatabase().finish(session.getActivityId());
    }

    @Override
    public void leave() {

    }

    @Override
    public void onHasLocationPermissionChanged(boolean hasLocationPermission) {

    }

    @Override
    public void onLocationServicesEnabledChanged(boolean locationServicesEnabled) {

    }

    /**
     * Fixes arriving after finish are dropped without even being logged, unlike in the paused
     * states.
     */
    @Override
    public void onUpdateLocation(TrackedLocation lastLocation, Location location, TotalElevationGain totalElevationGain) {

    }

}
