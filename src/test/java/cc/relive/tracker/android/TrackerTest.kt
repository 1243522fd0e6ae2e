/*
 * Robolectric tests of Tracker and TrackerServiceConnection on a simulated device, where
 * device.call runs each Tracker call and device.fix feeds location fixes. The first test records a
 * six-fix session from load to finish and checks the stored activity, polyline, distance and
 * emitted events. The second test interrupts a thread that is blocked waiting for the service to
 * bind, then checks that a later caller still ends up bound.
 */
package cc.relive.tracker.android

import cc.relive.tracker.android.database.DataManager
import host.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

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
    // Six fixes 10 s apart, each about 55.6 m further north and alternating 0.001° east (about
    // 68.5 m at 52°), so each leg is about 88 m; five legs give the asserted 441 m.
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

  @Test
  fun bindsAgainAfterAWaitForTheServiceIsInterrupted() {
    DataManager.getInstance(app).createActivity("ride", hashMapOf(), null, null)
    val connection = TrackerServiceConnection(app)
    // the service connects on the main thread, which does not turn while the first caller waits
    val interrupted = thread { runCatching { connection.ensureBoundConnection("first") } }
    // Spins until the first caller is blocked, so the interrupt hits the wait itself rather than
    // an earlier step of the call.
    while (interrupted.state != Thread.State.WAITING) Thread.sleep(1)
    interrupted.interrupt()
    interrupted.join()
    // After the interrupt, the half-made binding is released, leaving one entry in the shadow's
    // unbound connections.
    assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    val second = thread(isDaemon = true) { connection.ensureBoundConnection("second") }
    val end = System.currentTimeMillis() + 5000
    // device.advance lets the main thread run so the binding can complete; the 5 s limit stops a
    // hang, and as a daemon the thread cannot keep the JVM alive.
    while (second.isAlive && System.currentTimeMillis() < end) device.advance(5)
    assertTrue(connection.isBound)
  }
}
