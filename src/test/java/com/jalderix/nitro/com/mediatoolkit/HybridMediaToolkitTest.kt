/*
 * Tests the media toolkit object exposed through the Host's nitro objects, using a generated
 * 400x300 JPEG and a 640x360, 4000 ms video. Each call returns a Promise, which run awaits and
 * failure turns into its exception. Results are checked against the written files: sizes, MIME
 * types, durations, and pixel colours sampled from known quarters of the photo. Graphics run in
 * native mode, so decoded bitmaps hold real pixels for those colour checks.
 */
package com.jalderix.nitro.com.mediatoolkit

import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.jalderix.nitro.core.Promise
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HybridMediaToolkitTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host(app)
  private val toolkit = host.nitro.objects["MediaToolkit"] as HybridMediaToolkit

  /** 400x300: red, green / blue, white quarters. */
  private val photo = Uri.fromFile(host.device.image("photo.jpg", 400, 300)).toString()
  private val video = host.device.video("ride.mp4", 640, 360, 4000).toString()

  @After
  fun tearDown() = host.shutdown()

  /**
   * Blocks until the Promise settles and returns its value; a failed Promise throws out of here.
   */
  private fun <T> run(job: () -> Promise<T>): T = host.device.call { runBlocking { job().await() } }

  /**
   * Returns the exception a Promise fails with, or null if it succeeds.
   */
  private fun failure(job: () -> Promise<*>) = runCatching { host.device.call { runBlocking { job().await() } } }.exceptionOrNull()

  private fun bitmap(result: MediaResult) = BitmapFactory.decodeFile(Uri.parse(result.uri).path)

  /** The mime of the bytes written, and of the file's name, as the result names them. */
  private fun assertWrittenAs(mime: String, extension: String, result: MediaResult) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(Uri.parse(result.uri).path, bounds)
    assertEquals(listOf(mime, mime, extension), listOf(bounds.outMimeType, result.mime, result.uri.substringAfterLast('.')))
  }

  private fun assertColour(expected: Int, actual: Int) {
    // Checks the blue, green and red bytes (shifts 0, 8, 16) separately, each within 40. Alpha is
    // not compared.
    for (shift in listOf(0, 8, 16)) assertEquals(expected shr shift and 0xFF, actual shr shift and 0xFF, 40)
  }

  /**
   * An Int overload of assertEquals with a tolerance, used by assertColour.
   */
  private fun assertEquals(expected: Int, actual: Int, tolerance: Int) =
    assertTrue("expected $expected ± $tolerance, was $actual", Math.abs(expected - actual) <= tolerance)

  @Test
  fun readsAPhotosMetadataAndExif() {
    val file = File(Uri.parse(photo).path!!)
    ExifInterface(file.path).apply {
      setAttribute(ExifInterface.TAG_MAKE, "Relive")
      setAttribute(ExifInterface.TAG_MODEL, "R1")
      setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:06:01 10:00:00")
      setAttribute(ExifInterface.TAG_GPS_LATITUDE, "13/1,24/1,0/1")
      setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
      setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "4/1,15/1,0/1")
      setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
      setAttribute(ExifInterface.TAG_F_NUMBER, "2.8")
      setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01")
      setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200")
      setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "4/1")
      saveAttributes()
    }
    val metadata = run { toolkit.getMediaMetadata(photo) }
    // The expected location is copied from the result itself, so it is checked only by the two
    // asserts below.
    assertEquals(MediaMetadata("image", 400.0, 300.0, file.length().toDouble(), 0.0, "image/jpeg", "Relive", "R1", "2026:06:01 10:00:00",
      metadata.location, 2.8, 0.01, 200.0, 4.0), metadata)
    // read as doubles: 13.4, not the float 13.399999618530273
    assertEquals(13.4, metadata.location!!.latitude, 1e-9)
    // From degrees, minutes and seconds: 13 + 24/60 = 13.4 and 4 + 15/60 = 4.25.
    assertEquals(4.25, metadata.location!!.longitude, 1e-9)
  }

  @Test
  fun readsImagesByEscapedFileAndAssetUris() {
    // The space in the file name is escaped in the file URI, so the toolkit has to decode it
    // before opening the file.
    val spaced = Uri.fromFile(host.device.image("my photo.jpg", 40, 30)).toString()
    assertEquals(40.0, run { toolkit.getMediaMetadata(spaced) }.width, 0.0)
    // an asset the device holds, in a folder named after the two slashes
    assertEquals("image/png", run { toolkit.getMediaMetadata("asset://images/android-logo-mask.png") }.mime)
  }

  @Test
  fun readsAVideosMetadata() {
    val metadata = run { toolkit.getMediaMetadata(video) }
    assertEquals(listOf("video", 640.0, 360.0, 4000.0, "video/mp4"), listOf(metadata.type, metadata.width, metadata.height, metadata.duration, metadata.mime))
  }

  @Test
  fun takesAThumbnailAtATime() {
    // the key frame nearest 1.6 s is the one at 2 s, its quarters turned on by two
    val thumbnail = run { toolkit.getThumbnail(video, ThumbnailOptions(1600.0, 70.0, 320.0, null, null)) }
    assertEquals(listOf(320.0, 180.0, 4000.0), listOf(thumbnail.width, thumbnail.height, thumbnail.duration))
    // Pixel (80, 45) lies in the top-left quarter of the 320x180 thumbnail.
    assertColour(Color.BLUE, BitmapFactory.decodeFile(Uri.parse(thumbnail.uri).path).getPixel(80, 45))
  }

  @Test
  fun processesAnImage() {
    // a LUT that inverts colours
    val lut = File(app.filesDir, "invert.cube").also {
      // Writes a LUT of size 2: eight lines, each 1 minus a bit of i. For example, i = 0 gives "1
      // 1 1" and i = 7 gives "0 0 0".
      it.writeText("TITLE \"invert\"\nLUT_3D_SIZE 2\n" + (0 until 8).joinToString("\n") { i -> "${1 - i % 2} ${1 - i / 2 % 2} ${1 - i / 4}" })
    }
    // Crops the red top-left 200x150 quarter, flips it, and turns it 90°, so the output is
    // 150x200. The path's .png extension sets the format.
    val options = ProcessImageOptions(0.0, 0.0, 200.0, 150.0, "horizontal", 90.0, lut.path, File(app.filesDir, "out.png").path, null)
    val result = run { toolkit.processImage(photo, options) }
    assertEquals(listOf(150.0, 200.0, "image/png"), listOf(result.width, result.height, result.mime))
    // the red quarter, inverted
    assertColour(Color.CYAN, bitmap(result).getPixel(75, 100))
  }

  @Test
  fun compressesAnImageWithRoundCorners() {
    // At 100 wide, the 4:3 photo is 75 high. Pixel (25, 18) falls in its red top-left quarter, and
    // a corner radius of 20 leaves pixel (0, 0) fully transparent.
    val result = run { toolkit.compressImage(photo, CompressImageOptions(60.0, 100.0, null, "png", null, 20.0)) }
    assertEquals(listOf(100.0, 75.0), listOf(result.width, result.height))
    val image = bitmap(result)
    assertEquals(0, Color.alpha(image.getPixel(0, 0)))
    assertColour(Color.RED, image.getPixel(25, 18))
    // no format: the path's extension names it
    assertWrittenAs("image/png", "png", run { toolkit.compressImage(photo, CompressImageOptions(null, null, null, null, "${app.filesDir}/small.png", null)) })
  }

  @Test
  fun rotatesFlipsAndCropsImages() {
    val rotated = bitmap(run { toolkit.rotateImage(photo, RotateOptions(90.0, null, null)) })
    assertEquals(listOf(300, 400), listOf(rotated.width, rotated.height))
    // A clockwise turn puts the source's bottom-left, blue, at the top-left. A horizontal flip
    // puts the top-right, green, there.
    assertColour(Color.BLUE, rotated.getPixel(20, 20))
    val flipped = bitmap(run { toolkit.flipImage(photo, FlipOptions("horizontal", null, null)) })
    assertColour(Color.GREEN, flipped.getPixel(20, 20))
    val cropped = bitmap(run { toolkit.cropImage(photo, CropOptions(200.0, 150.0, 200.0, 150.0, null, null)) })
    assertEquals(listOf(200, 150), listOf(cropped.width, cropped.height))
    // The crop at (200, 150), size 200x150, is the white bottom-right quarter.
    assertColour(Color.WHITE, cropped.getPixel(100, 75))
    // round corners need PNG: a .jpg path is written and named as PNG
    assertWrittenAs("image/png", "png", run { toolkit.rotateImage(photo, RotateOptions(90.0, "${app.filesDir}/turned.jpg", 10.0)) })
    // Without round corners, a .jpg path keeps JPEG.
    assertWrittenAs("image/jpeg", "jpg", run { toolkit.flipImage(photo, FlipOptions("vertical", "${app.filesDir}/flipped.jpg", null)) })
  }

  @Test
  fun splitsAnImageIntoTiles() {
    val folder = File(app.filesDir, "tiles")
    val tiles = run { toolkit.splitImage(photo, SplitImageOptions(2.0, 2.0, "png", null, folder.path, "part")) }
    // Tiles are named prefix_row_column and listed row by row. Each is 200x150, so their centres
    // show red, green, blue and white in that order.
    assertEquals(listOf("part_0_0.png", "part_0_1.png", "part_1_0.png", "part_1_1.png"), tiles.map { File(Uri.parse(it.uri).path!!).name })
    val colours = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)
    tiles.forEachIndexed { i, tile ->
      assertEquals(listOf(200.0, 150.0), listOf(tile.width, tile.height))
      assertColour(colours[i], bitmap(tile).getPixel(100, 75))
    }
  }

  @Test
  fun rejectsWhatCannotBeDone() {
    val missing = "file://${app.filesDir}/missing.jpg"
    // Each call breaks one bound: a missing file; a crop from x 300 with width 200 on a 400-wide
    // photo; a trim from 5 s on a 4 s video; a video crop from x 600 with width 100 on a 640-wide
    // video; speed 0; no videos to join.
    assertTrue(failure { toolkit.compressImage(missing, CompressImageOptions(null, null, null, null, null, null)) } is MediaToolkitException.InvalidInput)
    assertTrue(failure { toolkit.cropImage(photo, CropOptions(300.0, 0.0, 200.0, 100.0, null, null)) } is MediaToolkitException.InvalidInput)
    assertTrue(failure { toolkit.trimVideo(video, TrimOptions(5.0, 6.0, null)) } is MediaToolkitException.InvalidInput)
    assertTrue(failure { toolkit.cropVideo(video, VideoCropOptions(600.0, 0.0, 100.0, 100.0, null)) } is MediaToolkitException.InvalidInput)
    assertTrue(failure { toolkit.changeVideoSpeed(video, SpeedOptions(0.0, null)) } is MediaToolkitException.InvalidInput)
    assertTrue(failure { toolkit.concatVideos(arrayOf(), "${app.filesDir}/all.mp4") } is MediaToolkitException.InvalidInput)
  }

  private fun assertVideo(width: Double, height: Double, durationMs: Double, mime: String, result: MediaResult) {
    assertEquals(listOf(width, height, mime), listOf(result.width, result.height, result.mime))
    // Duration may differ by up to 50 ms, while the reported size must equal the file's length
    // exactly.
    assertEquals(durationMs, result.duration, 50.0)
    assertEquals(File(Uri.parse(result.uri).path!!).length().toDouble(), result.size, 0.0)
  }

  @Test
  fun copiesAClipWithoutEncoding() {
    val trimmed = run { toolkit.trimVideo(video, TrimOptions(0.0, 2.0, null)) }
    assertVideo(640.0, 360.0, 2000.0, "video/mp4", trimmed)
    // No encoder is named, because the trim copies the clip without encoding.
    assertEquals(null, trimmed.encoder)
    // turned clockwise, as rotateImage turns, and of the size as shown
    val turned = run { toolkit.rotateVideo(video, RotateOptions(90.0, null, null)) }
    assertVideo(360.0, 640.0, 4000.0, "video/mp4", turned)
    val retriever = MediaMetadataRetriever().apply { setDataSource(Uri.parse(turned.uri).path) }
    // The rotated video reports its displayed size, 360x640, and carries rotation metadata of 90.
    assertEquals("90", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
  }

  @Test
  fun decodesCropsAndEncodesAClip() {
    // Trim times are in seconds: 1.0 to 2.0 gives 1000 ms.
    val cropped = run { toolkit.trimAndCropVideo(video, TrimAndCropOptions(1.0, 2.0, 0.0, 0.0, 320.0, 180.0, null)) }
    assertVideo(320.0, 180.0, 1000.0, "video/mp4", cropped)
    // Cropping needs decoding, so this result names the encoder that wrote it.
    assertEquals("host.avc.encoder", cropped.encoder)
  }

  @Test
  fun extractsTheSoundOfAVideo() {
    val sound = run { toolkit.extractAudio(video, ExtractAudioOptions("${app.filesDir}/sound.m4a")) }
    // An audio-only result reports a width and height of 0 and an audio/mp4 MIME type.
    assertVideo(0.0, 0.0, 4000.0, "audio/mp4", sound)
  }
}
