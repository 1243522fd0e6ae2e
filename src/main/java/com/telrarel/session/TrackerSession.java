/*
 * Runs one tracking session for the unfinished activity stored in the database. The constructor
 * restores duration, elevation gain and route progress from the saved activity and its last saved
 * location. It then picks Google fused or native GPS updates, starts them now or once permission
 * appears, enters the state object rebuilt from the stored state name, and starts a periodic
 * requirements check. Every fix, from either source, goes through onLocationChanged, which sends
 * it to the app and hands it to the current TrackerState. The state field and lastLocation are
 * shared by main-thread callbacks and Timer threads, guarded by the session's monitor. onDestroy
 * must run to stop the timers and location updates.
 */
package com.telrarel.session;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.telrarel.database.DataManager;
import com.telrarel.helpers.ActivityDataHelpers;
import com.telrarel.helpers.GeoUtil;
import com.telrarel.helpers.TotalElevationGain;
import com.telrarel.models.TrackedActivity;
import com.telrarel.models.TrackedLocation;
import com.telrarel.navigation.RouteNavigationAlgorithm;
import com.telrarel.navigation.RouteProgress;
import com.telrarel.service.TrackerSessionService;
import com.telrarel.session.states.TrackerState;
import com.telrarel.session.states.TrackerStateAutoPaused;
import com.telrarel.session.states.TrackerStateFinished;
import com.telrarel.session.states.TrackerStateForcePaused;
import com.telrarel.session.states.TrackerStatePaused;
import com.telrarel.session.states.TrackerStatePrepared;
import com.telrarel.session.states.TrackerStateStarted;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself with LocationManager as the listener when the fused API is off, so provider
 * enable/disable and native fixes arrive through these overrides.
 */
public class TrackerSession implements LocationListener {
    /**
     * Serves as the Context for permission checks, the database and the main looper, and as the
     * channel for app events and notification updates.
     */
    private TrackerSessionService service;
    /* Active tracking duration */
    private Long trackingDuration;
    /* Activity ID */
    private String activityId;
    /* Elevation gain */
    private TotalElevationGain totalElevationGain;
    /* Current location manager state (android LocationManager (native) or Google Fused location api) */
    private LocationManager locationManager;
    /**
     * Decided once in the constructor; start and stop both branch on it, so stopLocationUpdates
     * removes exactly what startLocationUpdates registered.
     */
    private boolean googleFusedLocationApiEnabled;
    /**
     * Last known GPS provider state, compared in updateLocationServicesEnabled so states are told
     * only when it actually flips.
     */
    private boolean locationServicesEnabled;
    /* Google Fused location state */
    private FusedLocationProviderClient fusedLocationClient;

    /* Current state */
    private volatile TrackerState state;

    /* Last saved location */
    private TrackedLocation lastLocation;

    /* AutoPause configuration */
    private long autopauseIntervalSeconds;

    /* Route progress and turn by turn */
    private RouteNavigationAlgorithm routeNavigation;

    /* Other utilities */
    private DateFormat dateFormatter;
    /**
     * Set to null by clearForcePauseTimer; the timer task checks for null to skip work after
     * destroy.
     */
    private Timer forcePauseTimer;
    private Timer retryStartLocationUpdatesTimer;

    /**
     * Throws if no unfinished activity exists. Each construction increments the stored session
     * count, so every service restart counts as a new session.
     */
    public TrackerSession(TrackerSessionService service, LocationManager locationManager) {
        this.service = service;

        TrackedActivity trackedActivity = ActivityDataHelpers.getUnfinishedActivity(getDatabase());
        if (trackedActivity == null) {
            throw new RuntimeException("TrackerSession no activity to track");
        }
        this.trackingDuration = trackedActivity.getTrackingDuration();
        this.activityId = trackedActivity.getActivityID();
        this.autopauseIntervalSeconds = trackedActivity.getConfig().getAutoPauseIntervalSeconds();
        // The pattern ends in a literal 'Z', which is only correct because the next line forces
        // the UTC time zone.
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        this.dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Update session count
        getDatabase().setSessionCount(activityId, trackedActivity.getSessionCount() + 1);

        // Get the latest location from activity
        this.lastLocation = getDatabase().getLastLocation(activityId);

        // Restore elevation gain
        long initialElevationGain = 0;
        // Seeds the elevation total from the last saved location so gain keeps accumulating across
        // sessions; a first session starts at 0.
        if (lastLocation != null) {
            initialElevationGain = lastLocation.getElevationGain();
        }

        // Initialize route progress and turn by turn calculations
        updateNavigationRoute(trackedActivity, lastLocation);
        totalElevationGain = new TotalElevationGain(TotalElevationGain.DEFAULT_ELEVATION_GAIN_INTERVAL, initialElevationGain);

        // Initialize the different ways of obtaining locations (Android native, Google fused) and account for Test
        this.locationManager = locationManager;
        // Snapshot used as the baseline for later provider enable/disable comparisons.
        this.locationServicesEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(service) == ConnectionResult.SUCCESS;
        // Fused updates need both Play services reporting SUCCESS and the activity's config flag;
        // otherwise native GPS is used.
        this.googleFusedLocationApiEnabled = googlePlayServicesAvailable && trackedActivity.getConfig().getTest_tracker_google_fused_location();
        if (googleFusedLocationApiEnabled) {
            this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.service);
        }

        // Without fine location permission a request cannot be registered yet, so a 2 s poller
        // waits for the grant instead.
        if (this.hasPermission()) {
            startLocationUpdates();
        } else {
            retryStartLocationUpdates();
        }

        // The initial state is rebuilt from the stored state name, so a restarted service resumes
        // where the activity left off; setState also persists it and notifies the app.
        setState(getInitialState(trackedActivity));
        // Started after the state is set, because the timer task reads this.state.
        scheduleForcePauseTimer();
    }

    /**
     * Fused mode asks for high-accuracy fixes every 1000 ms; native mode uses minTime 0 and
     * minDistance 0, delivering every GPS fix. Both deliver on the service's main looper.
     */
    private void startLocationUpdates() {
        if(googleFusedLocationApiEnabled) {
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(1000);
            fusedLocationClient.requestLocationUpdates(locationRequest, onFusedLocationUpdate, service.getMainLooper());
        } else {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, this.service.getMainLooper());
        }
    }

    private void stopLocationUpdates() {
        if(googleFusedLocationApiEnabled) {
            fusedLocationClient.removeLocationUpdates(onFusedLocationUpdate);
        } else {
            this.locationManager.removeUpdates(this);
        }
    }

    /**
     * Check if permission was granted for location periodically until we can start updating locations
     */
    private void retryStartLocationUpdates() {
        // Cancels any previous poller so at most one is running.
        this.clearRetryStartLocationUpdates();
        TrackerSession session = this;
        this.retryStartLocationUpdatesTimer = new Timer();
        // First check after 2000 ms, then every 2000 ms until permission is seen.
        this.retryStartLocationUpdatesTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (session.hasPermission()) {
                    // The task runs on the Timer thread, so the start is posted to run on the main
                    // thread instead.
                    new Handler(session.service.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            /* Start updating the location */
                            session.startLocationUpdates();
                        }
                    });
                    // Cancelling from inside the task stops future runs; the start already posted
                    // still executes.
                    session.clearRetryStartLocationUpdates();
                }
            }
        }, 2000, 2000);
    }

    private void clearRetryStartLocationUpdates() {
        if (this.retryStartLocationUpdatesTimer != null) {
            this.retryStartLocationUpdatesTimer.cancel();
            this.retryStartLocationUpdatesTimer = null;
        }
    }

    /**
     * Timers are cancelled first so no task restarts updates or changes state afterwards. Updates
     * are removed before the clients are nulled because stopLocationUpdates uses them. Finally the
     * current state is left.
     */
    public synchronized void onDestroy() {
        this.clearRetryStartLocationUpdates();
        this.clearForcePauseTimer();
        this.stopLocationUpdates();
        this.fusedLocationClient = null;
        this.locationManager = null;
        this.state.leave();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        // Altitude is added only when present; accuracy and speed only when above 0, so a reported
        // 0 is omitted from the event.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("lat", location.getLatitude());
        event.put("lon", location.getLongitude());
        if(location.hasAltitude()) {
            event.put("alt", location.getAltitude());
        }
        if(location.getAccuracy() > 0) {
            event.put("horizontal_accuracy", location.getAccuracy());
        }
        if(location.getSpeed() > 0) {
            event.put("speed", location.getSpeed()); // Meter/second
        }
        this.service.sendEventToApp("locationChanged", event);

        // Passes the last saved location, not the previous raw fix; lastLocation changes only in
        // setRouteProgressAndInsertLocationToDB.
        this.state.onUpdateLocation(this.lastLocation, location, totalElevationGain);
    }

    /**
     * Drops null entries and feeds each remaining fix, in order, through onLocationChanged, the
     * same path as native fixes.
     */
    private LocationCallback onFusedLocationUpdate = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location lastLocation = locationResult.getLastLocation();
            List<Location> locations = locationResult.getLocations();

            List<Location> filteredLocations = new ArrayList<>();
            for (Location location: locations) {
                if (location != null) {
                    filteredLocations.add(location);
                }
            }

            if (!filteredLocations.isEmpty()) {
                for (Location location: filteredLocations) {
                    onLocationChanged(location);
                }
            }
        }
    };

    /**
     * Provider status changes are ignored; only enable and disable events matter here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * The state is told of the change whether or not permission was granted; updates are started
     * only on a grant.
     */
    public synchronized void onLocationPermissionChange(boolean permissionGranted) {
        if (permissionGranted) {
            startLocationUpdates();
        }
        this.state.onHasLocationPermissionChanged(permissionGranted);
    }

    /**
     * Always re-reads the GPS provider, whichever provider fired. Repeated callbacks that report
     * the same enabled state do not notify the state twice.
     */
    private void updateLocationServicesEnabled() {
        boolean newEnabled = locationServicesEnabled();
        boolean changed = newEnabled != locationServicesEnabled;
        if (changed) {
            locationServicesEnabled = newEnabled;
            this.state.onLocationServicesEnabledChanged(locationServicesEnabled);
        }
    }

    @Override
    public synchronized void onProviderEnabled(String provider) {
        updateLocationServicesEnabled();
    }

    @Override
    public synchronized void onProviderDisabled(String provider) {
        updateLocationServicesEnabled();
    }

    /**
     * Route progress is attached before putLocation so the stored row carries it;
     * updateNavigationRoute later reads that progress to resume. Note the longitude-first argument
     * order.
     */
    public void setRouteProgressAndInsertLocationToDB(TrackedLocation trackedLocation) {
        RouteProgress routeProgress = updateNavigationRouteProgress(trackedLocation.getLongitude(), trackedLocation.getLatitude());
        trackedLocation.setRouteProgress(routeProgress);
        getDatabase().putLocation(activityId, trackedLocation);
        this.lastLocation = trackedLocation;
        HashMap<String, Object> eventData = this.lastLocation.serializeToHashMap();
        this.service.sendEventToApp("lastSavedLocationUpdate", eventData);
    }

    /**
     * Update the location on the navigation route (if necessary) and return the route progress,
     * or null when there is no navigation route
     */
    private RouteProgress updateNavigationRouteProgress(double lng, double lat) {
        // Without a navigation route the location is stored with null route progress.
        if (this.routeNavigation == null) {
            return null;
        }
        // Update the location
        this.routeNavigation.updateLastLocationOnNavigationRouteIfNecessary(lng, lat);
        return this.routeNavigation.getRouteProgress();
    }

    /**
     * This method will rebuild the route navigation, resuming from the last location's route
     * progress if the navigation route has not changed
     */
    public void updateNavigationRoute(TrackedActivity trackedActivity, TrackedLocation lastLocation) {
        // Resumes only when the last location's progress belongs to the same route id. Example:
        // saved progress for route "A" while the activity now has route "B" builds a fresh
        // algorithm without prior progress.
        String navigationRouteId = trackedActivity.getNavigationRouteId();
        if (navigationRouteId == null) {
            this.routeNavigation = null;
        } else {
            String polyline = trackedActivity.getNavigationRoutePolyline();
            RouteProgress lastPreviousRouteProgress = lastLocation != null ? lastLocation.getRouteProgress() : null;
            if (lastPreviousRouteProgress != null && navigationRouteId.equals(lastPreviousRouteProgress.navigationRouteId)) {
                this.routeNavigation = new RouteNavigationAlgorithm(navigationRouteId, GeoUtil.convertPolylineToPointArray(polyline), lastPreviousRouteProgress);
            } else {
                this.routeNavigation = new RouteNavigationAlgorithm(navigationRouteId, GeoUtil.convertPolylineToPointArray(polyline));
            }
        }
    }

    /**
     * Reloads both the activity and its last location so the rebuild matches what is stored.
     */
    public void updateNavigationRouteFromDatabase() {
        TrackedActivity trackedActivity = getDatabase().getActivity(this.activityId);
        TrackedLocation trackedLocation = getDatabase().getLastLocation(activityId);
        updateNavigationRoute(trackedActivity, trackedLocation);
    }

    /**
     * Adds the delta to the in-memory total, persists it, then sends the new total to the app and
     * refreshes the notification.
     */
    public void updateTrackingDuration(long delta) {
        this.trackingDuration += delta;
        getDatabase().setDuration(this.getActivityId(), this.trackingDuration);
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("tracking_duration", this.trackingDuration);
        this.service.sendEventToApp("timeUpdate", eventData);
        this.service.updateNotification(this.getActivityId());
    }

    /**
     * This method will change the state, leaving the current state and entering the next one
     *
     */
    public synchronized void setState(TrackerState state) {
        // The old state is left before the new one enters. While enter runs, this.state still
        // points at the state just left, and it is reassigned only afterwards.
        if (this.state != null) {
            this.state.leave();
        }
        state.enter(this.lastLocation);
        this.state = state;
        getDatabase().setState(activityId, state.getName());

        // Update notification and send event so TS can update its state
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        // The enum name is sent as a plain string, e.g. "ForcePaused".
        eventData.put("state", this.state.getName().name());
        this.service.updateNotification(this.getActivityId());
        this.service.sendEventToApp("stateUpdate", eventData);
    }

    /** Session getters / tracker */
    public String getActivityId() {
        return this.activityId;
    }

    public TrackedActivity getActivity() { return getDatabase().getActivity(activityId); }

    public long getAutopauseIntervalSeconds() { return this.autopauseIntervalSeconds; }

    /**
     * Re-reads the interval from the stored config, for use after the configuration changes.
     */
    public void loadAutopauseIntervalSeconds() {
        TrackedActivity trackedActivity = this.getActivity();
        this.autopauseIntervalSeconds = trackedActivity.getConfig().getAutoPauseIntervalSeconds();
    }

    /**
     * These four delegate to the current state and return the state name afterwards, which differs
     * from before if the state switched itself via setState.
     */
    public synchronized TrackerStateName start() {
        this.state.start();
        return this.state.getName();
    }

    public synchronized TrackerStateName pause() {
        this.state.pause();
        return this.state.getName();
    }

    public synchronized TrackerStateName resume() {
        this.state.resume();
        return this.state.getName();
    }

    public synchronized TrackerStateName finish() {
        this.state.finish();
        return this.state.getName();
    }

    /**
     * Not synchronized; it relies on the volatile state field for a current read.
     */
    public TrackerStateName getState() {
        return this.state.getName();
    }

    private boolean isTracking() {
        // Only Started and AutoPaused count as tracking; Prepared, Paused, ForcePaused and
        // Finished do not.
        return this.state.getName().equals(TrackerStateName.Started) || this.state.getName().equals(TrackerStateName.AutoPaused);
    }

    /**
     * Detect if fine location permission is granted
     */
    public boolean hasPermission() {
        // Only fine location permission is checked; coarse permission alone fails this.
        return PermissionChecker.checkSelfPermission(this.service, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Detect if location services are enabled (GPS provider via the LocationManager)
     */
    public boolean locationServicesEnabled() {
        // Checks the GPS provider even in fused mode.
        return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public synchronized void onLocationServicesEnabledChange(boolean locationServicesEnabled) {
        // Unlike updateLocationServicesEnabled, this forwards without checking or updating the
        // cached flag.
        this.state.onLocationServicesEnabledChanged(locationServicesEnabled);
    }

    /**
     * Detect if current requirements are satisfied (location is enabled, permission is available)
     */
    public boolean areRequirementsSatisfied() {
        // Both checks must pass; either GPS off or permission missing fails.
        return this.locationServicesEnabled() && this.hasPermission();
    }

    /**
     * Check if the requirement is satisfied every 5s, if not transition to ForcePause, otherwise,
     * resume from start
     */
    public void scheduleForcePauseTimer() {
        // Runs first after 5000 ms, then every 5000 ms. Example: AutoPaused with GPS turned off
        // goes to ForcePaused, and once requirements return it goes to Started, not back to
        // AutoPaused. Paused with permission revoked stays Paused, because isTracking is false.
        this.clearForcePauseTimer();
        TrackerSession session = this;
        this.forcePauseTimer = new Timer();
        this.forcePauseTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Holds the session as fixes, permission changes, state changes and destroy do.
                synchronized (session) {
                    // A run that waited for onDestroy finds its timer cleared and changes nothing.
                    if (session.forcePauseTimer == null) {
                        return;
                    }
                    // Captured before either transition, so one run cannot force-pause and restart
                    // in the same pass.
                    boolean forcePaused = session.state.getName() == TrackerStateName.ForcePaused;
                    boolean requirementsSatisfied = session.areRequirementsSatisfied();

                    if (session.isTracking() && forcePaused == false && !requirementsSatisfied) {
                        session.setState(new TrackerStateForcePaused(session));
                    }
                    if (forcePaused && requirementsSatisfied) {
                        session.setState(new TrackerStateStarted(session));
                    }
                }
            }
        }, 5000, 5000);
    }

    /**
     * Nulling the field is what the task's null check detects after destroy.
     */
    public void clearForcePauseTimer() {
        if (this.forcePauseTimer != null) {
            this.forcePauseTimer.cancel();
            this.forcePauseTimer = null;
        }
    }

    private long lastLocationLogAt = 0;
    public void logLocationUpdate() {
        // Throttles to at most one pass per 60 s; the first call always passes because
        // lastLocationLogAt starts at 0. Example: calls at t and t+30 s, and only the first one
        // updates the timestamp.
        if (System.currentTimeMillis() - lastLocationLogAt > 60 * 1000) {
            JSONObject json = new JSONObject();
            try {
                json.put("state", this.state.getName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            lastLocationLogAt = System.currentTimeMillis();
        }
    }

    public DataManager getDatabase() {
        // Obtains the manager afresh on each call, using the service as context.
        return DataManager.getInstance(this.service);
    }

    /**
     * Each of the six TrackerStateName values has a case, so the trailing throw fires only for a
     * value added without a case. A null stored state makes the switch itself throw
     * NullPointerException.
     */
    private TrackerState getInitialState(TrackedActivity trackedActivity) {
        TrackerStateName activityState = trackedActivity.getState();
        switch (activityState) {
            case Prepared: {
                return new TrackerStatePrepared(this);
            }
            case Paused: {
                return new TrackerStatePaused(this);
            }
            case ForcePaused: {
                return new TrackerStateForcePaused(this);
            }
            case Started: {
                return new TrackerStateStarted(this);
            }
            case Finished: {
                return new TrackerStateFinished(this);
            }
            case AutoPaused: {
                return new TrackerStateAutoPaused(this);
            }
        }
        throw new RuntimeException("getInitialState with invalid activity state");
    }
}
