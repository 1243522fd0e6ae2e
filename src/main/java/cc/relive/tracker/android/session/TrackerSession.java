/*
 * Runs one tracking session for the single unfinished activity in the database: it subscribes to
 * GPS fixes through either the Play services fused client or LocationManager, sends each fix to
 * the app and hands it to the current TrackerState object. The state object is swapped only in
 * setState, which leaves the old one, enters the new one, persists its name and notifies the app
 * and the notification. Two Timers run beside the main looper: one polls for the fine location
 * permission until it is granted, and the other forces a pause or a restart as location
 * requirements change. The state-changing entry points are synchronized on the session so the
 * timer threads and listener callbacks don't interleave, and onDestroy tears everything down.
 */
package cc.relive.tracker.android.session;

import android.Manifest;
import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.helpers.ActivityDataHelpers;
import cc.relive.tracker.android.helpers.GeoUtil;
import cc.relive.tracker.android.helpers.TotalElevationGain;
import cc.relive.tracker.android.models.TrackedActivity;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.navigation.RouteNavigationAlgorithm;
import cc.relive.tracker.android.navigation.RouteProgress;
import cc.relive.tracker.android.service.TrackerSessionService;
import cc.relive.tracker.android.session.states.TrackerState;
import cc.relive.tracker.android.session.states.TrackerStateAutoPaused;
import cc.relive.tracker.android.session.states.TrackerStateFinished;
import cc.relive.tracker.android.session.states.TrackerStateForcePaused;
import cc.relive.tracker.android.session.states.TrackerStatePaused;
import cc.relive.tracker.android.session.states.TrackerStatePrepared;
import cc.relive.tracker.android.session.states.TrackerStateStarted;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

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
 * Registered as a LocationListener only in the LocationManager path; in the fused path fixes
 * arrive through onFusedLocationUpdate instead.
 */
public class TrackerSession implements LocationListener {
    private final TrackerSessionService service;
    /**
     * Not final because loadAutopauseIntervalSeconds reloads it from the activity config.
     */
    private long autopauseIntervalSeconds;
    private final String activityId;
    private final DateFormat dateFormatter;
    /**
     * Total tracked milliseconds, seeded from the stored activity and grown by
     * updateTrackingDuration.
     */
    private Long trackingDuration;
    /**
     * Volatile because getState and the timers read it from different threads; it is replaced only
     * in setState.
     */
    private volatile TrackerState state;
    private final TotalElevationGain totalElevationGain;
    /**
     * Last location saved through setRouteProgressAndInsertLocationToDB, or loaded from the
     * database at start; null before the first saved fix. States receive it as the previous point.
     */
    private TrackedLocation lastLocation;

    private LocationManager locationManager;
    /**
     * Cached GPS-provider status, compared in updateLocationServicesEnabled so states hear only
     * real changes.
     */
    private boolean locationServicesEnabled;
    private Timer retryStartLocationUpdatesTimer;
    /**
     * Set only when googleFusedLocationApiEnabled is true; null in the LocationManager path and
     * after onDestroy.
     */
    private FusedLocationProviderClient fusedLocationClient;

    // navigation
    private RouteNavigationAlgorithm routeNavigation;

    private Timer forcePauseTimer;

    /**
     * True only when Play services report SUCCESS and the activity config enables the fused test
     * flag; it picks the backend for both starting and stopping updates.
     */
    private final boolean googleFusedLocationApiEnabled;
    /**
     * Starts at 0 so the first logLocationUpdate call passes the one-minute gate.
     */
    private long lastLocationLogAt = 0;

    /**
     * Throws if the database has no unfinished activity. The last location is loaded before
     * navigation and elevation gain are seeded from it, and both location backends deliver fixes
     * on the service main looper.
     */
    public TrackerSession(TrackerSessionService trackerSessionService, LocationManager locationManagerInstance) {
        service = trackerSessionService;
        TrackedActivity trackedActivity = ActivityDataHelpers.getUnfinishedActivity(getDatabase());
        if (trackedActivity == null) {
            throw new RuntimeException("TrackerSession no activity to track");
        }

        // initialize properties
        trackingDuration = trackedActivity.getTrackingDuration();
        activityId = trackedActivity.getActivityID();
        autopauseIntervalSeconds = trackedActivity.getConfig().getAutoPauseIntervalSeconds();
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // update session count
        getDatabase().setSessionCount(activityId, trackedActivity.getSessionCount() + 1);

        // load last location
        lastLocation = getDatabase().getLastLocation(activityId);
        // Resumes the elevation total from the last saved point; a fresh activity starts at 0.
        long initialElevationGain = (lastLocation != null) ? lastLocation.getElevationGain() : 0;

        // updates navigation status
        updateNavigationRoute(trackedActivity, lastLocation);

        // start tracking total elevation gain of activity
        totalElevationGain = new TotalElevationGain(TotalElevationGain.DEFAULT_ELEVATION_GAIN_INTERVAL, initialElevationGain);

        locationManager = locationManagerInstance;
        locationServicesEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        googleFusedLocationApiEnabled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(trackerSessionService) == ConnectionResult.SUCCESS && trackedActivity.getConfig().getTest_tracker_google_fused_location();
        if (googleFusedLocationApiEnabled) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(trackerSessionService);
        }

        // check if we can start listening to the location
        if (hasPermission()) {
            startLocationUpdates();
        } else {
            // Without fine permission, this polls every 2 s until it is granted.
            retryStartLocationUpdates();
        }

        // start and schedule initial state
        TrackerState initialState = getInitialState(trackedActivity);
        // Restores the persisted state, so a restarted service comes back as Paused, Started and
        // so on; setState writes the same name back and notifies the app.
        setState(initialState);

        // always run force pause status (needed for location requirements)
        scheduleForcePauseTimer();
    }

    // region tasks

    private void clearRetryStartLocationUpdates() {
        if (retryStartLocationUpdatesTimer != null) {
            retryStartLocationUpdatesTimer.cancel();
            retryStartLocationUpdatesTimer = null;
        }
    }

    // endregion tasks

    //  region private functions

    private TrackerState getInitialState(TrackedActivity trackedActivity) {
        // Maps the stored name to a new state object; no current enum value reaches the default
        // branch.
        TrackerStateName stateName = trackedActivity.getState();
        switch (stateName) {
            case Prepared:
                return new TrackerStatePrepared(this);
            case Paused:
                return new TrackerStatePaused(this);
            case ForcePaused:
                return new TrackerStateForcePaused(this);
            case AutoPaused:
                return new TrackerStateAutoPaused(this);
            case Started:
                return new TrackerStateStarted(this);
            case Finished:
                return new TrackerStateFinished(this);
            default:
                throw new RuntimeException("getInitialState with invalid activity state");
        }
    }

    private boolean isTracking() {
        // Only Started and AutoPaused count as tracking, and only these can be pushed into
        // ForcePaused by the timer.
        return state.getName().equals(TrackerStateName.Started) || state.getName().equals(TrackerStateName.AutoPaused);
    }

    private void retryStartLocationUpdates() {
        clearRetryStartLocationUpdates();
        TrackerSession session = this;
        retryStartLocationUpdatesTimer = new Timer();
        // Runs on the Timer thread every 2 s after a 2 s wait. The start is posted to the main
        // looper, then the timer cancels itself from inside its task, so each grant posts at most
        // one start.
        retryStartLocationUpdatesTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (hasPermission()) {
                    Handler handler = new Handler(service.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            session.startLocationUpdates();
                        }
                    });
                    clearRetryStartLocationUpdates();
                }
            }
        }, 2000, 2000);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Fused fixes use high accuracy at a 1000 ms interval; the LocationManager path asks for
        // every GPS fix with 0 ms and 0 m thresholds.
        if (googleFusedLocationApiEnabled) {
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(1000);

            fusedLocationClient.requestLocationUpdates(locationRequest, onFusedLocationUpdate, service.getMainLooper());
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, service.getMainLooper());
        }
    }

    /**
     * Uses the same backend as startLocationUpdates; googleFusedLocationApiEnabled is final, so
     * the two always agree.
     */
    private void  stopLocationUpdates() {
        if (googleFusedLocationApiEnabled) {
            fusedLocationClient.removeLocationUpdates(onFusedLocationUpdate);
        } else {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * constructor calls startLocationUpdates. Null entries in a batch are dropped, and the rest go
     * in order through onLocationChanged, just like LocationManager fixes.
     */
    private final LocationCallback onFusedLocationUpdate = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            locationResult.getLastLocation();
            List<Location> locations = locationResult.getLocations();
            List<Location> validLocations = new ArrayList<>();
            for (Location location: locations) {
                if (location != null) {
                    validLocations.add(location);
                }
            }

            if (!validLocations.isEmpty()) {
                for (Location location: validLocations) {
                    onLocationChanged(location);
                }
            }
        }
    };

    /**
     * Re-reads the GPS provider and notifies the state only when the value flips, for example from
     * true to false; repeated callbacks with the same status are ignored.
     */
    private void updateLocationServicesEnabled() {
        boolean newLocationServicesEnabled = locationServicesEnabled();
        boolean locationRequirementsStatusChanged = newLocationServicesEnabled != locationServicesEnabled;
        if (locationRequirementsStatusChanged) {
            locationServicesEnabled = newLocationServicesEnabled;
            state.onLocationServicesEnabledChanged(newLocationServicesEnabled);
        }
    }

    /**
     * Returns null when no navigation route is set, which leaves the saved location without
     * progress.
     */
    @Nullable
    private RouteProgress updateNavigationRouteProgress(double longitude, double latitude) {
        if (routeNavigation == null) {
            return null;
        }
        routeNavigation.updateLastLocationOnNavigationRouteIfNecessary(longitude, latitude);
        return routeNavigation.getRouteProgress();
    }

    // endregion private functions

    // region package functions
    public boolean areRequirementsSatisfied() {
        // Needs GPS enabled and fine permission; coarse-only permission fails this check.
        return locationServicesEnabled() && hasPermission();
    }

    public void clearForcePauseTimer() {
        if (forcePauseTimer != null) {
            forcePauseTimer.cancel();
            forcePauseTimer = null;
        }
    }

    /**
     * Delegates to the current state and returns the name afterwards, which changes if the state
     * called setState; setState is also synchronized, and Java monitors are reentrant.
     */
    public synchronized TrackerStateName finish() {
        state.finish();
        return state.getName();
    }

    public TrackedActivity getActivity() {
        // Reads the activity from the database on each call rather than caching it.
        return getDatabase().getActivity(getActivityId());
    }

    public String getActivityId() {
        return this.activityId;
    }

    public long getAutopauseIntervalSeconds() {
        return autopauseIntervalSeconds;
    }

    public DataManager getDatabase() {
        return DataManager.getInstance(service);
    }

    public TrackerStateName getState() {
        return this.state.getName();
    }

    public boolean hasAnyLocationPermission() {
        boolean hasFineLocationPermission = PermissionChecker.checkSelfPermission(this.service, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = PermissionChecker.checkSelfPermission(this.service, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        // Unlike hasPermission, coarse permission alone is enough here.
        return hasFineLocationPermission || hasCoarseLocationPermission;
    }

    public boolean hasPermission() {
        return PermissionChecker.checkSelfPermission(this.service, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    }

    public void loadAutopauseIntervalSeconds() {
        // Reloads the activity so a changed autopause interval in its config takes effect.
        autopauseIntervalSeconds = getActivity().getConfig().getAutoPauseIntervalSeconds();
    }

    public boolean locationServicesEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void logLocationUpdate() {
        // The body runs at most once per 60000 ms, measured from lastLocationLogAt.
        long diff = System.currentTimeMillis() - lastLocationLogAt;
        // 1 minute
        if (diff > 60000) {
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("state", state.getName());
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
            lastLocationLogAt = System.currentTimeMillis();
        }
    }

    /**
     * Timers are cancelled first so no run can change state during teardown. Updates are stopped
     * before the clients are nulled because stopLocationUpdates dereferences them, pending
     * locations are flushed, and the state is left last.
     */
    public synchronized void onDestroy() {
        // stop retry timers
        clearRetryStartLocationUpdates();
        clearForcePauseTimer();

        // stop listening to location updates
        stopLocationUpdates();

        // flush locations if necessary
        getDatabase().flushPendingLocations();

        fusedLocationClient = null;
        locationManager = null;

        state.leave();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        // Only present values are sent: altitude if the fix has one, and accuracy and speed if
        // above 0. A standing fix with speed 0 therefore carries no speed key.
        HashMap<String, Object> locationData = new HashMap<>();
        locationData.put("lat", location.getLatitude());
        locationData.put("lon", location.getLongitude());
        if (location.hasAltitude()) {
            locationData.put("alt", location.getAltitude());
        }
        if (location.getAccuracy() > 0) {
            locationData.put("horizontal_accuracy", location.getAccuracy());
        }
        if (location.getSpeed() > 0) {
            locationData.put("speed", location.getSpeed());
        }
        // The app sees every raw fix; the state then gets the previous saved location and the
        // shared elevation tracker to decide what follows.
        service.sendEventToApp("locationChanged", locationData);

        // notify state
        state.onUpdateLocation(lastLocation, location, totalElevationGain);
    }

    public synchronized void onLocationPermissionChange(boolean hasPermission) {
        // A grant starts updates. A revocation is only forwarded to the state, and updates are not
        // removed here.
        if (hasPermission) {
            startLocationUpdates();
        }
        state.onHasLocationPermissionChanged(hasPermission);
    }

    public synchronized void onLocationServicesEnabledChange(boolean enabled) {
        // Forwards the flag without touching the cached locationServicesEnabled, unlike
        // updateLocationServicesEnabled.
        state.onLocationServicesEnabledChanged(enabled);
    }

    // to support LocationListener interface
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // to support LocationListener interface
    @Override
    public synchronized void onProviderEnabled(@NonNull String provider) {
        // These callbacks come only through the LocationManager registration, so in the fused path
        // the force-pause timer is what notices GPS changes.
        updateLocationServicesEnabled();
    }

    // to support LocationListener interface
    @Override
    public synchronized void onProviderDisabled(@NonNull String provider) {
        updateLocationServicesEnabled();
    }

    public synchronized TrackerStateName pause() {
        // Same pattern as finish: the state acts, and the returned name reflects any transition it
        // made.
        state.pause();
        return state.getName();
    }

    public synchronized TrackerStateName resume() {
        state.resume();
        return state.getName();
    }

    // region scheduling options

    public void scheduleForcePauseTimer() {
        // Replaces any earlier timer so only one force-pause poll runs.
        clearForcePauseTimer();
        TrackerSession session = this;

        forcePauseTimer = new Timer();
        forcePauseTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread every 5 s after a 5 s delay, holding the session as
                // fixes, state changes and destroy do; a force pause always resumes into Started,
                // whatever the state was before.
                synchronized (session) {
                    // A run that waited for onDestroy finds its timer cleared and changes nothing.
                    if (forcePauseTimer == null) {
                        return;
                    }
                    // Both flags are read once, and the two conditions below exclude each other on
                    // isForcePaused, so one run makes at most one transition. For example, Paused
                    // with GPS off stays Paused because it is not tracking.
                    boolean isForcePaused = TrackerSession.this.state.getName() == TrackerStateName.ForcePaused;
                    boolean isRequirementsSatisfied = areRequirementsSatisfied();

                    if (isTracking() && (!isForcePaused) && !isRequirementsSatisfied) {
                        setState(new TrackerStateForcePaused(session));
                    }

                    if (isForcePaused && isRequirementsSatisfied) {
                        setState(new TrackerStateStarted(session));
                    }
                }
            }
        }, 5 * 1000, 5 * 1000);
    }

    public void setRouteProgressAndInsertLocationToDB(TrackedLocation location) {
        // Progress is computed for every saved location, which also advances the navigation
        // algorithm's position, before the row is written.
        RouteProgress routeProgress = updateNavigationRouteProgress(location.getLongitude(), location.getLatitude());
        location.setRouteProgress(routeProgress);

        getDatabase().putLocation(activityId, location);
        // Becomes the previous point for the next fix and for the next state's enter.
        lastLocation = location;

        HashMap<String, Object> locationData = location.serializeToMap();
        service.sendEventToApp("lastSavedLocationUpdate", locationData);
    }

    /**
     * The old state leaves before the new one enters with the last saved location. After that the
     * name is persisted, the notification is refreshed and the app is told.
     */
    public synchronized void setState(TrackerState newState) {
        // Null only on the first call, made from the constructor.
        if (state != null) {
            state.leave();
        }
        newState.enter(lastLocation);
        state = newState;
        getDatabase().setState(activityId, state.getName());

        HashMap<String, Object> stateData = new HashMap<String, Object>();
        // Sent as the enum constant's name, for example "ForcePaused".
        stateData.put("state", state.getName().name());

        // update notification
        service.updateNotification(getActivityId());

        service.sendEventToApp("stateUpdate", stateData);
    }


    public synchronized TrackerStateName start() {
        state.start();
        return state.getName();
    }

    /**
     * A null route id clears navigation. Saved progress is reused only when it belongs to the same
     * route: progress for route A with the activity now on route B builds a fresh algorithm from
     * the polyline.
     */
    public void updateNavigationRoute(TrackedActivity trackedActivity, TrackedLocation trackedLocation) {
        String navigationRouteId = trackedActivity.getNavigationRouteId();
        if (navigationRouteId == null) {
            routeNavigation = null;
            return;
        }

        String polyline = trackedActivity.getNavigationRoutePolyline();
        RouteProgress initialProgress = (trackedLocation != null) ? trackedLocation.getRouteProgress() : null;
        if (initialProgress == null || !navigationRouteId.equals(initialProgress.navigationRouteId)) {
            routeNavigation = new RouteNavigationAlgorithm(navigationRouteId, GeoUtil.convertPolylineToPointArray(polyline));
        } else {
            routeNavigation = new RouteNavigationAlgorithm(navigationRouteId, GeoUtil.convertPolylineToPointArray(polyline), initialProgress);
        }
    }

    /**
     * Reloads both the activity and the last saved location from the database, then rebuilds
     * navigation from them.
     */
    public void updateNavigationRouteFromDatabase() {
        TrackedActivity trackedActivity = getDatabase().getActivity(activityId);
        TrackedLocation trackedLocation = getDatabase().getLastLocation(activityId);
        updateNavigationRoute(trackedActivity, trackedLocation);
    }

    /**
     * Each call persists the new total and pushes it to the app and the notification; the
     * increment is in milliseconds.
     */
    public void updateTrackingDuration(long durationIncrementMs) {
        // The increment is added to the total; for example 60000 plus 1500 gives 61500.
        trackingDuration += durationIncrementMs;
        getDatabase().setDuration(getActivityId(), trackingDuration);

        HashMap<String, Object> stateData = new HashMap<String, Object>();
        stateData.put("tracking_duration", trackingDuration);
        service.sendEventToApp("timeUpdate", stateData);

        // update notification
        service.updateNotification(getActivityId());
    }

    // endregion scheduling options

}
