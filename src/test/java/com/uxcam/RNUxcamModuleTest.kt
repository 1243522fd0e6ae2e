/*
 * Tests the React module by calling its methods by name with arguments packed into a JSONArray.
 * Effects are read either from the module's return values or from the UXCam.state() map. Recording
 * only starts after startWithConfiguration, so most tests start first. Consent, pause, session and
 * upload calls are then checked as sequences, because each result depends on the calls before it.
 * Verification events are checked with and without a registered listener.
 */
package com.uxcam

import host.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNUxcamModuleTest {
  private val host = Host(RuntimeEnvironment.getApplication())

  @After
  fun tearDown() = host.shutdown()

  private fun call(method: String, vararg args: Any?) = host.react.call("RNUxcam", method, JSONArray(args.toList()))

  /**
   * Starts with the app key "key-1" unless another is given.
   */
  private fun start(key: String = "key-1") = call("startWithConfiguration", JSONObject().put("userAppKey", key))

  private fun state(key: String) = UXCam.state()[key]

  @Test
  fun startsWithAConfiguration() {
    // Before any configuration the module reports that it is not recording.
    assertEquals(false, call("isRecording"))
    call("startWithConfiguration", JSONObject().put("userAppKey", "key-1")
      .put("occlusions", JSONArray().put(JSONObject().put("type", "blur").put("screens", JSONArray().put("Login")))))
    assertEquals("key-1", state("appKey"))
    // Configured occlusions are recorded by their type.
    assertEquals(listOf("blur"), state("occlusions"))
    assertEquals(true, call("isRecording"))
  }

  @Test
  fun recordsConsent() {
    call("optOutOfVideoRecording")
    call("optOutOfSchematicRecordings")
    assertEquals(listOf(false, false), listOf(call("optInVideoRecordingStatus"), call("optInSchematicRecordingStatus")))
    call("optIntoVideoRecording")
    call("optIntoSchematicRecordings")
    assertEquals(listOf(true, true), listOf(call("optInVideoRecordingStatus"), call("optInSchematicRecordingStatus")))
    start()
    // Opting out overall stops the current recording.
    call("optOutOverall")
    assertEquals(listOf(false, false), listOf(call("optInOverallStatus"), call("isRecording")))
    call("optInOverall")
    // Opting back in does not restart recording by itself; the new session does.
    call("startNewSession")
    assertEquals(listOf(true, true), listOf(call("optInOverallStatus"), call("isRecording")))
  }

  @Test
  fun pausesAndResumesRecording() {
    start()
    call("pauseScreenRecording")
    assertEquals(false, call("isRecording"))
    call("resumeScreenRecording")
    assertEquals(true, call("isRecording"))
  }

  @Test
  fun keepsIdentityAndProperties() {
    start()
    call("setUserIdentity", "rider-7")
    call("setUserProperty", "plan", "pro")
    call("setSessionProperty", "route", "coast")
    assertEquals(listOf("rider-7", mapOf("plan" to "pro"), mapOf("route" to "coast")), listOf(state("userIdentity"), state("userProperties"), state("sessionProperties")))
  }

  @Test
  fun logsEventsAndScreenNames() {
    start()
    call("logEvent", "saved", JSONObject().put("km", 12))
    call("logEvent", "shared", null)
    call("tagScreenName", "Feed")
    // The number 12 comes back as 12.0. A null properties argument is stored as an empty map.
    assertEquals(listOf(mapOf("name" to "saved", "properties" to mapOf("km" to 12.0)), mapOf("name" to "shared", "properties" to emptyMap<String, Any>())), state("events"))
    assertEquals(listOf("Feed"), state("screens"))
  }

  @Test
  fun occludesTextFieldsScreensViewsAndSettings() {
    start()
    // Creates a view with tag 21, so occludeSensitiveView has a view to find by tag.
    host.react.createView("DdPrivacyView", 21)
    call("occludeAllTextFields", true)
    call("occludeSensitiveScreen", true, false)
    call("occludeSensitiveView", 21, false)
    assertEquals(listOf(true, true, 1), listOf(state("occludeAllTextFields"), state("sensitiveScreen"), state("occludedViews")))
    call("unOccludeSensitiveView", 21)
    assertEquals(0, state("occludedViews"))
    val overlay = JSONObject().put("type", "overlay").put("screens", JSONArray().put("Map")).put("excludeMentionedScreens", true)
    call("applyOcclusion", overlay)
    assertEquals(listOf("overlay"), state("occlusions"))
    // Passes a copy parsed from the same text, so removal must match the occlusion by its contents
    // rather than by being the same object.
    call("removeOcclusion", JSONObject(overlay.toString()))
    assertEquals(emptyList<String>(), state("occlusions"))
  }

  @Test
  fun handlesSessionsAndPendingUploads() {
    start()
    call("startNewSession")
    call("startNewSession")
    // Two new sessions leave two pending. The count comes back as a Double.
    assertEquals(2.0, call("pendingSessionCount"))
    call("uploadPendingSession")
    // Uploading clears the pending count and adds both sessions to uploadedSessions.
    assertEquals(listOf(0.0, 2), listOf(call("pendingSessionCount"), state("uploadedSessions")))
    call("startNewSession")
    call("deletePendingUploads")
    call("stopSessionAndUploadData")
    // After the third session, deleting pending uploads and then stopping leaves nothing pending,
    // counts three uploads and ends recording.
    assertEquals(listOf(0.0, 3, false), listOf(call("pendingSessionCount"), state("uploadedSessions"), call("isRecording")))
    call("startNewSession")
    call("cancelCurrentSession")
    // Cancelling the current session leaves both counts as they were and stops recording.
    assertEquals(listOf(0.0, 3, false), listOf(call("pendingSessionCount"), state("uploadedSessions"), call("isRecording")))
  }

  @Test
  fun givesTheUserAndSessionUrls() {
    val rejected = call("urlForCurrentUser") as JSONObject
    // Before a start there is no user URL, and the call returns a rejection with code "no_url".
    assertEquals("no_url", rejected.getJSONObject("rejected").getString("code"))
    start("key-9")
    call("setUserIdentity", "rider-7")
    // The user URL is built from the app key and the user identity.
    assertEquals("uxcam-standin://key-9/user/rider-7", call("urlForCurrentUser"))
    assertEquals(true, (call("urlForCurrentSession") as String).startsWith("uxcam-standin://key-9/session/"))
  }

  @Test
  fun allowsShortBreaksForAnotherApp() {
    call("allowShortBreakForAnotherAppInMillis", 45000.0)
    // The 45000.0 millis sent from JavaScript is stored as a Long.
    assertEquals(45000L, state("shortBreakMillis"))
    call("allowShortBreakForAnotherApp", false)
    // Turning short breaks off sets the stored millis to 0.
    assertEquals(0L, state("shortBreakMillis"))
  }

  @Test
  fun sendsVerificationEventsOnlyToListeners() {
    start()
    // No event is sent while nothing listens.
    assertNull(host.events("UXCam_Verification_Event").firstOrNull())
    call("addListener", "UXCam_Verification_Event")
    start("")
    // Starting with an empty key sends one verification event whose success is false.
    assertEquals(false, host.events("UXCam_Verification_Event").single().getJSONObject("data").getBoolean("success"))
    call("removeListeners", 1.0)
    start()
    // After removeListeners, the next start adds no event, so the count stays at 1.
    assertEquals(1, host.events("UXCam_Verification_Event").size)
  }
}
