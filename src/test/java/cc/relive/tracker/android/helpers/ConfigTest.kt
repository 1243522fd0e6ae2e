/*
 * Tests of Config, covering construction from null or from a JSON string, and setConfig. setConfig
 * checks value types against the known keys, merges the values into the config and stores it on an
 * activity through DataManager. Its Boolean result is false when nothing changes, e.g. 0.0 against
 * the default 0, and true otherwise.
 */
package cc.relive.tracker.android.helpers

import cc.relive.tracker.android.database.DataManager
import host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
  private val app = RuntimeEnvironment.getApplication()

  init {
    Device(app).shutdown()
  }

  @Test
  fun startsFromTheDefaultsAndReadsStoredValues() {
    // Null gives the defaults, with an auto-pause interval of 0 and cycling as the type.
    assertEquals(0, Config(null).autoPauseIntervalSeconds)
    assertEquals("cycling", Config(null).translatedActivityType)
    val stored = Config("{\"auto_pause_interval_seconds\": 30, \"translated_activity_type\": \"running\"}")
    assertEquals(30, stored.autoPauseIntervalSeconds)
    assertEquals("running", stored.translatedActivityType)
    assertFalse(stored.test_tracker_google_fused_location)
    // Malformed JSON surfaces as a RuntimeException with this fixed message.
    assertEquals("Error initializing config", assertThrows(RuntimeException::class.java) { Config("{") }.message)
  }

  @Test
  fun checksTypesMergesAndKeepsOnlyKnownKeys() {
    val data = DataManager.getInstance(app)
    val id = data.createActivity("ride", hashMapOf(), null, null).activityID
    val config = Config(null)
    // A string for a numeric key and a number for a boolean key are both refused with a
    // RuntimeException.
    assertThrows(RuntimeException::class.java) { config.setConfig(data, id, hashMapOf("auto_pause_interval_seconds" to "5")) }
    assertThrows(RuntimeException::class.java) { config.setConfig(data, id, hashMapOf("test_tracker_google_fused_location" to 1)) }
    // numbers compare by value, whatever their type
    assertFalse(config.setConfig(data, id, hashMapOf("auto_pause_interval_seconds" to 0.0)))
    // a fractional interval passes the type check and reads as whole seconds
    assertTrue(config.setConfig(data, id, hashMapOf("auto_pause_interval_seconds" to 1.5)))
    assertEquals(1, config.autoPauseIntervalSeconds)
    // a null value changes nothing and keeps the call from failing
    assertTrue(config.setConfig(data, id, hashMapOf("translated_activity_type" to "walk", "unknown" to 1, "cleared" to null)))
    // Unknown keys are dropped, so toString shows only known settings.
    assertTrue(config.toString().contains("walk"))
    assertFalse(config.toString().contains("unknown"))
    // Reading the activity back shows the merged config was stored, with untouched keys such as
    // the started-notification text kept at their defaults.
    val stored = data.getActivity(id).config
    assertEquals("walk", stored.translatedActivityType)
    assertEquals("Relive is tracking your activity", stored.translatedNotificationStarted)
  }
}
