// Host stand-in: the device's media framework, reading and writing real MP4 files where Robolectric's shadows serve
// canned tracks and write raw bytes. The extractor is media3-inspector's MediaExtractorCompat, the muxer media3's
// MediaMuxerCompat (an MP4 of the tracks and samples given, at their times; codec-config buffers are the format's, not
// samples). The retriever reads a file's tracks through the extractor (size, rotation, duration, the bitrate of the
// samples) and throws for one it cannot read. A device would decode the frame it picks; here the frames of the
// videos the device holds are pictures it keeps, and the retriever picks one by its option as a device does.
package host

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.inspector.MediaExtractorCompat
import androidx.media3.muxer.MediaMuxerCompat
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt

@Implements(MediaExtractor::class)
class DeviceExtractor {
  private val extractor = MediaExtractorCompat(RuntimeEnvironment.getApplication())

  @Implementation
  protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = extractor.setDataSource(context, uri, headers)

  @Implementation
  protected fun getTrackCount() = extractor.trackCount

  /** A track's format as a device's extractor gives it, the frame rate a whole number. */
  @Implementation
  protected fun getTrackFormat(index: Int): MediaFormat = extractor.getTrackFormat(index).also {
    if (it.containsKey(MediaFormat.KEY_FRAME_RATE)) it.setInteger(MediaFormat.KEY_FRAME_RATE, MediaFormatUtil.getFloatFromIntOrFloat(it, MediaFormat.KEY_FRAME_RATE, 0f).roundToInt())
  }

  @Implementation
  protected fun selectTrack(index: Int) = extractor.selectTrack(index)

  @Implementation
  protected fun unselectTrack(index: Int) = extractor.unselectTrack(index)

  @Implementation
  protected fun seekTo(timeUs: Long, mode: Int) = extractor.seekTo(timeUs, mode)

  @Implementation
  protected fun advance() = extractor.advance()

  @Implementation
  protected fun readSampleData(buffer: ByteBuffer, offset: Int) = extractor.readSampleData(buffer, offset)

  @Implementation
  protected fun getSampleTrackIndex() = extractor.sampleTrackIndex

  @Implementation
  protected fun getSampleTime() = extractor.sampleTime

  @Implementation
  protected fun getSampleFlags() = extractor.sampleFlags

  @Implementation
  protected fun release() = extractor.release()
}

@Implements(MediaMetadataRetriever::class)
class DeviceRetriever {
  private var uri: Uri? = null
  private val metadata = HashMap<Int, String>()

  @Implementation
  protected fun setDataSource(path: String) = setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path).takeIf { it.scheme != null } ?: Uri.fromFile(File(path)))

  @Implementation
  protected fun setDataSource(context: Context, uri: Uri) {
    // the bitrate is that of all the tracks' samples over the duration
    var size = 0L
    val formats = extract(uri) { extractor ->
      (0 until extractor.trackCount).map { extractor.selectTrack(it); extractor.getTrackFormat(it) }
        .also { do size += extractor.sampleSize.coerceAtLeast(0) while (extractor.advance()) }
    }
    val durationUs = formats.maxOf { if (it.containsKey(MediaFormat.KEY_DURATION)) it.getLong(MediaFormat.KEY_DURATION) else 0L }
    metadata[MediaMetadataRetriever.METADATA_KEY_DURATION] = "${durationUs / 1000}"
    if (durationUs > 0) metadata[MediaMetadataRetriever.METADATA_KEY_BITRATE] = "${size * 8_000_000 / durationUs}"
    formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }?.let { metadata[MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO] = "yes" }
    formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }?.let {
      metadata[MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO] = "yes"
      metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH] = "${it.getInteger(MediaFormat.KEY_WIDTH)}"
      metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT] = "${it.getInteger(MediaFormat.KEY_HEIGHT)}"
      metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION] = "${it.getInteger(MediaFormat.KEY_ROTATION, 0)}"
    }
    this.uri = uri
  }

  @Implementation
  protected fun extractMetadata(key: Int): String? = metadata[key]

  /** The frame a device shows for a time: the sync frame before, after or nearest, or the nearest frame. */
  @Implementation
  protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
    val picture = pictures[uri?.path] ?: return null
    val frameUs = extract(uri!!) { extractor ->
      val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
      extractor.selectTrack(track)
      if (option == MediaMetadataRetriever.OPTION_CLOSEST) {
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var nearest = extractor.sampleTime
        while (extractor.advance() && extractor.sampleTime >= 0 && abs(extractor.sampleTime - timeUs) < abs(nearest - timeUs)) nearest = extractor.sampleTime
        nearest
      } else {
        extractor.seekTo(timeUs, option)
        extractor.sampleTime
      }
    }
    return if (frameUs < 0) null else picture(frameUs)
  }

  @Implementation
  protected fun release() {}

  private fun <T> extract(uri: Uri, read: (MediaExtractorCompat) -> T): T {
    val extractor = MediaExtractorCompat(RuntimeEnvironment.getApplication())
    try {
      extractor.setDataSource(RuntimeEnvironment.getApplication(), uri, null)
      return read(extractor)
    } catch (e: IOException) {
      throw IllegalArgumentException("setDataSource failed for $uri", e)
    } finally {
      extractor.release()
    }
  }

  companion object {
    /** The pictures of the videos the device holds, by path: the picture at a frame's time. */
    val pictures = ConcurrentHashMap<String, (Long) -> Bitmap>()
  }
}

@Implements(MediaMuxer::class)
class DeviceMuxer {
  private lateinit var muxer: MediaMuxerCompat

  @Implementation
  protected fun __constructor__(path: String, format: Int) {
    muxer = MediaMuxerCompat(path, format)
  }

  @Implementation
  protected fun addTrack(format: MediaFormat) = muxer.addTrack(format)

  @Implementation
  protected fun setOrientationHint(degrees: Int) = muxer.setOrientationHint(degrees)

  @Implementation
  protected fun start() = muxer.start()

  @Implementation
  protected fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
    muxer.writeSampleData(track, buffer.duplicate().limit(info.offset + info.size).position(info.offset), info)
  }

  @Implementation
  protected fun stop() = muxer.stop()

  @Implementation
  protected fun release() = muxer.release()
}
