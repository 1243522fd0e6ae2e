/*
 * Robolectric tests of how the app imports track files that are opened or shared with it. Each
 * test builds an intent from JSON file specs, opens it on the host's simulated device and reads a
 * JSON report of the resulting activity. In that report, inbox maps file names in the app's Inbox
 * to their contents, started lists launched intents, finished tells whether the activity ended,
 * and permissionRequested lists asked permissions. The tests cover VIEW, EDIT, SEND and
 * SEND_MULTIPLE, name cleaning, skipping the app's own files, the fallback to MAIN, the
 * read-permission round trip and a failed copy.
 */
package cc.relive.reliveapp

import android.content.Intent
import android.net.Uri
import host.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class GPXImporterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host(app)

  @After
  fun tearDown() = host.shutdown()

  /**
   * text defaults to the name, so an inbox entry's value shows which file was copied. In these
   * tests, external marks a file that needs read permission, and own marks a file of the app
   * itself.
   */
  private fun file(name: String, mime: String = "application/gpx+xml", text: String = name, external: Boolean = false, own: Boolean = false) =
    JSONObject().put("name", name).put("mime", mime).put("text", text).put("external", external).put("own", own)

  /**
   * The intent's type comes from the first file's mime, so a mixed SEND_MULTIPLE carries the first
   * type; at least one file is required, since first() throws on none.
   */
  private fun send(action: String, vararg files: JSONObject): JSONObject {
    val spec = JSONObject().put("action", action).put("type", files.first().getString("mime")).put("files", JSONArray(files.toList()))
    return host.report(host.device.open(host.intent(spec)))
  }

  /**
   * Answers the pending permission dialog on the current activity, then reports on that same
   * activity; it requires an activity to exist.
   */
  private fun answer(granted: Boolean) = host.report(host.activity!!.also { host.device.answerPermissionRequest(it, granted) })

  /**
   * Turns the report's inbox object into a Kotlin map from file name to contents, for direct
   * equality checks.
   */
  private fun JSONObject.inbox() = getJSONObject("inbox").let { inbox -> inbox.keys().asSequence().associateWith { inbox.getString(it) } }

  /** The file the deep link hands to the app, as a path in the app's Inbox. */
  private fun JSONObject.linked(): String {
    // The deep link is the first started intent; it must target APP_PACKAGE and carry a data
    // string beginning with the file-import prefix.
    val link = getJSONArray("started").getJSONObject(0)
    assertEquals(APP_PACKAGE, link.getString("package"))
    val prefix = "$APP_PACKAGE:///file-import/"
    assertTrue(link.getString("data").startsWith(prefix))
    // The rest of the data is URL-decoded, parsed as a URI and cut after /files/, e.g. a path
    // ending in /files/Inbox/ride.gpx yields Inbox/ride.gpx.
    return Uri.parse(Uri.decode(link.getString("data").removePrefix(prefix))).path!!.substringAfter("/files/")
  }

  @Test
  fun opensAFile() {
    val report = send("VIEW", file("ride.gpx"))
    assertEquals(mapOf("ride.gpx" to "ride.gpx"), report.inbox())
    assertEquals("Inbox/ride.gpx", report.linked())
    assertTrue(report.getBoolean("finished"))
  }

  @Test
  fun editsAFile() {
    // A tcx mime type keeps the tcx extension in the Inbox name.
    assertEquals("Inbox/walk.tcx", send("EDIT", file("walk.tcx", "application/vnd.garmin.tcx+xml")).linked())
  }

  @Test
  fun takesOneSharedFile() {
    val report = send("SEND", file("run.fit", "application/vnd.ant.fit"))
    assertEquals(mapOf("run.fit" to "run.fit"), report.inbox())
  }

  @Test
  fun takesSeveralSharedFilesAndLinksTheLast() {
    val report = send("SEND_MULTIPLE", file("a.gpx"), file("b.gpx"), file("c.gpx"))
    assertEquals(setOf("a.gpx", "b.gpx", "c.gpx"), report.inbox().keys)
    // With several files, the deep link names the last one, c.gpx.
    assertEquals("Inbox/c.gpx", report.linked())
  }

  @Test
  fun skipsFilesOfTheAppItself() {
    val report = send("SEND_MULTIPLE", file("mine.gpx", own = true), file("theirs.gpx"))
    assertEquals(setOf("theirs.gpx"), report.inbox().keys)
  }

  @Test
  fun cleansNamesAndTakesTheExtensionFromTheMimeType() {
    // Characters such as : and * are dropped, fit and fits types give .fit, and xml or plain text
    // fall back to .gpx, e.g. morning:ride* with the fit type becomes morningride.fit.
    val report = send("SEND_MULTIPLE", file("morning:ride*", "application/vnd.ant.fit"), file("lap", "image/fits"), file("route", "text/xml"), file("x", "text/plain"))
    assertEquals(setOf("morningride.fit", "lap.fit", "route.gpx", "x.gpx"), report.inbox().keys)
  }

  @Test
  fun opensTheAppWhenNothingTakesTheLink() {
    // When no activity accepts deep links, the import falls back to exactly one MAIN intent.
    host.device.appActivity(takesDeepLinks = false)
    val started = send("VIEW", file("ride.gpx")).getJSONArray("started")
    assertEquals(1, started.length())
    assertEquals("android.intent.action.MAIN", started.getJSONObject(0).getString("action"))
  }

  @Test
  fun asksForReadPermissionAndGoesOnWhenGranted() {
    // Only b.gpx needs permission, so a.gpx is copied at once and the activity stays open;
    // granting then copies b.gpx and links it as the last file.
    val asked = send("SEND_MULTIPLE", file("a.gpx"), file("b.gpx", external = true))
    assertEquals("[\"android.permission.READ_EXTERNAL_STORAGE\"]", asked.getJSONArray("permissionRequested").toString())
    assertFalse(asked.getBoolean("finished"))
    assertEquals(setOf("a.gpx"), asked.inbox().keys)
    val granted = answer(true)
    assertEquals(setOf("a.gpx", "b.gpx"), granted.inbox().keys)
    assertEquals("Inbox/b.gpx", granted.linked())
  }

  @Test
  fun opensTheAppWhenReadPermissionIsDenied() {
    send("SEND", file("b.gpx", external = true))
    val denied = answer(false)
    assertTrue(denied.inbox().isEmpty())
    assertEquals("android.intent.action.MAIN", denied.getJSONArray("started").getJSONObject(0).getString("action"))
    // a request that is interrupted answers with no results
    send("SEND", file("c.gpx", external = true))
    // Empty permission and result arrays stand for an interrupted request, which must be handled
    // like a denial and start MAIN.
    host.activity!!.onRequestPermissionsResult(PERMISSION_REQUEST_CODE, emptyArray(), IntArray(0))
    assertEquals("android.intent.action.MAIN", host.report(host.activity!!).getJSONArray("started").getJSONObject(0).getString("action"))
  }

  @Test
  fun asksForReadPermissionWhenAFileCannotBeOpened() {
    // A raw file URI under /sdcard is read only with permission, so the importer asks for it and
    // copies nothing yet.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File("/sdcard/Download/ride.gpx")), "application/gpx+xml")
    val report = host.report(host.device.open(intent.addCategory(Intent.CATEGORY_DEFAULT)))
    assertEquals("[\"android.permission.READ_EXTERNAL_STORAGE\"]", report.getJSONArray("permissionRequested").toString())
    assertTrue(report.inbox().isEmpty())
  }

  @Test
  fun importsNothingWhenACopyFails() {
    // a file over the 50Mb limit is not read whole
    val uri = host.device.documents.add("huge.gpx", "application/gpx+xml", ByteArray(50 * 1024 * 1024 + 1), false)
    val intent = Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri)
    // The IOException escapes open, and the checks after it require an empty or absent Inbox and
    // no started activity.
    assertThrows(IOException::class.java) { host.device.open(intent.addCategory(Intent.CATEGORY_DEFAULT)) }
    // list() returns null when the directory was never created, which isNullOrEmpty accepts as
    // well.
    assertTrue(File(app.applicationInfo.dataDir, "files/Inbox").list().isNullOrEmpty())
    assertNull(shadowOf(app).nextStartedActivity)
  }

  private companion object {
    const val APP_PACKAGE = "cc.relive.reliveapp"
  }
}
