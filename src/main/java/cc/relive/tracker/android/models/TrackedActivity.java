/*
 * Holds one tracking session's identity, type, tracker state, timestamps, session count, tracking
 * duration, navigation route and config. The constructor turns non-positive start, stop and pause
 * times into null, and serializeToMap writes those nulls out so each time key is always present.
 * The Config is parsed once from the constructor's config string. Later config and route changes
 * go through setConfig and setNavigationRoute, which hand them to a DataManager keyed by this
 * activity's ID.
 */
package cc.relive.tracker.android.models;

import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.helpers.Config;
import cc.relive.tracker.android.session.TrackerStateName;

import java.util.HashMap;
import java.util.UUID;

/**
 * A TrackedActivity represents an in-progress tracking session
 */

public class TrackedActivity {

  /**
   * Default notification content
   */
  public static String DEFAULT_NOTIFICATION_CONTENT = "Relive";

  /**
   * The key under which setConfig and setNavigationRoute persist changes through the DataManager.
   */
  private final String activityID;
  private final String activityType;
  private final TrackerStateName state;
  /**
   * Boxed so that null can mean "not set"; trackingDuration is boxed from a primitive argument, so
   * it is never null as built here, and getTrackingDuration unboxes it.
   */
  private final Long trackingDuration;
  private final Long startTime;
  private final Long stopTime;
  private final Long pauseTime;
  private final long sessionCount;
  /**
   * The two route fields are not final because setNavigationRoute replaces them after
   * construction.
   */
  private String navigationRouteId;
  private String navigationRoutePolyline;

  private final Config config;
  private String notificationContents;

  /**
   * Generates a unique activity ID for every new tracking session
   * 
   * @return a random UUID string
   */
  public static String generateActivityUUID() {
    // A random UUID, so each call gives a new ID that does not depend on any session data.
    return UUID.randomUUID().toString();
  }

  /**
   * Construct a new TrackedActivity; non-positive times are stored as null
   */
  public TrackedActivity(String activityID, 
                         String activityType,
      TrackerStateName state,
      long startTime,
      long stopTime,
      long pauseTime, long sessionCount, String configString,
      long trackingDuration, String navigationRouteId, String navigationRoutePolyline) {
    this.activityID = activityID;
    this.activityType = activityType;
    this.state = state;
    this.trackingDuration = trackingDuration;
    // A zero or negative time is stored as null, e.g. pauseTime 0 becomes null and is later
    // written as "pause_time": null.
    this.startTime = startTime > 0 ? startTime : null;
    this.stopTime = stopTime > 0 ? stopTime : null;
    this.pauseTime = pauseTime > 0 ? pauseTime : null;
    this.sessionCount = sessionCount;
    this.navigationRouteId = navigationRouteId;
    this.navigationRoutePolyline = navigationRoutePolyline;
    // Config is built from the string once here, so later config edits must go through setConfig
    // rather than a new string.
    this.config = new Config(configString);
  }

  public String getActivityID() {
    return this.activityID;
  }

  public String getActivityType() {
    return this.activityType;
  }

  public Config getConfig() {
    return this.config;
  }

  public String getNavigationRouteId() {
    return this.navigationRouteId;
  }

  public String getNavigationRoutePolyline() {
    return this.navigationRoutePolyline;
  }

  public long getSessionCount() {
    return this.sessionCount;
  }

  public Long getStartTime() {
    return this.startTime;
  }

  public TrackerStateName getState() {
    return this.state;
  }

  public Long getStopTime() {
    return this.stopTime;
  }

  public long getTrackingDuration(){
    return this.trackingDuration;
  }

  /**
   * Writes snake_case keys for id, the three times, session count and activity type; state,
   * duration, route and config are not included.
   */
  public HashMap<String, Object> serializeToMap() {
    HashMap<String, Object> trackedActivityMap = new HashMap<>();
    trackedActivityMap.put("id", activityID);
    // Both branches put the key, so a consumer always sees start_time, with a null value when
    // unset; HashMap accepts null values.
    if (startTime != null) {
      trackedActivityMap.put("start_time", startTime);
    } else {
      trackedActivityMap.put("start_time", null);
    }
    if (stopTime != null) {
      trackedActivityMap.put("stop_time", stopTime);
    } else {
      trackedActivityMap.put("stop_time", null);
    }
    if (pauseTime != null) {
      trackedActivityMap.put("pause_time", pauseTime);
    } else {
      trackedActivityMap.put("pause_time", null);
    }
    trackedActivityMap.put("session_count", sessionCount);
    trackedActivityMap.put("activity_type", activityType);
    return trackedActivityMap;
  }

  public boolean setConfig(DataManager dm, HashMap<String, Object> newValues) {
    // Returns whatever Config.setConfig reports, passing this activity's ID as the persistence
    // key.
    return this.config.setConfig(dm, getActivityID(), newValues);
  }

  public void setNavigationRoute(
      DataManager dm,
      String navigationRouteId,
      String navigationRoutePolyline) {
    // The in-memory fields change before the DataManager call, so if that call fails this object
    // already holds the new route.
    this.navigationRouteId = navigationRouteId;
    this.navigationRoutePolyline = navigationRoutePolyline;
    dm.updateNavigationRoute(this.activityID, navigationRouteId, navigationRoutePolyline);
  }
}
