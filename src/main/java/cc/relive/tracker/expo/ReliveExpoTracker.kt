/*
 * Exposes an Android tracker to JavaScript as an Expo native module named ReliveExpoTracker. When
 * the module is created, it builds one Tracker from the React context, with a listener that passes
 * each tracker event name and its params to JS as a module event. The activity lifecycle hooks
 * then relay background, foreground and destroy to that same Tracker. Each JS function is a
 * one-line pass-through to the Tracker: Function entries return their value synchronously, and
 * AsyncFunction entries resolve a promise. Every entry depends on OnCreate having already set the
 * tracker field.
 */
package cc.relive.tracker.expo

import cc.relive.tracker.android.EventListener as TrackerEventListener
import cc.relive.tracker.android.Tracker
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.HashMap

class ReliveExpoTracker : Module() {
  /**
   * Set only in OnCreate; reading it earlier throws UninitializedPropertyAccessException, so every
   * handler below relies on creation having happened first.
   */
  private lateinit var tracker: Tracker

  override fun definition() =
    ModuleDefinition {
      Name("ReliveExpoTracker")

      // Events sent to JS
      Events(
        "locationAuthorizationChange",
        "timeUpdate",
        "stateUpdate",
        "locationChanged",
        "lastSavedLocationUpdate",
        "activityTypeChange",
        "unsyncedActivitiesChange",
      )

      OnCreate {
        // The qualified this is needed because inside the builder lambdas a bare this would refer
        // to the definition scope rather than the module.
        this@ReliveExpoTracker.tracker =
          Tracker(
            appContext.reactContext,
            object : TrackerEventListener {
              override fun onEvent(
                event: String,
                params: Map<String, Any?>?,
              ) {
                // Forwards unchanged, with no filtering or renaming, so the string the tracker
                // passes must match a name from the Events list; params may be null.
                this@ReliveExpoTracker.sendEvent(event, params)
              }
            },
          )
      }

      OnActivityEntersBackground {
        // Relays host lifecycle so the tracker can adjust its behaviour while the app is not in
        // front.
        this@ReliveExpoTracker.tracker.onHostPause()
      }
      OnActivityEntersForeground {
        this@ReliveExpoTracker.tracker.onHostResume()
      }
      OnDestroy {
        // Runs when the module is torn down, after which the same Tracker instance stays
        // referenced but no new one is built.
        this@ReliveExpoTracker.tracker.onHostDestroy()
      }

      Function("getActivity") { uuid: String -> this@ReliveExpoTracker.tracker.getActivity(uuid) }
      Function("deleteActivity") { uuid: String -> this@ReliveExpoTracker.tracker.deleteActivity(uuid) }
      // Async variants such as this one run off the JS thread and resolve a promise, unlike the
      // synchronous Function entries that block the caller until the tracker returns.
      AsyncFunction("getActivities") { -> this@ReliveExpoTracker.tracker.activities }
      AsyncFunction("getEndLocation") { uuid: String -> this@ReliveExpoTracker.tracker.getEndLocation(uuid) }
      Function("getFirstNavigationLocation") { uuid: String -> this@ReliveExpoTracker.tracker.getFirstNavigationLocation(uuid) }
      Function("getLastLocation") { uuid: String -> this@ReliveExpoTracker.tracker.getLastLocation(uuid) }
      Function("getDistance") { uuid: String -> this@ReliveExpoTracker.tracker.getDistance(uuid) }
      Function("getMovingDistance") { uuid: String -> this@ReliveExpoTracker.tracker.getMovingDistance(uuid) }
      Function("getMovingTime") { uuid: String -> this@ReliveExpoTracker.tracker.getMovingTime(uuid) }
      Function("getElapsedTime") { uuid: String -> this@ReliveExpoTracker.tracker.getElapsedTime(uuid) }
      AsyncFunction("createGPXCSVFile") { uuid: String, save: Boolean -> this@ReliveExpoTracker.tracker.createGPXCSVFile(uuid, save) }
      Function("setActivityType") { activityType: String -> this@ReliveExpoTracker.tracker.setActivityType(activityType) }
      // JS objects arrive converted into a HashMap, and the tracker receives that map as is.
      Function("setConfig") { config: HashMap<String, Any> -> this@ReliveExpoTracker.tracker.setConfig(config) }
      // Kept for JS compatibility; does nothing on Android
      Function<Any?>("setAutoPauseInterval") { null }
      AsyncFunction("getTrackerSession") { -> this@ReliveExpoTracker.tracker.trackerSession }
      // The activity uuid and activity type may be null from JS and are passed through unchanged.
      AsyncFunction("loadTrackerSession") { trackerSessionState: String, userInput: HashMap<String, Any>, activityUuid: String?, activityType: String? -> this@ReliveExpoTracker.tracker.loadTrackerSession(trackerSessionState, userInput, activityUuid, activityType) }
      Function("resetTrackerSession") { this@ReliveExpoTracker.tracker.resetTrackerSession() }
      Function("getTrackerSessionState") { this@ReliveExpoTracker.tracker.trackerSessionState }
      Function("getTrackerSessionLastSavedLocation") { this@ReliveExpoTracker.tracker.trackerSessionLastSavedLocation }
      Function("getTrackerSessionDuration") { this@ReliveExpoTracker.tracker.trackerSessionDuration }
      Function("getCurrentTrackingActivity") { this@ReliveExpoTracker.tracker.currentTrackingActivity }
      Function("getTrackerSessionActivityType") { this@ReliveExpoTracker.tracker.trackerSessionActivityType }
      Function("getTrackerSessionSimplifiedSavedLocations") { this@ReliveExpoTracker.tracker.trackerSessionSimplifiedSavedLocations }
      Function("start") { this@ReliveExpoTracker.tracker.start() }
      Function("pause") { this@ReliveExpoTracker.tracker.pause() }
      Function("resume") { this@ReliveExpoTracker.tracker.resume() }
      Function("finish") { this@ReliveExpoTracker.tracker.finish() }
      AsyncFunction("getMapPolyline") { uuid: String -> this@ReliveExpoTracker.tracker.getMapPolyline(uuid) }
      AsyncFunction("locationServicesEnabled") { -> this@ReliveExpoTracker.tracker.locationServicesEnabled() }
      Function("getLocationAuthorization") { this@ReliveExpoTracker.tracker.locationAuthorization }
      AsyncFunction("openGPSSettings") { this@ReliveExpoTracker.tracker.openGPSSettings() }
      // Both arguments are nullable strings, handed to the tracker exactly as JS sent them.
      Function("setNavigationRoute") { mapboxNavigationRoute: String?, mapboxNavigationLastRefreshRequest: String? -> this@ReliveExpoTracker.tracker.setNavigationRoute(mapboxNavigationRoute, mapboxNavigationLastRefreshRequest) }
      Function("getTotalElevationGain") { uuid: String -> this@ReliveExpoTracker.tracker.getTotalElevationGain(uuid) }
      Function("getStartLocation") { uuid: String -> this@ReliveExpoTracker.tracker.getStartLocation(uuid) }
      Function("getEndLocation") { uuid: String -> this@ReliveExpoTracker.tracker.getEndLocation(uuid) }
      Function("getNavigationRouteId") { uuid: String -> this@ReliveExpoTracker.tracker.getNavigationRouteId(uuid) }
      // Exposed to JS under the unsynced name, but the value comes from the tracker's finished
      // activities.
      Function("getUnsyncedActivities") { this@ReliveExpoTracker.tracker.finishedActivities }
      Function("getUnfinishedActivity") { this@ReliveExpoTracker.tracker.unfinishedActivity }
    }
}
