package cc.relive.tracker.android

import host.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val device = Device(app)

  @After
  fun tearDown() = device.shutdown()

  @Test
  fun recordsASessionThroughTheService() {
    device.permission(true)
    val events = mutableListOf<String>()
    val tracker = device.call { Tracker(app) { event, _ -> events += event } }
    val id = device.call { tracker.loadTrackerSession("ride", hashMapOf(), null, null) }["sessionActivityID"] as String
    assertEquals("Started", device.call { tracker.start() }["state"])
    val start = System.currentTimeMillis()
    for (i in 0 until 6) {
      device.fix(52.0 + i * 0.0005, 4.0 + (i % 2) * 0.001, altitude = 10.0 + i, speed = 5f, accuracy = 5f, time = start + i * 10_000L)
    }
    assertEquals("Paused", device.call { tracker.pause() }["state"])
    assertEquals("Finished", device.call { tracker.finish() }["state"])

    val activity = device.call { tracker.getActivity(id) }
    assertTrue(activity["stop_time"] as Long > 0)
    assertEquals(6, device.call { tracker.getMapPolyline(id) }.size)
    assertEquals(441.0, device.call { tracker.getDistance(id) }, 5.0)
    assertTrue(events.containsAll(listOf("locationChanged", "lastSavedLocationUpdate", "stateUpdate")))
  }
}
