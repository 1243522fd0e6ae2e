/*
 * Connects a host application to a background tracking service and a local store of tracked
 * activities. Query methods read the store through DataManager and ActivityDataHelpers and turn
 * the results into maps or lists. Session commands (start, pause, resume, finish) go to
 * TrackerServiceConnection and report the state name it returns. Two broadcast receivers
 * registered in the constructor pass session events and GPS provider changes to the EventListener,
 * and the permission and GPS flags are kept as cached fields that are refreshed on provider
 * broadcasts and on host resume. loadTrackerSession reuses or creates the unfinished activity,
 * starts the service and pushes initial events, while resetTrackerSession unbinds and sends null
 * events so the listener clears its state.
 */
package cc.relive.tracker.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.helpers.ActivityDataHelpers;
import cc.relive.tracker.android.helpers.GPXCSVFileBuilder;
import cc.relive.tracker.android.models.TrackedActivity;
import cc.relive.tracker.android.models.TrackedLocation;
import cc.relive.tracker.android.service.TrackerSessionEvent;
import cc.relive.tracker.android.session.TrackerStateName;

import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Implements LifecycleEventListener so the host drives binding through onHostResume, onHostPause
 * and onHostDestroy.
 */
public class Tracker implements LifecycleEventListener {
    /**
     * Used only for the warning logged in onHostResume.
     */
    private static final String LOGTAG = "TelraRelM-java";

    private final Context context;
    private final EventListener eventListener;
    private final TrackerServiceConnection trackerServiceConnection;
    /**
     * Used here only to query the GPS provider.
     */
    private final LocationManager locationManager;

    /**
     * The receiver fields are created by their initializers before this body runs, so they are
     * already non-null when they are registered below.
     */
    public Tracker(final Context context, final EventListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // These first values are the baseline that the checkAndUpdate methods compare against, so
        // a change that happens before construction never produces an event.
        hasLocationPermission = checkHasLocationPermission();
        locationServicesEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        trackerServiceConnection = new TrackerServiceConnection(context);
        // The flagged registration is used only when both the device and the app's target are at
        // level 34 or higher; a device at 34 running an app that targets lower falls through to
        // the next branch.
        boolean isTargetSdk34 = context.getApplicationInfo().targetSdkVersion >= 34;
        if (Build.VERSION.SDK_INT >= 34 && isTargetSdk34) {
            // an explicit export flag is required when targeting SDK 34
            context.registerReceiver(eventBroadcastReceiver, new IntentFilter(TrackerSessionEvent.INTENT_IDENTIFIER), Context.RECEIVER_NOT_EXPORTED);
            // The providers-changed broadcast comes from the system, so this receiver is
            // registered as exported, while the app's own session events stay not exported.
            context.registerReceiver(providerStatusBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), Context.RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= 33) {
            // On level 33 only the session event receiver passes an export flag.
            context.registerReceiver(eventBroadcastReceiver, new IntentFilter(TrackerSessionEvent.INTENT_IDENTIFIER), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(providerStatusBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } else {
            // Below level 33 the registerReceiver overload without flags is used.
            context.registerReceiver(eventBroadcastReceiver, new IntentFilter(TrackerSessionEvent.INTENT_IDENTIFIER));
            context.registerReceiver(providerStatusBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }

        // result unused; the query is run only for its side effects
        DataManager.getInstance(context).getAllActivities();
    }

    // region status and permissions state

    private boolean hasLocationPermission;
    /**
     * These cached flags are written only in the constructor and in the synchronized
     * checkAndUpdate methods, and are read without rechecking by getLocationAuthorization and
     * sendLocationAuthorizationChangeEvent.
     */
    private boolean locationServicesEnabled;

    /**
     * Check and updated in memory cache that we have permission
     * @return {bool} if a change was detected
     */
    private synchronized boolean checkAndUpdateHasLocationPermission() {
        // Example: if the cached value is false and the permission has since been granted, the
        // cache becomes true, a running service is told, and the method returns true. An immediate
        // second call finds no difference and returns false.
        final boolean nextHasLocationPermission = checkHasLocationPermission();
        if (hasLocationPermission != nextHasLocationPermission) {
            hasLocationPermission = nextHasLocationPermission;
            // The service is told only when it is running; otherwise only the cache changes.
            if (trackerServiceConnection.trackerServiceRunning()) {
                trackerServiceConnection.onLocationPermissionChange(hasLocationPermission);
            }
            return true;
        }
        return false;
    }

    /**
     * Check and update in memory cache for if location services is enabled
     * @return {bool} if a change was made
     */
    private synchronized boolean checkAndUpdateLocationServicesEnabled() {
        // Same compare-and-swap pattern as the permission check, applied to the GPS provider
        // state.
        final boolean nextLocationServicesEnabled = checkLocationServicesEnabled();
        if (locationServicesEnabled != nextLocationServicesEnabled) {
            locationServicesEnabled = nextLocationServicesEnabled;
            if (trackerServiceConnection.trackerServiceRunning()) {
                trackerServiceConnection.onLocationServicesEnabledChange(locationServicesEnabled);
            }
            return true;
        }
        return false;
    }

    /**
     * Only fine location counts, so an app holding only coarse location reads as having no
     * permission.
     */
    private boolean checkHasLocationPermission() {
        return (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkLocationServicesEnabled() {
        // Only the GPS provider is checked, so a device with network location on but GPS off reads
        // as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // endregion

    // region native event receiver

    private final BroadcastReceiver eventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a Serializable TrackerSessionEvent under INTENT_MAP_KEY and passes its type
            // and data to the listener unchanged.
            final TrackerSessionEvent event = (TrackerSessionEvent) intent.getExtras().getSerializable(TrackerSessionEvent.INTENT_MAP_KEY);
            eventListener.onEvent(event.getType(), event.getData());
        }
    };

    private final BroadcastReceiver providerStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check off the main thread
            new Thread() {
                @Override
                public void run() {
                    // An event is sent only when the GPS state actually flipped, so a broadcast
                    // caused by a change to some other provider sends nothing.
                    if(checkAndUpdateLocationServicesEnabled()) {
                        sendLocationAuthorizationChangeEvent();
                    }
                }
            }.start();
        }
    };

    /**
     * A null type still sends the event, with a null payload; resetTrackerSession relies on this
     * to clear the listener's value.
     */
    private void sendActivityTypeChangeEvent(@Nullable final String activityType) {
        if (activityType == null) {
            eventListener.onEvent("activityTypeChange", null);
            return;
        }
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("activityType", activityType);
        eventListener.onEvent("activityTypeChange", map);
    }

    /**
     * A null location sends a null payload. Otherwise the payload is the full serializeToMap form,
     * not the reduced serializeLocationToMap form.
     */
    private void sendLastSavedLocationUpdateEvent(@Nullable final TrackedLocation location) {
        if (location == null) {
            eventListener.onEvent("lastSavedLocationUpdate", null);
            return;
        }
        eventListener.onEvent("lastSavedLocationUpdate", location.serializeToMap());
    }

    /**
     * Reports the cached flags, so the event reflects the last check rather than a fresh query.
     */
    private void sendLocationAuthorizationChangeEvent() {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("locationServicesEnabled", locationServicesEnabled);
        map.put("hasPermission", hasLocationPermission);
        eventListener.onEvent("locationAuthorizationChange", map);
    }

    /**
     * The payload carries the enum constant's name, the same form that getTrackerSession returns
     * under "state".
     */
    private void sendStateUpdateChangeEvent(@Nullable final TrackerStateName state) {
        if (state == null) {
            eventListener.onEvent("stateUpdate", null);
            return;
        }
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("state", state.name());
        eventListener.onEvent("stateUpdate", map);
    }

    /**
     * Uses the same "tracking_duration" key as getTrackerSessionDuration, so listeners and polling
     * callers read one shape.
     */
    private void sendTimeUpdateEvent(@Nullable final Long trackingDuration) {
        if (trackingDuration == null) {
            eventListener.onEvent("timeUpdate", null);
            return;
        }
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("tracking_duration", trackingDuration);
        eventListener.onEvent("timeUpdate", map);
    }

    /**
     * Fired after an activity is finished or deleted, with the list of finished activities
     */
    private void sendUnsyncedActivitiesChangeEvent() {
        // The payload is the map from getFinishedActivities, with the list under
        // "unsyncedActivities", rebuilt from the store on every call.
        eventListener.onEvent("unsyncedActivitiesChange", getFinishedActivities());
    }

    // endregion

    // region native interface calls

    public boolean serviceBound() {
        // Being bound is tracked separately from trackerServiceRunning; the service can be running
        // while unbound, for example after onHostPause.
        return trackerServiceConnection.isBound();
    }

    public boolean locationServicesEnabled() {
        // Unlike getLocationAuthorization, this queries the provider live and does not update the
        // cache.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the cached flags, which may lag behind the device until the next provider broadcast
     * or host resume.
     */
    public HashMap<String, Object> getLocationAuthorization() {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("locationServicesEnabled", locationServicesEnabled);
        map.put("hasPermission", hasLocationPermission);
        return map;
    }

    /**
     * Builds the raw GPX/CSV file for the activity. With compress, it gzips the file into the app
     * files directory, deletes the raw file and reports the .gz path and size; otherwise it
     * reports the raw file. A null compress unboxes when tested.
     */
    public HashMap<String, Object> createGPXCSVFile(final String activityId, final Boolean compress) {
        try {
            final File rawFile = GPXCSVFileBuilder.createGPXCSVFile(activityId, DataManager.getInstance(context), context);

            final String filePath;
            final long fileSizeBytes;
            if(compress) {
                // The compressed copy always goes in getFilesDir under the raw name plus ".gz",
                // wherever the raw file was written.
                final File compressedFile = new File(context.getFilesDir(), rawFile.getName() + ".gz");
                // The streams are closed whether or not the copy fails.
                try (FileInputStream in = new FileInputStream(rawFile);
                     FileOutputStream fileOut = new FileOutputStream(compressedFile);
                     GZIPOutputStream out = new GZIPOutputStream(fileOut)) {
                    // Copies in 1 KiB chunks; a 2500-byte file is read as 1024, 1024 and 452
                    // bytes, then read returns -1 and the loop ends.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                // This runs after the try-with-resources has closed the gzip stream, which writes
                // its trailer, so the length read two lines below covers the complete compressed
                // file.
                rawFile.delete();
                filePath = compressedFile.getAbsolutePath();
                fileSizeBytes = compressedFile.length();
            } else {
                filePath = rawFile.getAbsolutePath();
                fileSizeBytes = rawFile.length();
            }
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("path", filePath);
            map.put("fileSize", fileSizeBytes);
            return map;
        } catch (Throwable err) {
            // sneakyThrow lets checked exceptions such as IOException leave the method without a
            // throws clause, and writing it as a throw satisfies the compiler's need for a return
            // on this path.
            throw sneakyThrow(err);
        }
    }

    public void deleteActivity(final String activityId) {
        // The guard applies only while bound; when the service is unbound the ids are not
        // compared.
        if(trackerServiceConnection.isBound() && activityId.equals(trackerServiceConnection.getActivityId())) {
            // react-native should not do this
            throw new RuntimeException("deleteActivity called for same activity that has active service");
        }
        DataManager.getInstance(context).deleteActivity(activityId);
        // Listeners receive the refreshed list of finished activities after the store row is gone.
        sendUnsyncedActivitiesChangeEvent();
    }

    public HashMap<String, Object> finish() {
        // The service connection performs the finish and returns the resulting state name; the
        // finished-activities event follows so listeners see the newly finished activity.
        final String state = trackerServiceConnection.finish();
        sendUnsyncedActivitiesChangeEvent();
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("status", "ok");
        map.put("state", state);
        return map;
    }

    public ArrayList<HashMap<String, Object>> getActivities() {
        final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        // Every stored activity is included, finished or not, each in its serializeToMap form.
        final ArrayList<TrackedActivity> activities = DataManager.getInstance(context).getAllActivities();
        for(TrackedActivity a: activities) {
            list.add(a.serializeToMap());
        }
        return list;
    }

    public HashMap<String, Object> getActivity(final String activityId) {
        return DataManager.getInstance(context).getActivity(activityId).serializeToMap();
    }

    public HashMap<String, Object> getCurrentTrackingActivity() {
        // Reads the store only, so a result can come back even when no service is running.
        final TrackedActivity currentActivity = ActivityDataHelpers.getUnfinishedActivity(DataManager.getInstance(context));
        if(currentActivity == null) {
            return null;
        }
        return currentActivity.serializeToMap();
    }

    public double getDistance(final String activityId) {
        return ActivityDataHelpers.getDistance(DataManager.getInstance(context), activityId);
    }

    public int getElapsedTime(final String activityId) {
        return ActivityDataHelpers.getElapsedTime(DataManager.getInstance(context), activityId);
    }

    /**
     * With no end location this returns an empty map, whereas getStartLocation returns null in the
     * same case.
     */
    public HashMap<String, Object> getEndLocation(final String activityId) {
        final TrackedLocation loc = ActivityDataHelpers.getEndLocation(DataManager.getInstance(context), activityId);
        if(loc != null) {
            return loc.serializeLocationToMap();
        }
        return new HashMap<String, Object>();
    }

    public HashMap<String, Object> getFinishedActivities() {
        final ArrayList<HashMap<String, Object>> activityMaps = new ArrayList<HashMap<String, Object>>();
        // Wrapped under "unsyncedActivities", the same payload that
        // sendUnsyncedActivitiesChangeEvent emits.
        final ArrayList<TrackedActivity> activities = ActivityDataHelpers.getFinishedActivities(DataManager.getInstance(context));
        for(TrackedActivity activity: activities) {
            activityMaps.add(activity.serializeToMap());
        }
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("unsyncedActivities", activityMaps);
        return map;
    }

    public HashMap<String, Object> getFirstNavigationLocation(final String activityId) {
        // Returns null when the helper finds no navigation location for the activity.
        final TrackedLocation location = ActivityDataHelpers.getFirstNavigationLocation(DataManager.getInstance(context), activityId);
        if(location != null) {
            return location.serializeToMap();
        }
        return null;
    }

    public HashMap<String, Object> getLastLocation(final String activityId) {
        final TrackedLocation location = DataManager.getInstance(context).getLastLocation(activityId);
        if(location == null) return null;
        return location.serializeToMap();
    }

    /**
     * Returns the activity's track as a list of lat/lon points, simplified when it has more than two points
     */
    public ArrayList<Object> getMapPolyline(final String activityId) {
        final ArrayList<TrackedLocation> locations = DataManager.getInstance(context).getLocations(activityId);

        final TrackedLocation[] locationsArray;
        // With two or fewer points the list is returned unchanged.
        if(locations.size() <= 2) {
            locationsArray = locations.toArray(new TrackedLocation[locations.size()]);
        } else {
            // The empty array gives the simplifier the element type for its result array. The
            // extractor scales degrees by a million, so the tolerance of 100.0 is 100
            // micro-degrees, or 0.0001 degrees. Passing false selects the faster,
            // non-highest-quality mode.
            final Simplify<TrackedLocation> simplify = new Simplify<>(new TrackedLocation[0], latLngPointExtractor);
            locationsArray = simplify.simplify(locations.toArray(new TrackedLocation[locations.size()]), 100.0, false);
        }

        final ArrayList<Object> points = new ArrayList<>();
        // The loop variable is typed as Location, so only latitude and longitude are kept; every
        // other TrackedLocation field is dropped from the polyline.
        for(final Location loc: locationsArray) {
            final HashMap<String, Double> map = new HashMap<>();
            map.put("lat", loc.getLatitude());
            map.put("lon", loc.getLongitude());
            points.add(map);
        }
        return points;
    }

    public double getMovingDistance(final String activityId) {
        return ActivityDataHelpers.getMovingDistance(DataManager.getInstance(context), activityId);
    }

    public double getMovingTime(final String activityId) {
        return ActivityDataHelpers.getMovingTime(DataManager.getInstance(context), activityId);
    }

    public String getNavigationRouteId(final String activityId) {
        // Reads the route id stored with the activity and does not consult the service.
        return DataManager.getInstance(context).getNavigationRouteFromActivityId(activityId);
    }

    public HashMap<String, Object> getStartLocation(final String activityId) {
        // Uses the reduced serializeLocationToMap form and returns null when there is no start
        // location.
        final TrackedLocation loc = ActivityDataHelpers.getStartLocation(DataManager.getInstance(context), activityId);
        if(loc != null) {
            return loc.serializeLocationToMap();
        }
        return null;
    }

    public double getTotalElevationGain(final String activityId) {
        return ActivityDataHelpers.getTotalElevationGain(DataManager.getInstance(context), activityId);
    }

    /**
     * - returns a "no-session" status when the service isn't running or there is no unfinished activity
     */
    public HashMap<String, Object> getTrackerSession() {
        // Both conditions must hold for an "ok" result: the service is running and the store has
        // an unfinished activity.
        if(!trackerServiceConnection.trackerServiceRunning()) {
            final HashMap<String, Object> map = new HashMap<>();
            map.put("status", "no-session");
            return map;
        }
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            final HashMap<String, Object> map = new HashMap<>();
            map.put("status", "no-session");
            return map;
        }
        final HashMap<String, Object> map = new HashMap<>();
        map.put("status", "ok");
        map.put("activityType", unfinishedActivity.getActivityType());
        map.put("sessionActivityID", unfinishedActivity.getActivityID());
        // The state is reported as the enum constant's name.
        map.put("state", unfinishedActivity.getState().name());
        return map;
    }

    /** - version of getTrackerSession with smaller payload */
    public HashMap<String, Object> getTrackerSessionActivityType() {
        // The reduced session getters return null, rather than a "no-session" map, when either
        // condition fails.
        if(!trackerServiceConnection.trackerServiceRunning()) {
            return null;
        }
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            return null;
        }
        final HashMap<String, Object> map = new HashMap<>();
        map.put("activityType", unfinishedActivity.getActivityType());
        return map;
    }

    /** - version of getTrackerSession with smaller payload */
    public HashMap<String, Object> getTrackerSessionDuration() {
        if(!trackerServiceConnection.trackerServiceRunning()) {
            return null;
        }
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            return null;
        }
        final HashMap<String, Object> map = new HashMap<>();
        map.put("tracking_duration", unfinishedActivity.getTrackingDuration());
        return map;
    }

    /**
     * Comes from the store alone and does not check whether the service is running.
     */
    private TrackedActivity getCurrentUnfinishedActivity() {
        return ActivityDataHelpers.getUnfinishedActivity(DataManager.getInstance(context));
    }

    /**
     * - last saved location of the current session only, smaller than fetching the full session
     */
    public HashMap<String, Object> getTrackerSessionLastSavedLocation() {
        if(!trackerServiceConnection.trackerServiceRunning()) {
            return null;
        }
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            return null;
        }
        // The activity's end location serves as its last saved location.
        final TrackedLocation location = ActivityDataHelpers.getEndLocation(DataManager.getInstance(context), unfinishedActivity.getActivityID());
        if(location == null) {
            return null;
        }
        return location.serializeToMap();
    }

    /** - simplified polyline of the current session instead of the full locations collection */
    public ArrayList<Object> getTrackerSessionSimplifiedSavedLocations() {
        if(!trackerServiceConnection.trackerServiceRunning()) {
            return null;
        }
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            return null;
        }
        // Reuses getMapPolyline, so the same two-point rule and tolerance apply.
        return getMapPolyline(unfinishedActivity.getActivityID());
    }

    /** - version of getTrackerSession with smaller payload */
    public HashMap<String, Object> getTrackerSessionState() {
        if(!trackerServiceConnection.trackerServiceRunning()) {
            return null;
        }
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            return null;
        }
        final HashMap<String, Object> map = new HashMap<>();
        map.put("status", "ok");
        map.put("state", unfinishedActivity.getState().name());
        return map;
    }

    /**
     * Unlike the session getters, this does not require a running service.
     */
    public HashMap<String, Object> getUnfinishedActivity() {
        final TrackedActivity activity = getCurrentUnfinishedActivity();
        if(activity == null) {
            return null;
        }
        return activity.serializeToMap();
    }

    /**
     * The route id and polyline must both be set or both be null; a mismatch throws an Error, not
     * an exception, before anything else is done.
     */
    public HashMap<String, Object> loadTrackerSession(@Nullable final String activityType, @Nullable final HashMap<String, Object> config, @Nullable final String navigationRouteId, @Nullable final String navigationRoutePolyline) {
        if(navigationRouteId == null && navigationRoutePolyline != null) {
            throw new Error("loadTrackerSession navigationRouteId is null while navigationRoutePolyline is not");
        }
        if(navigationRouteId != null && navigationRoutePolyline == null) {
            throw new Error("loadTrackerSession navigationRoutePolyline is null while navigationRouteId is not");
        }
        // Refuses to load while the connection is bound or the service is running, so the session
        // cannot be loaded twice.
        if(trackerServiceConnection.isBound() || trackerServiceConnection.trackerServiceRunning()) {
            throw new RuntimeException("Service is already running and bound is " + trackerServiceConnection.isBound());
        }
        // An existing unfinished activity is reused as stored, and in that case the activityType,
        // config and route arguments are ignored.
        TrackedActivity currentActivity = getCurrentUnfinishedActivity();
        if(currentActivity == null) {
            currentActivity = DataManager.getInstance(context).createActivity(activityType, config, navigationRouteId, navigationRoutePolyline);
        }
        trackerServiceConnection.startService();
        // This check runs after the service has started, so a mismatch throws with the service
        // already started.
        if(!trackerServiceConnection.getActivityId().equals(currentActivity.getActivityID())) {
            throw new RuntimeException("loadTrackerSession activityId doesn't match SC id");
        }
        // The four events push the loaded activity's type, state, duration and last location, so
        // the listener matches the session without polling.
        sendActivityTypeChangeEvent(currentActivity.getActivityType());
        sendStateUpdateChangeEvent(currentActivity.getState());
        sendTimeUpdateEvent(currentActivity.getTrackingDuration());
        sendLastSavedLocationUpdateEvent(ActivityDataHelpers.getEndLocation(DataManager.getInstance(context), currentActivity.getActivityID()));
        final HashMap<String, Object> map = new HashMap<>();
        map.put("status", "ok");
        map.put("activityType", currentActivity.getActivityType());
        map.put("sessionActivityID", currentActivity.getActivityID());
        map.put("state", currentActivity.getState().name());
        map.put("navigationRouteId", currentActivity.getNavigationRouteId());
        return map;
    }

    public void openGPSSettings() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public HashMap<String, Object> pause() {
        // The connection performs the pause and returns the resulting state name.
        final String state = trackerServiceConnection.pause();
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("status", "ok");
        map.put("state", state);
        return map;
    }

    public HashMap<String, Object> resetTrackerSession() {
        // Only the binding is dropped; the stored activity is left as it is. The null events tell
        // the listener to clear its session values.
        trackerServiceConnection.unbindService();
        sendActivityTypeChangeEvent(null);
        sendStateUpdateChangeEvent(null);
        sendTimeUpdateEvent(null);
        sendLastSavedLocationUpdateEvent(null);
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("status", "ok");
        return map;
    }

    public HashMap<String, Object> resume() {
        final String state = trackerServiceConnection.resume();
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("status", "ok");
        map.put("state", state);
        return map;
    }

    public void setActivityType(final String activityType) {
        // Requires an unfinished activity; the type is saved to the store before the change event
        // is sent.
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            throw new RuntimeException("No activity to set type on");
        }
        DataManager.getInstance(context).setActivityType(unfinishedActivity.getActivityID(), activityType);
        sendActivityTypeChangeEvent(activityType);
    }

    public void setConfig(final HashMap<String, Object> config) {
        // Throws when there is no unfinished activity to configure.
        final TrackedActivity unfinishedActivity = getCurrentUnfinishedActivity();
        if(unfinishedActivity == null) {
            throw new RuntimeException("No activity to set type on");
        }
        // notify the running service only if the config actually changed
        if(unfinishedActivity.setConfig(DataManager.getInstance(context), config) && trackerServiceConnection.trackerServiceRunning()) {
            trackerServiceConnection.configUpdated();
        }
    }

    /**
     * Does nothing when there is no unfinished activity. Null id and polyline are passed to the
     * store as they are, without the pairing check used by loadTrackerSession.
     */
    public void setNavigationRoute(@Nullable final String navigationRouteId, @Nullable final String navigationRoutePolyline) {
        final DataManager dataManager = DataManager.getInstance(context);
        final TrackedActivity unfinishedActivity = ActivityDataHelpers.getUnfinishedActivity(dataManager);
        if(unfinishedActivity != null) {
            dataManager.updateNavigationRoute(unfinishedActivity.getActivityID(), navigationRouteId, navigationRoutePolyline);
            // let the running service pick up the new route
            if(trackerServiceConnection.trackerServiceRunning()) {
                trackerServiceConnection.navigationRouteUpdated();
            }
        }
    }

    public HashMap<String, Object> start() {
        // The connection starts tracking and returns the resulting state name.
        final String state = trackerServiceConnection.start();
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("status", "ok");
        map.put("state", state);
        return map;
    }

    // endregion

    // region third party

    private static final PointExtractor<TrackedLocation> latLngPointExtractor = new PointExtractor<TrackedLocation>() {

        // Latitude maps to X and longitude to Y, and the simplifier treats them as plane
        // coordinates, so one degree of longitude counts the same as one degree of latitude.
        @Override
        public double getX(TrackedLocation point) {
            // scaled to micro-degrees
            return point.getLatitude() * 1000000.0;
        }

        @Override
        public double getY(TrackedLocation point) {
            // scaled to micro-degrees
            return point.getLongitude() * 1000000.0;
        }

    };

    // endregion

    // region Lifecycle Events

    @Override
    public void onHostResume() {
        // This work runs on a new thread. It rebinds a running service first, then refreshes both
        // cached flags and sends a single authorization event even when both flags changed.
        new Thread() {
            @Override
            public void run() {

                if(trackerServiceConnection.trackerServiceRunning()) {
                    // The string passed here labels the caller for the connection.
                    trackerServiceConnection.ensureBoundConnection("onHostResume");
                }

                final boolean permissionChange = checkAndUpdateHasLocationPermission();
                final boolean locationServicesEnabledChange = checkAndUpdateLocationServicesEnabled();
                if(locationServicesEnabledChange) {
                    Log.w(LOGTAG, "locationServicesEnabled changed onHostResume, this is unexpected, because we'd expect to receive an Intent about this and handle it from providerStatusBroadcastReceiver");
                }
                if(permissionChange || locationServicesEnabledChange) {
                    sendLocationAuthorizationChangeEvent();
                }
            }
        }.start();
    }

    @Override
    public void onHostPause() {
        // Unbinding when the host pauses leaves trackerServiceRunning unaffected here, and
        // onHostResume rebinds when the service is still running.
        if(!trackerServiceConnection.isBound()) {
            return;
        }
        trackerServiceConnection.unbindService();
    }

    @Override
    public void onHostDestroy() {
        // The receivers registered in the constructor go with the host, so a Tracker made for a new
        // host is the only one to get the events.
        context.unregisterReceiver(eventBroadcastReceiver);
        // Each receiver was registered once in the constructor, so each is unregistered once here.
        context.unregisterReceiver(providerStatusBroadcastReceiver);
    }

    // endregion

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the compiler lets any Throwable through. The
        // RuntimeException return type exists only so callers can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
