/*
 * Manual pause state: entry stores a paused copy of the last point and marks the activity paused
 * in the database. Resume returns to started, and among the shown states finish is accepted only
 * here, moving to finished. Permission and service changes are ignored and location updates are
 * only logged.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

public class TrackerStatePaused extends TrackerState {

    public TrackerStatePaused(TrackerSession session) {
        super(session);
    }

    @Override
    public TrackerStateName getName() {
        return TrackerStateName.Paused;
    }

    @Override
    public void enter(TrackedLocation lastLocation) {
        // When the last stored point is already paused, e.g. a marker written by another pause
        // state, neither a new marker nor the database pause is written.
        if (lastLocation == null || lastLocation.isPaused()) {
            return;
        }

        TrackedLocation currentLocation = new TrackedLocation(
                lastLocation,
                true,
                lastLocation.getDistanceMeters(),
                lastLocation.getMovingTime(),
                lastLocation.getMovingDistance(),
                lastLocation.getElevationGain(),
                null
        );
        currentLocation.setTime(lastLocation.getTime());
        session.setRouteProgressAndInsertLocationToDB(currentLocation);
        session.getDatabase().pause(session.getActivityId());
    }

    @Override
    public void resume() {
        session.setState(new TrackerStateStarted(session));
    }

    @Override
    public void leave() {

    }

    @Override
    public void finish() {
        session.setState(new TrackerStateFinished(session));
    }

    @Override
    public void onHasLocationPermissionChanged(boolean hasLocationPermission) {

    }

    @Override
    public void onLocationServicesEnabledChanged(boolean locationServicesEnabled) {

    }

    @Override
    public void onUpdateLocation(TrackedLocation lastLocation, Location location, TotalElevationGain totalElevationGain) {
        session.logLocationUpdate();
        // We are paused. In theory we shouldn't be getting location updates.
    }
}
