/*
 * Checks the upgrade of a version 3 activity database. The test writes the old schema and rows by
 * hand and marks the file as version 3, then opens it through DataManager so that the helper
 * migrates it. It then checks the states derived for the old activities, the mapped activity type
 * and the bearing of the last location.
 */
package cc.relive.tracker.android.database

import android.database.sqlite.SQLiteDatabase
import cc.relive.tracker.android.session.TrackerStateName
import host.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerDatabaseHelperTest {
  private val app = RuntimeEnvironment.getApplication()

  init {
    Device(app).shutdown()
  }

  @Test
  fun upgradesASchemaThreeDatabase() {
    // The old file goes to the path the helper opens, with parent directories created first
    // because a fresh app has no databases directory.
    val file = app.getDatabasePath("ActivityDatabase.db").also { it.parentFile!!.mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      db.execSQL("CREATE TABLE activities (_id INTEGER PRIMARY KEY, activity_type TEXT, time_start TIMESTAMP, time_stop TIMESTAMP)")
      db.execSQL("CREATE TABLE datapoints (_id INTEGER PRIMARY KEY, activity_id INTEGER, time INTEGER, lat REAL, lon REAL, alt REAL, speed REAL, hor_accuracy REAL, course REAL, is_paused INTEGER, distance_meters REAL, moving_time INTEGER, elevation_gain INTEGER, moving_distance REAL)")
      // Activity 1 has a start and no stop, activity 2 has both, and activity 3 has a zero start,
      // covering the cases the derived states depend on.
      db.execSQL("INSERT INTO activities VALUES (1, 'ride', 1000, NULL), (2, 'run', 1000, 2000), (3, 'hike', 0, NULL)")
      db.execSQL("INSERT INTO datapoints VALUES (1, 1, 1500, 52.0, 4.0, 10.0, 3.0, 5.0, 90.0, 0, 0.0, 0, 0, 0.0)")
      db.version = 3
    }
    val data = DataManager.getInstance(app)
    val states = data.allActivities.associate { it.activityID to it.state }
    // an activity started and not stopped was in progress
    assertEquals(mapOf("1" to TrackerStateName.Paused, "2" to TrackerStateName.Prepared, "3" to TrackerStateName.Prepared), states)
    // The old type ride comes back as the config type cycling.
    assertEquals("cycling", data.getActivity("1").config.translatedActivityType)
    // The old course column reappears as the last location's bearing, 90.
    assertEquals(90f, data.getLastLocation("1").bearing)
  }
}
