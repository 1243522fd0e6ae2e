/*
 * Active recording state: entry resumes the activity in the database if the last point was paused,
 * loads the autopause interval and starts two timers. A once-per-second timer advances the
 * tracking duration, and a one-shot timer moves to auto-paused when it expires; moving fixes push
 * it back. Each accepted fix is stored as active, leave cancels both timers, and losing permission
 * or location services forces a pause.
 */
package com.telrarel.session.states;

import android.location.Location;

import com.telrarel.helpers.Statistics;
import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedLocation;
import com.telrarel.session.TrackerSession;
import com.telrarel.session.TrackerStateName;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerStateStarted extends TrackerState {

    /**
     * One-shot deadline timer; stays null when the interval is zero, and is reset to null by
     * leave.
     */
    private Timer autoPauseTimer;
    private Timer timeTimer;

    public TrackerStateStarted(TrackerSession session) {
        super(session);
    }

    @Override
    public TrackerStateName getName() {
        return TrackerStateName.Started;
    }

    @Override
    public void autopause() {
        // When fired by the auto-pause timer, this runs on that Timer's background thread rather
        // than the thread delivering fixes.
        session.setState(new TrackerStateAutoPaused(session));

        String reason;
        if (session.hasPermission() && session.locationServicesEnabled()) {
            reason = "no location updates";
        } else {
            reason = "no location updates because no location permissions or location services disabled";
        }

        JSONObject params = new JSONObject();
        try {
            params.put("reason", reason);
            params.put("session-has-permission", session.hasPermission());
            params.put("session-location-services-enabled", session.locationServicesEnabled());
        } catch (JSONException ex) {
            // Should not happen
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void pause() {
        session.setState(new TrackerStatePaused(session));
    }

    @Override
    public void enter(TrackedLocation lastLocation) {
        // Only a return from a paused point resumes the activity in the database; the first entry
        // from prepared follows the database start instead.
        if (lastLocation != null && lastLocation.isPaused()) {
            session.getDatabase().resume(session.getActivityId());
        }
        // Must precede scheduling, since scheduleAutoPauseTimer reads the interval loaded here.
        session.loadAutopauseIntervalSeconds();
        scheduleAutoPauseTimer();
        scheduleTimeUpdate();
    }

    @Override
    public void leave() {
        // Both timers are cancelled here, otherwise their threads would keep firing autopause or
        // duration updates after this state is replaced.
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
    public void onUpdateLocation(TrackedLocation lastLocation, Location location, TotalElevationGain totalElevationGain) {
        session.logLocationUpdate();

        // Ignore this update if the reported speed is invalid.
        if (location.getSpeed() < 0) {
            return;
        }

        // Fixes under 5 m from the last stored point are dropped and do not reset the auto-pause
        // timer, so standing still eventually auto-pauses.
        if (lastLocation != null && lastLocation.distanceTo(location) < 5) {
            // No point storing this point, we are stationary.
            return;
        }

        long movingTimeIncrement = Statistics.getTotalMovingTimeIncrement(lastLocation, location);
        double movingDistanceIncrement = Statistics.getTotalMovingDistanceIncrement(lastLocation, location);

        totalElevationGain.updateWithLocation(lastLocation, location);

        // The first fix, with no last point, and zero-speed fixes do not push back the auto-pause
        // deadline.
        if ((lastLocation != null) && (location.getSpeed() > 0)) {
            // We are moving, so reset the auto-pause timeout.
            scheduleAutoPauseTimer();
        }

        TrackedLocation currentLocation = new TrackedLocation(
                location,
                false,
                movingDistanceIncrement,
                movingTimeIncrement,
                movingDistanceIncrement,
                totalElevationGain.getTotalElevationGain(),
                null
        );
        session.setRouteProgressAndInsertLocationToDB(currentLocation);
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

    private void scheduleTimeUpdate() {
        if (timeTimer != null) {
            timeTimer.cancel();
            timeTimer = null;
        }

        timeTimer = new Timer();
        // Fires immediately, then every 1000 ms, adding 1000 ms per tick; under fixed-rate
        // scheduling, delayed ticks run in a quick burst to catch up rather than being skipped.
        timeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                session.updateTrackingDuration(1000L);
            }
        }, 0L, 1000L);
    }
    private void scheduleAutoPauseTimer() {
        // E.g. an interval of 30 s gives 30000 ms; a zero interval means no auto-pause and
        // schedules nothing.
        long autopauseMillis = session.getAutopauseIntervalSeconds() * 1000L;
        if (autopauseMillis == 0) {
            // no autopause.
            return;
        }

        // pause if we don't receive any location information
        if (this.autoPauseTimer != null) {
            this.autoPauseTimer.cancel();
            this.autoPauseTimer = null;
        }

        // A fresh Timer replaces the cancelled one, so only the latest deadline can fire.
        this.autoPauseTimer = new Timer();
        this.autoPauseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                autopause();
            }
        }, autopauseMillis);
    }
}
