/*
 * Bridges a React Native app to a background location-tracking service and to the stored
 * activities and locations behind it. The constructor reads GPS and permission status and
 * registers two receivers. One receiver forwards tracker session events to JavaScript. The other
 * rechecks the GPS provider and reports changes. Host resume rebinds a running service and
 * rechecks status; host pause unbinds it. Session commands go through the service connection, and
 * data queries go through the DataManager singleton and ActivityDataHelpers, each resolving its
 * promise with bridge maps or arrays.
 */
package com.telrarel;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telrarel.database.ActivityNotFoundException;
import com.telrarel.database.DataManager;
import com.telrarel.helpers.ActivityDataHelpers;
import com.telrarel.helpers.GPXCSVFileBuilder;
import com.telrarel.models.TrackedActivity;
import com.telrarel.models.TrackedLocation;
import com.telrarel.service.TrackerSessionEvent;
import com.telrarel.session.TrackerStateName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings("unused")
public class TelraRelModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private final static String LOGTAG = "TelraRelM-java";
  /**
   * Fetched once in the constructor and used for each GPS provider check.
   */
  private final LocationManager locationManager;
  private ReactApplicationContext context;

  /**
   * Cached status, compared against fresh checks so that only a change triggers a JavaScript event
   * or a service notification; written from background threads.
   */
  private boolean hasLocationPermission;
  private boolean locationServicesEnabled;

  /**
   * Every session command and every bind or unbind in this module goes through this connection.
   */
  private TrackerServiceConnection trackerServiceConnection;

  // Simplify PointExtractor for TrackedLocation, scaling lat/lon to micro-degrees
  private static PointExtractor<TrackedLocation> latLngPointExtractor = new PointExtractor<TrackedLocation>() {

    @Override
    public double getX(TrackedLocation point) {
      // Scales degrees to micro-degrees so the simplify tolerance is in those units, e.g. latitude
      // 52.5 gives 52,500,000.
      return point.getLatitude() * 1E6;
    }

    @Override
    public double getY(TrackedLocation point) {
      return point.getLongitude() * 1E6;
    }
  };

  /**
   * Reads the TrackerSessionEvent serialized in the intent extras and re-emits it with its type as
   * the event name and its map as the payload.
   */
  private BroadcastReceiver eventBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      TrackerSessionEvent ev = (TrackerSessionEvent) intent.getExtras().getSerializable(TrackerSessionEvent.INTENT_MAP_KEY);
      sendEventToJavascript(ev.getType(), ev.getWritableMap());
    }
  };

  private BroadcastReceiver providerStatusBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The status check runs on a new thread, and JavaScript hears about it only when the cached
      // GPS status actually flipped.
      new Thread() {
        public void run() {
          boolean locationStatusChanged = checkAndUpdateLocationServicesEnabled();
          if(locationStatusChanged) {
            sendLocationAuthorizationChangeToJavascript();
          }
        }
      }.start();
    }
  };

  /**
   * Order matters here: context must be set before checkHasLocationPermission uses it, and
   * locationManager before checkLocationServicesEnabled.
   */
  public TelraRelModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    context.addLifecycleEventListener(this);

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    hasLocationPermission = checkHasLocationPermission();
    locationServicesEnabled = checkLocationServicesEnabled();

    trackerServiceConnection = new TrackerServiceConnection(context);

    // The session-event receiver is not exported, so only broadcasts from inside the app reach it;
    // the provider receiver takes the system broadcast on location provider changes.
    ContextCompat.registerReceiver(context, eventBroadcastReceiver, new IntentFilter(TrackerSessionEvent.INTENT_IDENTIFIER), ContextCompat.RECEIVER_NOT_EXPORTED);
    context.registerReceiver(providerStatusBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    // Sets the crash-report user from the first stored activity's config, so reports carry it
    // before any session is loaded.
    ArrayList<TrackedActivity> activities = DataManager.getInstance(context).getAllActivities();
    if(activities.size() > 0) {
      String user_id = activities.get(0).getConfig().getUserID();
      FirebaseCrashlytics.getInstance().setUserId(user_id);
    }

  }
  /**
   * Returns true only when the fresh GPS status differs from the cache, e.g. cached true and
   * provider now off: the cache becomes false, a running service is told false, and true is
   * returned.
   */
  private boolean checkAndUpdateLocationServicesEnabled() {
    boolean checkResult = checkLocationServicesEnabled();
    if (locationServicesEnabled != checkResult) {
      locationServicesEnabled = checkResult;

      if (trackerServiceConnection.trackerServiceRunning()) {
        trackerServiceConnection.onLocationServicesEnabledChange(locationServicesEnabled);
      }
      return true;
    }
    return false;
  }

  /**
   * Same change-detection pattern as the GPS check, applied to the fine-location permission.
   */
  private boolean checkAndUpdateHasLocationPermission() {
    boolean checkResult = checkHasLocationPermission();
    if (hasLocationPermission != checkResult) {

      hasLocationPermission = checkResult;
      if (trackerServiceConnection.trackerServiceRunning()) {
        trackerServiceConnection.onLocationPermissionChange(hasLocationPermission);
      }
      return true;
    }
    return false;
  }

  private boolean checkLocationServicesEnabled() {
    // Only the GPS provider counts, so a device with network location alone reads as disabled.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  private boolean checkHasLocationPermission() {
    // Only fine location counts; coarse permission alone gives false.
    return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
  }

  /**
   * Sends the cached values, so callers update the cache before calling this.
   */
  private void sendLocationAuthorizationChangeToJavascript() {
    WritableMap map = Arguments.createMap();
    map.putBoolean("locationServicesEnabled", locationServicesEnabled);
    map.putBoolean("hasPermission", hasLocationPermission);

    sendEventToJavascript("locationAuthorizationChange", map);
  }

  public boolean serviceBound() {
    return trackerServiceConnection.isBound();
  }

  @Override
  public String getName() {
    return "TelraRel";
  }

  @Override
  public void onHostResume() {
    new Thread() {
      public void run() {
        if(trackerServiceConnection.trackerServiceRunning()) {
          trackerServiceConnection.ensureBoundConnection("onHostResume");
        }
        boolean hasLocationPermissionChanged = checkAndUpdateHasLocationPermission();
        boolean locationServicesEnabledChanged = checkAndUpdateLocationServicesEnabled();
        if(locationServicesEnabledChanged) {
          // Logged because provider changes are expected to arrive through
          // providerStatusBroadcastReceiver first, which would leave nothing changed here.
          Log.w(LOGTAG, "locationServicesEnabled changed onHostResume, this is unexpected, because we'd expect to receive an Intent about this and handle it from providerStatusBroadcastReceiver");
        }

        // One event covers both changes, carrying both current values.
        if(hasLocationPermissionChanged || locationServicesEnabledChanged) {
          sendLocationAuthorizationChangeToJavascript();
        }
      }
    }.start();
  }

  @Override
  public void onHostPause() {
    // Skips the unbind when nothing is bound.
    if(!trackerServiceConnection.isBound()) { return; }
    trackerServiceConnection.unbindService();
  }

  @Override
  public void onHostDestroy() {

  }

  @Override
  public void invalidate() {
    // The receivers registered in the constructor go with the module, so a module made for a new
    // React context is the only one to get the events.
    context.unregisterReceiver(eventBroadcastReceiver);
    context.unregisterReceiver(providerStatusBroadcastReceiver);
    // Receivers are unregistered before the base invalidate.
    super.invalidate();
  }

  @ReactMethod
  public void getTrackerSession(Promise promise) {
    // With no running service, the result is "no-session" and storage is not read.
    if (!trackerServiceConnection.trackerServiceRunning()) {
      WritableMap map = Arguments.createMap();
      map.putString("status", "no-session");
      promise.resolve(map);
      return;
    }

    // The session is read from the unfinished activity in storage, not from the service itself.
    TrackedActivity activity = getCurrentTrackingActivity();

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("activityType", activity.getActivityType());
    map.putString("sessionActivityID", activity.getActivityID());
    map.putString("state", activity.getState().name());

    promise.resolve(map);
  }

  @ReactMethod
  public void loadTrackerSession(String activityType, ReadableMap config, String navigationRouteId, String navigationRoutePolyline, Promise promise) {
    // Route id and polyline must be both null or both set; a mismatch throws an Error rather than
    // rejecting the promise.
    if(navigationRouteId == null && navigationRoutePolyline != null) {
      throw new Error("loadTrackerSession navigationRouteId is null while navigationRoutePolyline is not");
    }

    if(navigationRouteId != null && navigationRoutePolyline == null) {
      throw new Error("loadTrackerSession navigationRoutePolyline is null while navigationRouteId is not");
    }

    if(config.hasKey("user_id")) {
      FirebaseCrashlytics.getInstance().setUserId(config.getString("user_id"));
    }

    // Refuses to load while the connection is bound or the service is running, so loading happens
    // before the service starts.
    if(trackerServiceConnection.isBound() || trackerServiceConnection.trackerServiceRunning()) {
      throw new RuntimeException("Service is already running and bound is "+trackerServiceConnection.isBound());
    }

    // Reuses the unfinished activity if there is one, otherwise creates a new one. On reuse, the
    // route is replaced only when a different non-null id is given; a null id keeps the stored
    // route.
    TrackedActivity activity = getCurrentTrackingActivity();
    if (activity == null) {
      activity = DataManager.getInstance(context).createActivity(activityType, config, navigationRouteId, navigationRoutePolyline);
    } else {
      if(navigationRouteId != null && !navigationRouteId.equals(activity.getNavigationRouteId())) {
        activity.setNavigationRoute(DataManager.getInstance(context), navigationRouteId, navigationRoutePolyline);
      }
    }

    // Config and type are applied on both paths, so a reused activity takes the latest values
    // passed in.
    activity.setConfig(DataManager.getInstance(context), config);

    DataManager.getInstance(context).setActivityType(activity.getActivityID(), activityType);

    try {
      // False unless the key is present and set to true.
      boolean useStartForegroundService = config.hasKey("useStartForegroundService") && config.getBoolean("useStartForegroundService");
      trackerServiceConnection.startService(useStartForegroundService);
    }catch (Exception e) {
      throw e;
    }

    // After start, the connection must report the same activity id that was just loaded.
    if(!trackerServiceConnection.getActivityId().equals(activity.getActivityID())) {
      throw new RuntimeException("loadTrackerSession activityId doesn't match SC id");
    }

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("activityType", activity.getActivityType());
    map.putString("sessionActivityID", activity.getActivityID());
    map.putString("state", activity.getState().name());
    // A missing route id is sent as an explicit null so the key is always present.
    if (activity.getNavigationRouteId() == null) {
      map.putNull("navigationRouteId");
    } else {
      map.putString("navigationRouteId", activity.getNavigationRouteId());
    }

    promise.resolve(map);
  }

  @ReactMethod
  public void resetTrackerSession(Promise promise) {

    // Only unbinds the connection, and resolves "ok" either way.
    trackerServiceConnection.unbindService();

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    promise.resolve(map);
  }

  @ReactMethod
  public void getTrackerSessionState(Promise promise) {
    TrackedActivity event = getCurrentTrackingActivity();
    // Reports Finished when no unfinished activity exists.
    TrackerStateName state = TrackerStateName.Finished;
    if(event != null) {
      state = event.getState();
    }

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("state", state.name());
    promise.resolve(map);
  }

  @ReactMethod
  public void start(Promise promise) {
    // The returned state string comes straight from the service connection; the same holds for
    // pause, resume and finish.
    String newState = trackerServiceConnection.start();

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("state", newState);
    promise.resolve(map);
  }

  @ReactMethod
  public void pause(Promise promise) {
    String newState = trackerServiceConnection.pause();

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("state", newState);
    promise.resolve(map);
  }

  @ReactMethod
  public void resume(Promise promise) {
    String newState = trackerServiceConnection.resume();

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("state", newState);
    promise.resolve(map);
  }

  @ReactMethod
  public void finish(Promise promise) {
    String newState = trackerServiceConnection.finish();

    WritableMap map = Arguments.createMap();
    map.putString("status", "ok");
    map.putString("state", newState);
    promise.resolve(map);
  }


  @ReactMethod
  public void openGPSSettings(Promise promise) {
    Activity currentActivity = getCurrentActivity();
    // Opens the system location settings screen and resolves at once, without waiting for the user
    // to return.
    currentActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    promise.resolve(null);
  }

  @ReactMethod
  public void deleteActivity(String activityId, Promise promise) {
    try {
      // Deleting the activity of the bound service throws; only ActivityNotFoundException is
      // turned into a rejection.
      if(trackerServiceConnection.isBound() && activityId.equals(trackerServiceConnection.getActivityId())) {
        throw new RuntimeException("deleteActivity called for same activity that has active service");
      }
      DataManager.getInstance(context).deleteActivity(activityId);
      promise.resolve(null);
    } catch (ActivityNotFoundException exception) {
      promise.reject("activity not found");
    }
  }

  @ReactMethod
  public void setConfig(String activityId, ReadableMap config, Promise promise) {
    // setConfig reports whether anything was applied; only then is a running service told to
    // reload its config.
    if(DataManager.getInstance(context).getActivity(activityId).setConfig(DataManager.getInstance(context), config)) {

      if(trackerServiceConnection.trackerServiceRunning()) {
        trackerServiceConnection.configUpdated();
      }

    }
    promise.resolve(null);
  }

  @ReactMethod
  public void setActivityType(String activityId, String activityType, Promise promise) {
    Log.e(LOGTAG, "Setting activity with id:" + activityId + "'s type to:" + activityType);
    DataManager.getInstance(context).setActivityType(activityId, activityType);
    promise.resolve(null);
  }

  @ReactMethod
  public void getActivity(String activityId, Promise promise) {
    TrackedActivity event = DataManager.getInstance(context).getActivity(activityId);
    promise.resolve(event.serializeToWritableNativeMap());
  }

  @ReactMethod
  public void getMapPolyline(String activityId, Promise promise) {
    ArrayList<TrackedLocation> locations = DataManager.getInstance(context).getLocations(activityId);
    TrackedLocation[] locationsToMap;
    // Two or fewer points are returned as they are, since there is nothing to drop.
    if(locations.size() <= 2) {
      locationsToMap = locations.toArray(new TrackedLocation[locations.size()]);
    }else {
      // The empty array only supplies the element type for the output.
      Simplify<TrackedLocation> simplify = new Simplify<TrackedLocation>(new TrackedLocation[0], latLngPointExtractor);

      // Tolerance is in the extractor's micro-degree units
      locationsToMap = simplify.simplify(locations.toArray(new TrackedLocation[locations.size()]), 100, false);
    }

    // Each kept point becomes a map holding only lat and lon.
    WritableArray locationsList = Arguments.createArray();
    for (TrackedLocation location: locationsToMap) {
      WritableMap locationMap = Arguments.createMap();
      locationMap.putDouble("lat", location.getLatitude());
      locationMap.putDouble("lon", location.getLongitude());
      locationsList.pushMap(locationMap);
    }

    promise.resolve(locationsList);
  }

  @ReactMethod
  public void getLastLocation(String activityId, Promise promise) {
    TrackedLocation loc = DataManager.getInstance(context).getLastLocation(activityId);
    if(loc != null) {
      // Unlike getStartLocation and getEndLocation, this uses serializeToWritableMap, so the
      // result shape differs from theirs.
      promise.resolve(loc.serializeToWritableMap());
    }else {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void getDistance(String activityId, Promise promise) {
    promise.resolve(ActivityDataHelpers.getDistance(DataManager.getInstance(context), activityId));
  }

  @ReactMethod
  public void getElapsedTime(String activityId, Promise promise) {
    promise.resolve(ActivityDataHelpers.getElapsedTime(DataManager.getInstance(context), activityId));
  }

  @ReactMethod
  public void getMovingTime(String activityId, Promise promise) {
    // The int cast truncates, e.g. 12.9 becomes 12; the elevation gain below is cut the same way.
    promise.resolve((int)ActivityDataHelpers.getMovingTime(DataManager.getInstance(context), activityId));
  }

  @ReactMethod
  public void getMovingDistance(String activityId, Promise promise) {
    promise.resolve(ActivityDataHelpers.getMovingDistance(DataManager.getInstance(context), activityId));
  }

  @ReactMethod
  public void getTotalElevationGain(String activityId, Promise promise) {
    promise.resolve((int)ActivityDataHelpers.getTotalElevationGain(DataManager.getInstance(context), activityId));
  }

  @ReactMethod
  public void getStartLocation(String activityId, Promise promise) {
    TrackedLocation loc = ActivityDataHelpers.getStartLocation(DataManager.getInstance(context), activityId);
    if(loc != null) {
      promise.resolve(loc.serializeLocationToWritableMap());
    }else {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void getEndLocation(String activityId, Promise promise) {
    TrackedLocation loc = ActivityDataHelpers.getEndLocation(DataManager.getInstance(context), activityId);
    if(loc != null) {
      promise.resolve(loc.serializeLocationToWritableMap());
    }else {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void getFirstNavigationLocation(String activityId, Promise promise) {
    TrackedLocation loc = ActivityDataHelpers.getFirstNavigationLocation(DataManager.getInstance(context), activityId);
    if(loc != null) {
      promise.resolve(loc.serializeToWritableMap());
    }else {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void createGPXCSVFile(String activityId, Boolean compress, Promise promise) {
    try {
      // The file is always built first; compression then only changes which file is reported.
      File gpxCSVFile = GPXCSVFileBuilder.createGPXCSVFile(activityId, DataManager.getInstance(context), context);
      String path;
      long fileSize;
      if (compress) {
        // Written to the app files directory under the CSV name plus ".gz", e.g. "a.csv" becomes
        // "a.csv.gz".
        File zipPath = new File(context.getFilesDir(), gpxCSVFile.getName() + ".gz");

        // The streams are closed whether or not the copy fails.
        try (FileInputStream is = new FileInputStream(gpxCSVFile);
             FileOutputStream fileOs = new FileOutputStream(zipPath);
             GZIPOutputStream os = new GZIPOutputStream(fileOs)) {
          // Copies in 1 KB chunks until read returns -1 at end of file.
          byte[] buffer = new byte[1024];
          int len;
          while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
          }
        }
        // The uncompressed file is removed so only the .gz remains; the result of delete is not
        // checked.
        gpxCSVFile.delete();
        path = zipPath.getAbsolutePath();
        fileSize = zipPath.length();
      } else {
        path = gpxCSVFile.getAbsolutePath();
        fileSize = gpxCSVFile.length();
      }

      WritableMap map = Arguments.createMap();
      map.putString("path", path);
      // The size goes in as a double because bridge maps take no long values.
      map.putDouble("fileSize", fileSize);
      promise.resolve(map);
    } catch (IOException e) {
      // Only IOException is turned into a rejection; other exceptions propagate.
      promise.reject("IOException", e);
    }
  }

  @ReactMethod
  public void locationServicesEnabled(Promise promise) {
    // Reads the provider live rather than the cached field.
    promise.resolve(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
  }

  @ReactMethod
  public void getActivities(Promise promise) {
    WritableArray array = Arguments.createArray();

    ArrayList<TrackedActivity> allActivities = DataManager.getInstance(context).getAllActivities();

    for(TrackedActivity activity : allActivities){
      WritableMap map = activity.serializeToWritableNativeMap();
      array.pushMap(map);
    }
    promise.resolve(array);
  }

  @ReactMethod
  public void setNavigationRoute(String navigationRouteId, String navigationRoutePolyline, Promise promise) {
    try {
      DataManager dataManager = DataManager.getInstance(context);
      // Acts only on the unfinished activity. With none, the call resolves null and nothing
      // changes; the service is notified only if it is running.
      TrackedActivity activity = ActivityDataHelpers.getUnfinishedActivity(dataManager);

      if (activity != null) {
        dataManager.updateNavigationRoute(activity.getActivityID(), navigationRouteId, navigationRoutePolyline);

        if(trackerServiceConnection.trackerServiceRunning()) {
          trackerServiceConnection.navigationRouteUpdated();
        }
      }

      promise.resolve(null);
    }catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void getNavigationRouteId(String activityId, Promise promise) {
    try {
      // Any exception from the lookup is passed to the rejection.
      promise.resolve(DataManager.getInstance(context).getNavigationRouteFromActivityId(activityId));
    }catch (Exception e) {
      promise.reject(e);
    }
  }

  private TrackedActivity getCurrentTrackingActivity() {
    // The activity in progress is the unfinished one in storage, found without asking the service.
    return ActivityDataHelpers.getUnfinishedActivity(DataManager.getInstance(context));
  }

  private void sendEventToJavascript(String eventName, WritableMap map) {
    // Events are dropped while no JavaScript instance is active, because they cannot be emitted.
    if (context.hasActiveCatalystInstance()) {
      Log.i(LOGTAG, "Send Event from Java " + eventName);
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, map);
    }
  }
}
