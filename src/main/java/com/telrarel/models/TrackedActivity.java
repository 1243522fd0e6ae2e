/*
 * Holds one tracking activity's id, type, state, timing and navigation route, and converts part of
 * it into a React Native map. Timestamps of zero or below become null, so serialization writes
 * explicit nulls. Changes to the route and config go through DataManager under this activity's id.
 * The Config object is rebuilt from a JSON string in the constructor.
 */
package com.telrarel.models;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.telrarel.database.DataManager;
import com.telrarel.helpers.Config;
import com.telrarel.session.TrackerStateName;

import java.util.UUID;

public class TrackedActivity {

  public static String DEFAULT_NOTIFICATION_CONTENT = "Zenlador";

  private String activityID;
  private String activityType;
  private Config config;
  private TrackerStateName state;
  private Long trackingDuration;
  private Long startTime;
  private Long stopTime;
  private Long pauseTime;
  private long sessionCount;
  private String navigationRouteId;
  private String navigationRoutePolyline;
  private String notificationContents;

  /**
   * UUID.randomUUID gives a random (version 4) id; toString gives the 36-character hyphenated
   * form.
   */
  public static String generateActivityUUID() {
    UUID uuid = UUID.randomUUID();
    return uuid.toString();
  }

  public TrackedActivity(
      String activityID,
      String activityType,
      TrackerStateName state,
      long startTime,
      long stopTime,
      long pauseTime,
      long sessionCount,
      String configJSON,
      long trackingDuration,
      String navigationRouteId,
      String navigationRoutePolyline) {
    this.activityID = activityID;
    this.activityType = activityType;
    this.state = state;
    this.trackingDuration = trackingDuration;
    // A value of zero or below means the time is not set. For example, stopTime 0 for a running
    // activity becomes null, so getStopTime returns null rather than 0.
    this.startTime = startTime <= 0 ? null : startTime;
    this.stopTime = stopTime <= 0 ? null : stopTime;
    this.pauseTime = pauseTime <= 0 ? null : pauseTime;
    this.sessionCount = sessionCount;
    this.navigationRouteId = navigationRouteId;
    this.navigationRoutePolyline = navigationRoutePolyline;
    // getConfig returns this instance, and setConfig delegates to it.
    this.config = new Config(configJSON);
  }

  public String getActivityID() {
    return activityID;
  }

  public String getActivityType() {
    return activityType;
  }

  public TrackerStateName getState() {
    return state;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getStopTime() {
    return stopTime;
  }

  /**
   * Unboxing cannot hit null here because the constructor always fills trackingDuration from a
   * primitive.
   */
  public long getTrackingDuration() {
    return trackingDuration;
  }

  public long getSessionCount() {
    return sessionCount;
  }

  public String getNavigationRouteId() {
    return navigationRouteId;
  }

  public String getNavigationRoutePolyline() {
    return navigationRoutePolyline;
  }

  public Config getConfig() {
    return config;
  }

  /**
   * The in-memory fields are updated first, then both values are persisted together under
   * activityID.
   */
  public void setNavigationRoute(
      DataManager dataManager, String navigationRouteId, String navigationRoutePolyline) {
    this.navigationRouteId = navigationRouteId;
    this.navigationRoutePolyline = navigationRoutePolyline;
    dataManager.updateNavigationRoute(activityID, navigationRouteId, navigationRoutePolyline);
  }

  /**
   * Returns whatever Config.setConfig reports; this class only adds its activity id.
   */
  public boolean setConfig(DataManager dataManager, ReadableMap options) {
    return config.setConfig(dataManager, getActivityID(), options);
  }

  public WritableMap serializeToWritableNativeMap() {
    WritableMap returnMap = Arguments.createMap();
    returnMap.putString("id", activityID);
    if (startTime != null) {
      // Times are written as doubles because the bridge map has no long setter. Doubles hold
      // integers exactly up to 2^53, far above millisecond timestamps.
      returnMap.putDouble("start_time", startTime.longValue());
    } else {
      returnMap.putNull("start_time");
    }
    if (stopTime != null) {
      returnMap.putDouble("stop_time", stopTime.longValue());
    } else {
      returnMap.putNull("stop_time");
    }
    if (pauseTime != null) {
      returnMap.putDouble("pause_time", pauseTime.longValue());
    } else {
      returnMap.putNull("pause_time");
    }
    // State, tracking duration, config and the navigation fields are not included in this map.
    returnMap.putDouble("session_count", sessionCount);
    returnMap.putString("activity_type", activityType);
    return returnMap;
  }
}
