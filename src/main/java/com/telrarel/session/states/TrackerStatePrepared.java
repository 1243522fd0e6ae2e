/*
 * State before recording begins: it ignores every callback, and start is the only intent it
 * accepts, marking the activity started in the database and moving to started.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

public class TrackerStatePrepared extends TrackerState {

    public TrackerStatePrepared(TrackerSession session) {
        super(session);
    }

    @Override
    public TrackerStateName getName() {
        return TrackerStateName.Prepared;
    }

    @Override
    public void start() {
        // The activity is marked started here because the started state's entry calls the database
        // resume only after a paused point, never a start.
        session.getDatabase().start(session.getActivityId());
        session.setState(new TrackerStateStarted(session));
    }

    @Override
    public void enter(TrackedLocation lastLocation) {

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

    @Override
    public void onUpdateLocation(TrackedLocation lastLocation, Location location, TotalElevationGain totalElevationGain) {

    }

}
