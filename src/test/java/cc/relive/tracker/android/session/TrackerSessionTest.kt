/*
 * Walks a TrackerSession through its state machine, asserting each transition it allows and the
 * exact message of each one it refuses. The session runs on a service that Robolectric creates,
 * and an activity is made through DataManager beforehand. The sequence runs Prepared, Started,
 * Paused, Started, Paused, Finished, trying the refused moves at each step.
 */
package cc.relive.tracker.android.session

import android.content.Context
import android.location.LocationManager
import cc.relive.tracker.android.database.DataManager
import cc.relive.tracker.android.service.TrackerSessionService
import host.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerSessionTest {
  private val app = RuntimeEnvironment.getApplication()
  private val device = Device(app)

  @After
  fun tearDown() = device.shutdown()

  /**
   * Asserts the change throws a RuntimeException whose message reads "<name> not allowed from
   * <state>", which pins both the refusal and its wording.
   */
  private fun refused(name: String, from: TrackerStateName, change: () -> Unit) =
    assertEquals("$name not allowed from $from", assertThrows(RuntimeException::class.java) { change() }.message)

  @Test
  fun allowsOnlyTheStateChangesOfEachState() {
    DataManager.getInstance(app).createActivity("ride", hashMapOf(), null, null)
    // The session needs a created service and the system LocationManager; the activity above
    // already exists when it is built.
    val service = Robolectric.buildService(TrackerSessionService::class.java).create().get()
    val session = TrackerSession(service, app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    assertEquals(TrackerStateName.Prepared, session.state)
    refused("pause", TrackerStateName.Prepared) { session.pause() }
    refused("resume", TrackerStateName.Prepared) { session.resume() }
    refused("finish", TrackerStateName.Prepared) { session.finish() }
    assertEquals(TrackerStateName.Started, session.start())
    refused("start", TrackerStateName.Started) { session.start() }
    refused("resume", TrackerStateName.Started) { session.resume() }
    // A started session cannot finish directly; it is paused first, as the pause and finish
    // further down show.
    refused("finish", TrackerStateName.Started) { session.finish() }
    assertEquals(TrackerStateName.Paused, session.pause())
    refused("pause", TrackerStateName.Paused) { session.pause() }
    refused("start", TrackerStateName.Paused) { session.start() }
    // Resume is the only way from Paused back to Started.
    assertEquals(TrackerStateName.Started, session.resume())
    session.pause()
    assertEquals(TrackerStateName.Finished, session.finish())
    refused("resume", TrackerStateName.Finished) { session.resume() }
    refused("finish", TrackerStateName.Finished) { session.finish() }
    session.onDestroy()
  }
}
