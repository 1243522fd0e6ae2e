/*
 * Extends an Android Location with statistics computed for that fix: pause flag, total and moving
 * distance, moving time, elevation gain and optional route progress. It offers three outputs: a
 * full bridge map for JavaScript, a plain HashMap with the same keys, and a short
 * lat/lon/alt/timestamp map. After construction, only the pause flag and the route progress can be
 * changed.
 */
package com.telrarel.models;

import android.location.Location;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.telrarel.helpers.MapUtil;
import com.telrarel.navigation.RouteProgress;

import java.util.HashMap;

import org.json.JSONException;

public class TrackedLocation extends Location {

  private boolean isPaused;
  private double distanceMeters;
  private long movingTime;
  private double movingDistance;
  private long elevationGain;
  private RouteProgress routeProgress;

  public TrackedLocation(
      Location location,
      boolean isPaused,
      double distanceMeters,
      long movingTime,
      double movingDistance,
      long elevationGain,
      RouteProgress routeProgress) {
    // The Location copy constructor takes time, coordinates, altitude, bearing, speed, accuracy
    // and their has-flags from the given fix.
    super(location);
    this.isPaused = isPaused;
    this.distanceMeters = distanceMeters;
    this.movingTime = movingTime;
    this.movingDistance = movingDistance;
    this.elevationGain = elevationGain;
    this.routeProgress = routeProgress;
  }

  public WritableMap serializeToWritableMap() {
    WritableMap map = Arguments.createMap();
    map.putDouble("timestamp", getTime());
    map.putDouble("latitude", getLatitude());
    map.putDouble("longitude", getLongitude());
    // The altitude and heading keys are left out when the fix lacks them. Speed is always written,
    // as 0 when hasSpeed is false.
    if (hasAltitude()) {
      map.putDouble("altitude", getAltitude());
    }
    if (hasBearing()) {
      map.putDouble("heading", getBearing());
    }
    Log.i("TrackedLocation", "HasVelocity: " + hasSpeed());
    map.putDouble("speed", getSpeed());
    map.putDouble("horizontal_accuracy", getAccuracy());

    // movingTime and elevationGain appear in neither full serialization.
    map.putBoolean("is_paused", isPaused);
    map.putDouble("distance_meters", distanceMeters);
    map.putDouble("moving_distance_meters", movingDistance);

    try {
      // Route progress is nested through its JSON form, and the key is absent when there is none.
      // A JSONException becomes an unchecked RuntimeException.
      if (routeProgress != null)
        map.putMap("route_progress", MapUtil.convertJsonToWritableMap(routeProgress.toJSONObject()));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return map;
  }

  public HashMap serializeToHashMap() {
    HashMap map = new HashMap();
    map.put("timestamp", getTime());
    map.put("latitude", getLatitude());
    map.put("longitude", getLongitude());
    if (hasAltitude()) {
      map.put("altitude", getAltitude());
    }
    if (hasBearing()) {
      map.put("heading", getBearing());
    }
    Log.i("TrackedLocation", "HasVelocity: " + hasSpeed());
    map.put("speed", getSpeed());
    map.put("horizontal_accuracy", getAccuracy());

    map.put("is_paused", isPaused);
    map.put("distance_meters", distanceMeters);
    map.put("moving_distance_meters", movingDistance);
    // Unlike the bridge map, this stores the RouteProgress object itself. The key is present with
    // a null value when there is no progress.
    map.put("route_progress", routeProgress);

    return map;
  }

  /**
   * Compact form with short keys; accuracy, speed and all statistics are left out.
   */
  public WritableMap serializeLocationToWritableMap() {
    WritableMap map = Arguments.createMap();
    map.putDouble("lat", getLatitude());
    map.putDouble("lon", getLongitude());
    if (hasAltitude()) {
      map.putDouble("alt", getAltitude());
    }
    map.putDouble("timestamp", new Long(getTime()).doubleValue());
    return map;
  }

  public boolean isPaused() {
    return isPaused;
  }

  /**
   * Apart from route progress, this is the only statistic that can change after construction.
   */
  public void setIsPaused(boolean state) {
    this.isPaused = state;
  }

  public double getDistanceMeters() {
    return distanceMeters;
  }

  public long getMovingTime() {
    return movingTime;
  }

  public double getMovingDistance() {
    return movingDistance;
  }

  public long getElevationGain() {
    return elevationGain;
  }
  public RouteProgress getRouteProgress() {
    return routeProgress;
  }

  public void setRouteProgress(RouteProgress routeProgress) {
    this.routeProgress = routeProgress;
  }
}
