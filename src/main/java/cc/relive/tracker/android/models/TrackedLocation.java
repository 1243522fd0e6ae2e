/*
 * Extends an Android Location fix with tracking figures: a pause flag, total distance, moving time
 * and distance, elevation gain, and an optional route progress. The Location copy constructor
 * carries over the fix's own fields. serializeLocationToMap gives a compact lat, lon, alt and
 * timestamp map. serializeToMap gives the full map, with pause state, distances and route
 * progress, where route progress goes through JSON into a nested map. The pause flag and the route
 * progress are the only values that can change after construction.
 */
package cc.relive.tracker.android.models;

import android.location.Location;
import android.util.Log;

import cc.relive.tracker.android.helpers.MapUtil;
import cc.relive.tracker.android.navigation.RouteProgress;

import java.util.HashMap;

import org.json.JSONException;

public class TrackedLocation extends Location {
  private boolean isPaused;
  /**
   * Written as distance_meters by serializeToMap.
   */
  private final double distanceMeters;

  /**
   * Moving time and elevation gain are only available through getters; neither serialized map
   * includes them.
   */
  private final long movingTime;
  private final double movingDistance;
  private final long elevationGain;

  private RouteProgress routeProgress;

  public TrackedLocation(Location location,
                         boolean isPaused,
                         double distanceMeters,
                         long movingTime,
                         double movingDistance,
                         long elevationGain,
                         RouteProgress routeProgress) {
    // Copies the fix's time, coordinates, altitude, bearing, speed and accuracy, which both
    // serializers read back through the Location getters.
    super(location);
    this.isPaused = isPaused;
    this.distanceMeters = distanceMeters;
    this.movingTime = movingTime;
    this.movingDistance = movingDistance;
    this.elevationGain = elevationGain;
    this.routeProgress = routeProgress;
  }

  public double getDistanceMeters() {
    return distanceMeters;
  }

  public long getElevationGain() {
    return elevationGain;
  }

  public double getMovingDistance() {
    return movingDistance;
  }

  public long getMovingTime() {
    return movingTime;
  }

  public RouteProgress getRouteProgress() {
    return routeProgress;
  }

  public boolean isPaused() {
    return isPaused;
  }

  /**
   * Serialize location to map, without metadata, using lat & lon keys.
   */
  public HashMap<String, Object> serializeLocationToMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("lat", this.getLatitude());
    map.put("lon", this.getLongitude());
    // Altitude is added only when present, so the alt key is missing rather than zero for fixes
    // without altitude.
    if (this.hasAltitude())
      map.put("alt", this.getAltitude());
    // The millisecond fix time is stored as a double here, while serializeToMap stores the same
    // time as a long.
    map.put("timestamp", Long.valueOf(this.getTime()).doubleValue());
    return map;
  }

  public HashMap<String, Object> serializeToMap() {
    HashMap<String, Object> locationMap = new HashMap<>();
    locationMap.put("timestamp", this.getTime());
    locationMap.put("latitude", this.getLatitude());
    locationMap.put("longitude", this.getLongitude());
    if (this.hasAltitude())
      locationMap.put("altitude", this.getAltitude());
    if (this.hasBearing())
      locationMap.put("heading", this.getBearing());

    // Logs whether the fix has a speed, because speed is written on the next lines either way.
    Log.i("TrackedLocation", "HasVelocity: " + this.hasSpeed());

    // Written whether or not hasSpeed is true, so readers cannot tell a missing speed from the
    // value the fix reports.
    locationMap.put("speed", this.getSpeed());
    locationMap.put("horizontal_accuracy", this.getAccuracy());
    locationMap.put("is_paused", this.isPaused);
    locationMap.put("distance_meters", this.distanceMeters);
    locationMap.put("moving_distance_meters", this.movingDistance);
    if (this.routeProgress != null) {
      try {
        // Route progress goes through its JSON form and MapUtil.toMap into a nested map; a
        // JSONException is rethrown unchecked, so serialization fails instead of dropping the key.
        locationMap.put("route_progress", MapUtil.toMap(this.routeProgress.toJSONObject()));
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
    return locationMap;
  }

  public void setIsPaused(boolean isPaused) {
    this.isPaused = isPaused;
  }

  /**
   * Lets a route progress be attached after construction, e.g. once navigation matching has run
   * for this fix.
   */
  public void setRouteProgress(RouteProgress routeProgress) {
    this.routeProgress = routeProgress;
  }
}
