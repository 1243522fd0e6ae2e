/*
 * End-to-end tests of the ReliveExpoTracker module as JavaScript sees it. host.call invokes a
 * module function by name, host.step moves the app between foreground and background, and
 * host.events collects the events the module sends. The simulated device grants or revokes
 * location permission, switches GPS, feeds location fixes and is moved forward by device.advance,
 * and await polls the events while advancing it. The tests cover loading and resetting sessions,
 * state changes including auto and forced pauses, recording, route navigation, statistics, CSV
 * export, authorization events, background recording and the chain of uncaught-exception handlers.
 */
package cc.relive.tracker.expo

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import cc.relive.tracker.android.service.TrackerNotificationManager
import cc.relive.tracker.android.service.TrackerSessionEvent
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import host.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.util.zip.GZIPInputStream

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class ReliveExpoTrackerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host(app)
  private val device = host.device
  /**
   * Base time for fix timestamps, so fixes are spaced by their given offsets rather than by how
   * long the test runs.
   */
  private val start = System.currentTimeMillis()

  @After
  fun tearDown() = host.shutdown()

  /**
   * Prefixes the module name, so call("start") invokes ReliveExpoTracker.start.
   */
  private fun call(function: String, vararg args: Any?) = host.call("ReliveExpoTracker.$function", *args)

  /**
   * For functions that return a map; the cast is unchecked, which the class-level Suppress covers.
   */
  private fun map(function: String, vararg args: Any?) = call(function, *args) as Map<String, Any?>

  /** Permission granted in the system's dialog, the app back in the foreground, then a session loaded. */
  private fun load(config: JSONObject = JSONObject(), routeId: String? = null, polyline: String? = null): String {
    device.permission(true)
    host.step(JSONObject().put("app", "foreground"))
    // Returns the new activity's ID, passing config, routeId and polyline through unchanged.
    return map("loadTrackerSession", "ride", config, routeId, polyline)["sessionActivityID"] as String
  }

  /** Fix i of a ride going north in a zigzag, 88 m and 10 s apart, climbing 2 m each. */
  private fun fix(i: Int, bearing: Float? = null) =
    device.fix(52.0 + i * 0.0005, 4.0 + (i % 2) * 0.001, 10.0 + 2 * i, 8.8f, 4f, bearing, start + i * 10_000L)

  private fun state() = map("getTrackerSessionState")["state"]

  /**
   * Checks host.events for the first match and advances the device 50 ms between checks, failing
   * after timeoutMs of wall-clock time; an event that has already arrived matches at once.
   */
  private fun await(event: String, timeoutMs: Long = 8000, test: (JSONObject) -> Boolean): JSONObject {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      host.events(event).firstOrNull { test(it) }?.let { return it }
      device.advance(50)
    }
    throw AssertionError("no $event event")
  }

  /**
   * Matches a stateUpdate whose data.state equals the name; an event with null data never matches.
   */
  private fun awaitState(state: String) = await("stateUpdate") { it.optJSONObject("data")?.optString("state") == state }

  @Test
  fun loadsResetsAndInspectsASession() {
    val id = load()
    val replayed = listOf("activityTypeChange", "stateUpdate", "timeUpdate", "lastSavedLocationUpdate")
    // Loading replays these four events in this order; the filter drops any other events
    // interleaved with them.
    assertEquals(replayed, host.events.map { it.getString("event") }.filter { it in replayed })
    assertTrue(host.events.last().isNull("data"))
    assertEquals(mapOf("status" to "ok", "activityType" to "ride", "sessionActivityID" to id, "state" to "Prepared"), map("getTrackerSession"))
    assertEquals("ride", map("getTrackerSessionActivityType")["activityType"])
    assertEquals(0L, map("getTrackerSessionDuration")["tracking_duration"])
    assertEquals(id, map("getCurrentTrackingActivity")["id"])

    assertEquals("ok", map("resetTrackerSession")["status"])
    // Reset sends a stateUpdate whose data is null.
    assertTrue(host.events("stateUpdate").last().isNull("data"))
    // A prepared session holds nothing: unbound, the service stops
    assertEquals("no-session", map("getTrackerSession")["status"])
    // Loading again after the reset returns the same activity ID.
    assertEquals(id, map("loadTrackerSession", "ride", JSONObject(), null, null)["sessionActivityID"])
  }

  @Test
  fun startsPausesResumesAndFinishes() {
    val id = load()
    assertEquals("Started", map("start")["state"])
    assertEquals("Paused", map("pause")["state"])
    assertEquals("Started", map("resume")["state"])
    assertEquals("Paused", map("pause")["state"])
    assertEquals("Finished", map("finish")["state"])
    // Finishing lists the activity as unsynced, and afterwards no unfinished activity is left.
    val unsynced = host.events("unsyncedActivitiesChange").last().getJSONObject("data").getJSONArray("unsyncedActivities")
    assertEquals(id, unsynced.getJSONObject(0).getString("id"))
    assertNull(call("getUnfinishedActivity"))
  }

  @Test
  fun recordsFixesAndDrawsThePolyline() {
    val id = load()
    call("start")
    // stored in batches of five
    (0 until 5).forEach { fix(it) }
    // Each fix sends locationChanged as it arrives, so five fixes give five events.
    assertEquals(5, host.events("locationChanged").size)
    val saved = host.events("lastSavedLocationUpdate").last().getJSONObject("data")
    // The fifth fix, i = 4, completes the batch and lies at 52.0 + 4 × 0.0005 = 52.002.
    assertEquals(52.002, saved.getDouble("latitude"), 1e-9)
    assertEquals(52.002, map("getTrackerSessionLastSavedLocation")["latitude"] as Double, 1e-9)
    assertEquals(5, (call("getTrackerSessionSimplifiedSavedLocations") as List<*>).size)
    val polyline = call("getMapPolyline", id) as List<Map<String, Double>>
    // The polyline keeps every fix in recording order.
    assertEquals(listOf(52.0, 52.0005, 52.001, 52.0015, 52.002), polyline.map { it["lat"] })
  }

  @Test
  fun autoPausesAfterTheIntervalAndResumesOnMoving() {
    // With a 1 s interval, the session auto-pauses once no fix arrives for that long, and the next
    // fix, fix 2, resumes it at once.
    load(JSONObject().put("auto_pause_interval_seconds", 1))
    call("start")
    fix(0)
    fix(1)
    awaitState("AutoPaused")
    fix(2)
    assertEquals("Started", state())
  }

  @Test
  fun forcePausesWithoutGpsOrPermissionAndComesBack() {
    load()
    call("start")
    // GPS off forces a pause and GPS on lifts it; events are cleared between steps so that await
    // cannot match an older stateUpdate.
    device.gps(false)
    awaitState("ForcePaused")
    host.events.clear()
    device.gps(true)
    awaitState("Started")
    host.events.clear()
    device.permission(false)
    // The revoked permission takes effect on the foreground step, which forces the pause awaited
    // next.
    host.step(JSONObject().put("app", "foreground"))
    awaitState("ForcePaused")
    host.events.clear()
    device.permission(true)
    awaitState("Started")
  }

  @Test
  fun startsAServiceThatWasOnlyBoundWhenThePermissionChanges() {
    load()
    // in the background a prepared session's service stops; start binds a new one without starting it
    host.step(JSONObject().put("app", "background"))
    host.step(JSONObject().put("app", "foreground"))
    device.advance(100)
    call("start")
    device.permission(false)
    host.step(JSONObject().put("app", "foreground"))
    awaitState("ForcePaused")
    // started, it keeps the session when the app goes to the background again
    host.step(JSONObject().put("app", "background"))
    assertEquals("ok", map("getTrackerSession")["status"])
  }

  @Test
  fun handsUncaughtExceptionsOnToTheHandlerBefore() {
    val caught = mutableListOf<Throwable>()
    // The handler in place before the module loads is replaced with a recorder and restored in
    // finally, so other tests keep their original handler.
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> caught += e }
    try {
      load()
      // The exception from a new thread must reach the recorder exactly once, through the handler
      // the module installed while loading.
      Thread { throw IllegalStateException("boom") }.apply { start(); join() }
      assertEquals("boom", caught.single().message)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before)
    }
  }

  @Test
  fun countsDurationIntoEventsAndTheNotification() {
    load()
    call("start")
    // the notification follows each event: once 3 s are sent, it shows at least 2
    await("timeUpdate") { it.getJSONObject("data").getLong("tracking_duration") >= 3000 }
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val title = shadowOf(notifications).getNotification(TrackerNotificationManager.NOTIFICATION_ID_RECORDER)
      .extras.getString("android.title")
    // The title holds the activity type and elapsed mm:ss, here between 2 and 9 seconds.
    assertTrue(title, title!!.matches(Regex("Cycling · 00:0[2-9]")))
  }

  @Test
  fun followsTheNavigationRoute() {
    // Eleven points 0.001° apart northward, encoded as a polyline at precision 5.
    val route = LineString.fromLngLats((0..10).map { Point.fromLngLat(4.0, 52.0 + it * 0.001) }).toPolyline(5)
    val id = load(routeId = "route-1", polyline = route)
    call("start")
    // Five fixes along the route reach point 4 and leave six segments of about 111.2 m.
    for (i in 0..4) device.fix(52.0 + i * 0.001, 4.0, 10.0, 8f, 4f, null, start + i * 10_000L)
    val progress = host.events("lastSavedLocationUpdate").last().getJSONObject("data").getJSONObject("route_progress")
    assertEquals("MATCHED", progress.getString("status"))
    assertEquals(6 * 111.2, progress.getDouble("remainingDistanceWithinRoute"), 2.0)
    // the service's broadcast carries it serialised, as Android parcels it
    val broadcast = shadowOf(app).broadcastIntents.last { it.action == TrackerSessionEvent.INTENT_IDENTIFIER }
    // Writing the extra to an ObjectOutputStream throws if any nested value is not serialisable,
    // which is the check here.
    ObjectOutputStream(ByteArrayOutputStream()).writeObject(broadcast.getSerializableExtra(TrackerSessionEvent.INTENT_MAP_KEY))
    assertEquals("route-1", call("getNavigationRouteId", id))
    assertNotNull(map("getFirstNavigationLocation", id)["route_progress"])
  }

  @Test
  fun listsReadsTypesConfiguresAndDeletesActivities() {
    val id = load()
    // setActivityType changes the session's type and emits activityTypeChange; the later setConfig
    // changes only the translated type, so getActivity still reports hike.
    call("setActivityType", "hike")
    assertEquals("hike", host.events("activityTypeChange").last().getJSONObject("data").getString("activityType"))
    call("setConfig", JSONObject().put("translated_activity_type", "walk"))
    call("start")
    assertEquals(listOf(id), (call("getActivities") as List<Map<String, Any?>>).map { it["id"] })
    assertEquals("hike", map("getActivity", id)["activity_type"])
    // Deletion is refused while the service holds the activity, with a message naming the active
    // service; after finish and reset it succeeds.
    val refused = runCatching { call("deleteActivity", id) }.exceptionOrNull()
    assertTrue(refused!!.message!!.contains("active service"))
    call("pause")
    call("finish")
    call("resetTrackerSession")
    call("deleteActivity", id)
    assertEquals(0, (call("getActivities") as List<*>).size)
  }

  @Test
  fun givesTheStatistics() {
    val id = load()
    call("start")
    // elevation is sampled every 60 fixes
    (0..60).forEach { fix(it) }
    call("pause")
    call("finish")
    // Sixty legs of about 88.4 m each, every step being 0.0005° north and 0.001° east or west.
    assertEquals(60 * 88.4, call("getDistance", id) as Double, 20.0)
    assertEquals(60 * 88.4, call("getMovingDistance", id) as Double, 20.0)
    // Sixty intervals of 10 s make 600 000 ms of moving time.
    assertEquals(600_000.0, call("getMovingTime", id) as Double, 1.0)
    assertTrue(call("getElapsedTime", id) as Int >= 0)
    // Each fix climbs 2 m, so 60 steps gain 120 m.
    assertEquals(120.0, call("getTotalElevationGain", id) as Double, 0.0)
    assertEquals(52.0, map("getStartLocation", id)["lat"])
    // Fix 60 lies at 52.0 + 60 × 0.0005 = 52.03.
    assertEquals(52.03, map("getEndLocation", id)["lat"] as Double, 1e-9)
    assertEquals(52.03, map("getLastLocation", id)["latitude"] as Double, 1e-9)
  }

  @Test
  fun exportsGpxCsvPlainAndGzipped() {
    val id = load()
    call("start")
    fix(0, bearing = 10f)
    fix(1, bearing = 20f)
    call("pause")
    call("finish")
    val plain = File(map("createGPXCSVFile", id, false)["path"] as String).readLines()
    assertEquals("lon,lat,ele,time,velocity_smooth,horizontal_accuracy,direction,is_paused", plain[0])
    // Column 6 is direction, written with two decimals from each fix's bearing.
    assertEquals(listOf("10.00", "20.00"), plain.drop(1).take(2).map { it.split(",")[6] })
    val gzipped = map("createGPXCSVFile", id, true)
    assertTrue((gzipped["path"] as String).endsWith(".csv.gz"))
    // The gzipped export decompresses to exactly the plain lines.
    assertEquals(plain, GZIPInputStream(File(gzipped["path"] as String).inputStream()).reader().readLines())
  }

  @Test
  fun exportsAnActivityWithoutPointsAsItsHeader() {
    val id = load()
    val file = File(map("createGPXCSVFile", id, false)["path"] as String)
    // With no points, the file holds only the header line.
    assertEquals(listOf("lon,lat,ele,time,velocity_smooth,horizontal_accuracy,direction,is_paused"), file.readLines())
  }

  @Test
  fun reportsLocationAuthorization() {
    // Location services report as enabled before any permission is granted.
    assertEquals(true, call("locationServicesEnabled"))
    device.permission(true)
    host.step(JSONObject().put("app", "foreground"))
    // The grant followed by a foreground step sends a change with hasPermission true.
    await("locationAuthorizationChange") { it.getJSONObject("data").getBoolean("hasPermission") }
    device.gps(false)
    await("locationAuthorizationChange") { !it.getJSONObject("data").getBoolean("locationServicesEnabled") }
    assertEquals(mapOf("locationServicesEnabled" to false, "hasPermission" to true), map("getLocationAuthorization"))
    call("openGPSSettings")
    // openGPSSettings starts the location source settings screen.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun keepsRecordingInTheBackgroundAndSendsEventsAgainInTheForeground() {
    val id = load()
    call("start")
    host.step(JSONObject().put("app", "background"))
    fix(0)
    // In the background, fixes are recorded but no locationChanged is sent.
    assertEquals(0, host.events("locationChanged").size)
    host.step(JSONObject().put("app", "foreground"))
    device.advance(100)
    fix(1)
    assertEquals(1, host.events("locationChanged").size)
    // the fix of the background was recorded: the next one adds its distance
    assertEquals(88.4, host.events("lastSavedLocationUpdate").last().getJSONObject("data").getDouble("distance_meters"), 1.0)
    assertEquals("Started", state())
  }
}
