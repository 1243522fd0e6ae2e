/*
 * Auto-paused tracking state: entry writes a paused copy of the last point, and later fixes are
 * stored as paused until both distance from that point and speed are large enough. Then the fix is
 * stored as active and the session switches back to started. Lost permission or location services
 * forces a pause, and a manual pause moves to paused.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.Statistics;
import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

public class TrackerStateAutoPaused extends TrackerState {

    /**
     * Paused marker written on entry; stays null when entry had no last point or it was already
     * paused, which leaves resuming to the speed test alone.
     */
    private TrackedLocation autoPauseStartLocation;

    public TrackerStateAutoPaused(TrackerSession session) {
        super(session);
    }

    @Override
    public TrackerStateName getName() {
        return TrackerStateName.AutoPaused;
    }

    @Override
    public void enter(TrackedLocation lastLocation) {
        // Skipping here avoids writing a second paused marker when the last stored point is
        // already paused.
        if (lastLocation == null || lastLocation.isPaused()) {
            return;
        }

        autoPauseStartLocation = new TrackedLocation(
                lastLocation,
                true,
                lastLocation.getDistanceMeters(),
                lastLocation.getMovingTime(),
                lastLocation.getMovingDistance(),
                lastLocation.getElevationGain(),
                null
        );
        autoPauseStartLocation.setTime(lastLocation.getTime());
        session.setRouteProgressAndInsertLocationToDB(autoPauseStartLocation);
    }

    @Override
    public void pause() {
        session.setState(new TrackerStatePaused(session));
    }

    @Override
    public void autoresume() {
        session.setState(new TrackerStateStarted(session));
    }

    @Override
    public void leave() {

    }

    @Override
    public void onUpdateLocation(TrackedLocation lastLocation, Location location, TotalElevationGain totalElevationGain) {
        session.logLocationUpdate();

        // Ignore this update if the reported speed is invalid.
        if (location.getSpeed() < 0) {
            return;
        }

        // Fixes within 5 m of the last stored point are neither stored nor able to resume
        // tracking, so jitter while standing still is ignored.
        if (lastLocation != null && lastLocation.distanceTo(location) < 5) {
            // No need to store this point, we're stationary.
            return;
        }

        long movingTimeIncrement = Statistics.getTotalMovingTimeIncrement(lastLocation, location);
        double movingDistanceIncrement = Statistics.getTotalMovingDistanceIncrement(lastLocation, location);

        totalElevationGain.updateWithLocation(lastLocation, location);

        // Resume needs both at least 10 m from the marker and more than 0.5 m/s: e.g. 12 m away at
        // 0.4 m/s stays paused, while 12 m away at 1.2 m/s resumes.
        boolean moveRequiresResume = autoPauseStartLocation == null || (location.distanceTo(autoPauseStartLocation) >= 10);
        boolean speedRequiresResume = (location.getSpeed() > 0.5);
        boolean stayPaused = !(moveRequiresResume && speedRequiresResume);

        TrackedLocation currentLocation = new TrackedLocation(
                location,
                stayPaused,
                movingDistanceIncrement,
                movingTimeIncrement,
                movingDistanceIncrement,
                totalElevationGain.getTotalElevationGain(),
                null
        );
        // The fix is stored before autoresume, with paused false when it triggers the resume, so
        // the first resumed point is recorded by this state.
        session.setRouteProgressAndInsertLocationToDB(currentLocation);

        if (!stayPaused) {
            autoresume();
        }
    }

    private void forcePause() {
        session.setState(new TrackerStateForcePaused(session));
    }

    @Override
    public void onHasLocationPermissionChanged(boolean hasLocationPermission) {
        if (!hasLocationPermission) {
            forcePause();
        }
    }

    @Override
    public void onLocationServicesEnabledChanged(boolean locationServicesEnabled) {
        if (!locationServicesEnabled) {
            forcePause();
        }
    }

}
