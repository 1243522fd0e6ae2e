/*
 * Tests the video manipulator module through a Host running under Robolectric. Each test makes a
 * context from a generated source video, calls the module's functions by their exported names, and
 * checks the returned info, the rendered files and the error codes. A context is released either
 * through host.release with its sharedObjectId or by calling sharedObjectDidRelease directly, and
 * any work still pending or started later must then end in CancellationException. The last test
 * reads a fake in-order source through BFrameAwareClipDataSource to check how clip time maps onto
 * source time.
 */
package cc.relive.video.manipulator.expo

import android.media.MediaFormat
import android.net.Uri
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.runtime.Runtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import host.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ReliveExpoVideoManipulatorTest {
  private val host = Host(RuntimeEnvironment.getApplication())
  /**
   * The source is 1280x720, 4000 ms long, at 3,000,000 bit/s, which are the values
   * givesTheInfoOfAVideo reads back.
   */
  private val video = host.device.video("ride.mp4", 1280, 720, 4000, 3_000_000).toString()

  @After
  fun tearDown() = host.shutdown()

  private fun context(source: String = video) = host.call("ReliveExpoVideoManipulator.manipulate", source) as VideoManipulatorContext

  /**
   * Builds a new context for every render, so no two tests share one.
   */
  private fun render(options: JSONObject) = host.call("ReliveExpoVideoManipulator.Context.renderAsync", context(), options)

  @Test
  fun givesTheInfoOfAVideo() {
    val info = host.present(host.call("ReliveExpoVideoManipulator.Context.getInfo", host.call("ReliveExpoVideoManipulator.Context.new", video))) as JSONObject
    assertEquals(listOf(1280, 720, 4000), listOf(info.getInt("width"), info.getInt("height"), info.getInt("durationMs")))
    // The tolerance of 30,000 is 1% of the 3,000,000 bit/s the video was made with.
    assertEquals(3_000_000.0, info.getDouble("bitrate"), 30_000.0)
    // Making a context for a file that does not exist does not throw; the error only appears when
    // getInfo is called.
    val missing = host.call("ReliveExpoVideoManipulator.Context.new", video.replace("ride", "missing"))
    assertThrows(IllegalArgumentException::class.java) { host.call("ReliveExpoVideoManipulator.Context.getInfo", missing) }
  }

  @Test
  fun rendersATrimmedAndCompressedCopy() {
    val options = JSONObject().put("trim", JSONObject().put("startTimeMs", 1000).put("endTimeMs", 3000))
      .put("compress", JSONObject().put("bitrate", 1_000_000).put("longestDimension", 640))
    // The trim keeps 1000 to 3000 ms, so 2000 ms. The longest side of 1280 drops to 640, a factor
    // of 0.5, so 720 becomes 360.
    val result = render(options) as Map<*, *>
    assertEquals(listOf(640, 360, 2000), listOf(result["width"], result["height"], result["durationMs"]))
    assertTrue(File(Uri.parse(result["uri"] as String).path!!).length() > 0)
  }

  @Test
  fun rejectsARenderWithNothingToDo() {
    assertEquals("ERR_VIDEO_NO_OPERATIONS", assertThrows(CodedException::class.java) { render(JSONObject()) }.code)
  }

  @Test
  fun rejectsATrimOutsideTheVideo() {
    // The trim ends at 4500 ms, past the source's 4000 ms.
    val trim = JSONObject().put("trim", JSONObject().put("startTimeMs", 3000).put("endTimeMs", 4500))
    assertEquals("ERR_VIDEO_INVALID_TRIM", assertThrows(CodedException::class.java) { render(trim) }.code)
    // or one that ends before it starts
    val backwards = JSONObject().put("trim", JSONObject().put("startTimeMs", 3000).put("endTimeMs", 1000))
    assertEquals("ERR_VIDEO_INVALID_TRIM", assertThrows(CodedException::class.java) { render(backwards) }.code)
  }

  @Test
  fun releasingTheContextCancelsItsTask() {
    // a source still loading when JavaScript releases the object
    val context = VideoManipulatorContext(Runtime(), ManipulatorTask(CoroutineScope(Dispatchers.IO)) { awaitCancellation() })
    host.release((host.present(context) as JSONObject).getInt("sharedObjectId"))
    assertThrows(CancellationException::class.java) { host.call("ReliveExpoVideoManipulator.Context.getInfo", context) }
    // and one that has loaded
    val loaded = context()
    host.call("ReliveExpoVideoManipulator.Context.getInfo", loaded)
    host.release((host.present(loaded) as JSONObject).getInt("sharedObjectId"))
    // Once released, even a context whose source has finished loading throws instead of answering.
    assertThrows(CancellationException::class.java) { host.call("ReliveExpoVideoManipulator.Context.getInfo", loaded) }
  }

  @Test
  fun releasingTheContextStopsItsTranscoding() {
    // A 20,000 ms source gives the render time to be cut off partway through writing.
    val context = context(host.device.video("long.mp4", 1280, 720, 20_000).toString())
    val folder = File(RuntimeEnvironment.getApplication().cacheDir, "VideoManipulator")
    // JavaScript drops the object once the render has written some of its file
    thread {
      // Polls every 10 ms until any file in the output folder is over 100,000 bytes, then releases
      // the context from this thread while the render is still running.
      while (folder.listFiles().orEmpty().none { it.length() > 100_000 }) Thread.sleep(10)
      context.sharedObjectDidRelease()
    }
    val options = JSONObject().put("compress", JSONObject().put("bitrate", 1_000_000).put("longestDimension", 640))
    assertThrows(CancellationException::class.java) { host.call("ReliveExpoVideoManipulator.Context.renderAsync", context, options) }
    // Exactly one output file must be left; single() throws on zero or more than one.
    val output = folder.listFiles()!!.single()
    host.device.advance(500)
    val size = output.length()
    host.device.advance(1000)
    // The file's length stays the same between the two advances, so nothing writes to it after
    // cancellation.
    assertEquals(size, output.length())
  }

  /** A source with a frame every 100 ms for 5 s, read in order. */
  private class Frames : DataSource {
    var position = 0L
    val seeks = mutableListOf<Long>()

    override fun initialize() {}
    override fun deinitialize() {}
    override fun isInitialized() = true
    override fun getOrientation() = 0
    override fun getLocation(): DoubleArray? = null
    override fun getDurationUs() = 5_000_000L
    override fun getTrackFormat(type: TrackType): MediaFormat? = null
    override fun selectTrack(type: TrackType) {}
    override fun seekTo(desiredPositionUs: Long) = desiredPositionUs.also { position = it; seeks += it }
    override fun canReadTrack(type: TrackType) = true
    override fun readTrack(chunk: DataSource.Chunk) {
      chunk.timeUs = position
      chunk.render = true
      position += 100_000
    }
    override fun getPositionUs() = position
    override fun isDrained() = position >= 5_000_000
    override fun releaseTrack(type: TrackType) {}
  }

  @Test
  fun clipsTheSourceTimeline() {
    val frames = Frames()
    val clip = BFrameAwareClipDataSource(frames, 1_000_000, 2_000_000, headroomUs = 500_000)
    // The clip's duration is its end minus its start: 2,000,000 − 1,000,000.
    assertEquals(1_000_000, clip.durationUs)
    assertTrue(clip.canReadTrack(TrackType.VIDEO))
    // By this point the source has been sought exactly once, to the clip's start.
    assertEquals(listOf(1_000_000L), frames.seeks)
    // positionUs is measured from the clip's start, so it begins at 0.
    assertEquals(0, clip.positionUs)
    val rendered = mutableListOf<Long>()
    while (!clip.isDrained) {
      val chunk = DataSource.Chunk()
      clip.readTrack(chunk)
      if (chunk.render) rendered += chunk.timeUs
    }
    // Only the ten frames from 1,000,000 to 1,900,000 µs come back with render set, and they keep
    // the source's timestamps.
    assertEquals((10 until 20).map { it * 100_000L }, rendered)
    // read on through the headroom, reported at the clip's end
    assertEquals(2_500_000, frames.position)
    assertEquals(1_000_000, clip.positionUs)
    // A seek to clip time 500,000 returns 500,000 and moves the source to the start plus that,
    // 1,500,000.
    assertEquals(500_000, clip.seekTo(500_000))
    assertEquals(1_500_000, frames.seeks.last())
    assertFalse(clip.isDrained)
  }
}
