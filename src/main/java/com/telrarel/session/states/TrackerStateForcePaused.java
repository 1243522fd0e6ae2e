/*
 * State for a pause forced when the started or auto-paused state loses location permission or
 * location services: entry stores a paused copy of the last point and marks the activity paused in
 * the database. Restored permission or services do not resume tracking, location updates are only
 * logged, and a manual pause is the only way out.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerStateForcePaused extends TrackerState {

    public TrackerStateForcePaused(TrackerSession session) {
        super(session);
    }

    @Override
    public TrackerStateName getName() {
        return TrackerStateName.ForcePaused;
    }

    @Override
    public void enter(TrackedLocation lastLocation) {
        JSONObject params = new JSONObject();
        try {
            params.put("hasPermission", session.hasPermission());
            params.put("locationServicesEnabled", session.locationServicesEnabled());
        } catch (JSONException ex) {
            // should not happen
            throw new RuntimeException(ex);
        }

        // With no last point, or one already paused, nothing is written and the database pause is
        // skipped as well.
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
    public void pause() {
        // Leads to the paused state; resume is not overridden here and throws, so tracking
        // restarts only through paused.
        session.setState(new TrackerStatePaused(session));
    }

    @Override
    public void leave() {

    }

    @Override
    public void onHasLocationPermissionChanged(boolean hasLocationPermission) {
        // Force paused state is never changed by the return of location permission
    }

    @Override
    public void onLocationServicesEnabledChanged(boolean locationServicesEnabled) {
        // Force paused state is never changed by the return of location services
    }

    @Override
    public void onUpdateLocation(TrackedLocation lastLocation, Location location, TotalElevationGain totalElevationGain) {
        session.logLocationUpdate();
        // We are paused. In theory we shouldn't be getting location updates.
    }
}
