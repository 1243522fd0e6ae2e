/*
 * Runs the encoder module under Robolectric through a Host and checks what its JavaScript-facing
 * calls return. Each test gets a GL context id from the GL object manager, then calls start,
 * add-frame and finish by name. The success test reads the finished MP4 back with MediaExtractor.
 * The failure tests expect a coded rejection with an exact message. `host` is reassigned in one
 * test, so tearDown shuts down whichever host is current.
 */
package expo.modules.skyhawkexpoglvideoencoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import host.Device
import host.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZenladorExpoGlVideoEncoderModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private var host = Host(app)

  @After
  fun tearDown() = host.shutdown()

  private val options = JSONObject().put("width", 1280).put("height", 720).put("bitrate", 2_000_000).put("fps", 30)

  private fun call(function: String, vararg args: Any?) = host.call("ZenladorExpoGlVideoEncoder.$function", *args)

  /**
   * The returned map's exglCtxId is the context id that every encoder call takes first.
   */
  private fun context() = (host.call("ExponentGLObjectManager.createContextAsync") as Map<*, *>)["exglCtxId"] as Int

  /**
   * The call must fail with Host.Rejection, carrying E_CODE and exactly this message.
   */
  private fun rejected(message: String, function: String, vararg args: Any?) {
    val rejection = assertThrows(Host.Rejection::class.java) { call(function, *args) }
    assertEquals(E_CODE, rejection.code)
    assertEquals(message, rejection.message)
  }

  @Test
  fun encodesFramesOfAGlContextIntoAnMp4() {
    val id = context()
    assertEquals(true, call("startEncodingAsync", id, options))
    for (time in listOf(0, 33, 66)) assertEquals(true, call("addCurrentFrameAtPresentationTimeAsync", id, time))
    val result = call("finishEncodingAsync", id) as Bundle
    // The duration equals the last timestamp given, 66, not 66 plus one frame interval.
    assertEquals(listOf(1280, 720, 66), listOf(result.getInt("width"), result.getInt("height"), result.getInt("duration")))
    // the file's video track holds the frames given, at the times given
    val extractor = MediaExtractor().apply { setDataSource(app, Uri.fromFile(File(result.getString("uri")!!)), null) }
    assertEquals(1280, extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_WIDTH))
    extractor.selectTrack(0)
    // Sample times are read until sampleTime turns negative at the track's end. They are in
    // microseconds, so 33 ms gives 33_000.
    assertEquals(listOf(0L, 33_000L, 66_000L), generateSequence { extractor.sampleTime.takeIf { it >= 0 }?.also { extractor.advance() } }.toList())
    // the id is free again
    assertEquals(true, call("startEncodingAsync", id, options))
  }

  @Test
  fun rejectsFramesThatDoNotMoveForward() {
    val id = context()
    call("startEncodingAsync", id, options)
    call("addCurrentFrameAtPresentationTimeAsync", id, 40)
    // A repeat of 40 is refused, so timestamps must strictly increase.
    rejected("Timestamp values needs to be monotonically increasing", "addCurrentFrameAtPresentationTimeAsync", id, 40)
  }

  @Test
  fun rejectsASecondEncodingOfOneContext() {
    val id = context()
    call("startEncodingAsync", id, options)
    rejected("Concurrent encoding of single context is not supported.", "startEncodingAsync", id, options)
  }

  @Test
  fun rejectsFramesAndFinishWithoutAnEncoder() {
    // No encoder was ever started for id 5 on this host.
    rejected("Error while adding frame to not existing encoder.", "addCurrentFrameAtPresentationTimeAsync", 5, 0)
    rejected("Can't stop not existing encoder", "finishEncodingAsync", 5)
  }

  @Test
  fun rejectsAContextThatDoesNotExist() {
    // Context ids count up from 1, so 42 is never created here.
    rejected("Something went wrong creating instance of GLVideoEncoder", "startEncodingAsync", 42, options)
  }

  @Test
  fun rejectsEverythingWithoutOpenGlEs3() {
    // The old host's services and JS thread end before the replacement is built.
    host.shutdown()
    host = Host(app, Device(app).also { it.glEsVersion(0x20000) })
    // Context creation still succeeds at ES 2.0; only the encoder calls refuse.
    val id = context()
    rejected("Support for OpenGL ES 3.0 is required", "startEncodingAsync", id, options)
    rejected("Support for OpenGL ES 3.0 is required", "addCurrentFrameAtPresentationTimeAsync", id, 0)
    rejected("Support for OpenGL ES 3.0 is required", "finishEncodingAsync", id)
  }
}
