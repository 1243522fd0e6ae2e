package cc.relive.video.manipulator.expo

import android.content.Context
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource
import com.otaliastudios.transcoder.source.UriDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.strategy.RemoveTrackStrategy
import com.otaliastudios.transcoder.strategy.TrackStrategy
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Re-encodes the source into a fresh MP4 at a random path, applying the optional trim and
 * compression; with neither set it still transcodes.
 */
class VideoEncodeTransformer(
  private val trim: TrimOptions?,
  private val compress: CompressOptions?,
  private val context: Context
) : VideoTransformer {

  override suspend fun transform(source: Uri): VideoTransformerResult {
    val uriDataSource = UriDataSource(context, source)
    // wrapWithTrim and the frame-rate lookup read duration and track formats from this source, so
    // it must be initialized before wrapping.
    uriDataSource.initialize()
    val trimmedDataSource: DataSource
    val destinationPath: String
    try {
      trimmedDataSource = wrapWithTrim(uriDataSource)
      destinationPath = FileUtils.generateRandomOutputPath(context, VideoFormat.MP4)
    } catch (e: Throwable) {
      // The transcoder releases the source once it has it; until then it is released here.
      uriDataSource.deinitialize()
      throw e
    }

    // Each listener callback resumes the continuation once; a transcoder-side cancel surfaces as
    // CancellationException, failures as their own exception. A cancelled caller stops the
    // transcoding.
    return suspendCancellableCoroutine { continuation ->
      val transcoding = Transcoder
        .into(destinationPath)
        .addDataSource(trimmedDataSource)
        .setVideoTrackStrategy(buildVideoStrategy(trimmedDataSource, source))
        .setAudioTrackStrategy(buildAudioStrategy())
        .setListener(object : TranscoderListener {
          override fun onTranscodeProgress(progress: Double) {
          }

          override fun onTranscodeCompleted(successCode: Int) {
            continuation.resume(readResultMetadata(destinationPath))
          }

          override fun onTranscodeCanceled() {
            continuation.resumeWithException(
              CancellationException("Video transcoding was cancelled")
            )
          }

          override fun onTranscodeFailed(exception: Throwable) {
            continuation.resumeWithException(exception)
          }
        })
        .transcode()
      continuation.invokeOnCancellation { transcoding.cancel(true) }
    }
  }

  private fun wrapWithTrim(data: DataSource): DataSource {
    if (trim == null) return data
    // Rounded up to whole milliseconds so an end time equal to the full length passes, e.g.
    // 10_000_500 us gives 10_001 ms.
    val durationMs = ceil(data.durationUs / 1_000.0).toInt()
    if (trim.startTimeMs < 0 || trim.endTimeMs > durationMs || trim.endTimeMs <= trim.startTimeMs) {
      throw VideoInvalidTrimException()
    }
    // The end is clamped because endTimeMs may be the rounded-up duration: 10_001 ms is 10_001_000
    // us, so it is cut back to 10_000_500 us.
    return BFrameAwareClipDataSource(
      data,
      trim.startTimeMs * 1_000L,
      min(trim.endTimeMs * 1_000L, data.durationUs)
    )
  }

  private fun buildVideoStrategy(source: DataSource, sourceUri: Uri): TrackStrategy {
    if (compress == null) {
      // No compression - use default strategy but preserve frame rate
      val builder = DefaultVideoStrategy.Builder()

      // Preserve frame rate when no compression is applied
      val sourceFrameRate = extractSourceFrameRate(source, sourceUri)
      if (sourceFrameRate != null) {
        builder.frameRate(sourceFrameRate)
      }

      return builder.build()
    } else {
      // Compression requested - preserve frame rate unless custom frame rate is specified
      val frameRate = compress.frameRate ?: extractSourceFrameRate(source, sourceUri)

      // Bounding both sides by longestDimension keeps the longer edge within it in either
      // orientation.
      val builder = DefaultVideoStrategy.atMost(
        compress.longestDimension,
        compress.longestDimension
      ).bitRate(compress.bitrate)

      // Set frame rate - either source frame rate or custom specified
      if (frameRate != null) {
        builder.frameRate(frameRate)
      }

      return builder.build()
    }
  }

  private fun buildAudioStrategy(): TrackStrategy {
    // Audio is only dropped when compression asks for it; a trim alone keeps the audio track.
    return if (compress?.removeAudio == true) {
      RemoveTrackStrategy()
    } else {
      DefaultAudioStrategy.builder().build()
    }
  }

  private fun readResultMetadata(destinationPath: String): VideoTransformerResult {
    val retriever = MediaMetadataRetriever()

    try {
      retriever.setDataSource(destinationPath)

      // Missing metadata becomes 0 instead of failing the whole result.
      val width =
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
      val height =
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
      val durationMs =
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L

      val uri = FileUtils.pathToUri(destinationPath)

      // Duration is narrowed to Int milliseconds for the result.
      return VideoTransformerResult(width, height, durationMs.toInt(), uri)
    } finally {
      // Released in finally so the retriever is freed even when reading metadata throws.
      retriever.release()
    }
  }

  /**
   * Extract source frame rate from either track format or file metadata
   */
  private fun extractSourceFrameRate(source: DataSource, sourceUri: Uri): Int? {
    // Try to get frame rate from track format first
    val trackFrameRate = extractFrameRateFromTrackFormat(source)
    if (trackFrameRate != null) {
      return trackFrameRate
    }

    // Fallback: try to extract from file metadata
    return extractFrameRateFromMetadata(sourceUri)
  }

  /**
   * Extract frame rate from MediaFormat
   */
  private fun extractFrameRateFromTrackFormat(source: DataSource): Int? {
    val videoFormat = source.getTrackFormat(TrackType.VIDEO) ?: return null
    if (!videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
      return null
    }
    // KEY_FRAME_RATE may be stored as int or float; getInteger throws ClassCastException for a
    // float, which is then truncated, e.g. 29.97 gives 29.
    return try {
      // Try to read as int first
      videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
    } catch (e: ClassCastException) {
      // Fallback to float when the value is not stored as an int
      try {
        val frameRateFloat = videoFormat.getFloat(MediaFormat.KEY_FRAME_RATE)
        frameRateFloat.toInt()
      } catch (e: Exception) {
        null
      }
    }
  }

  /**
   * Extract frame rate from file metadata
   */
  private fun extractFrameRateFromMetadata(sourceUri: Uri): Int? {
    val retriever = MediaMetadataRetriever()

    return try {
      // Any failure while opening or reading the file yields null, leaving the frame rate unset.
      retriever.setDataSource(context, sourceUri)
      
      // Try METADATA_KEY_CAPTURE_FRAMERATE first
      extractCaptureFrameRate(retriever) ?:
      // Fallback: calculate from frame count and duration (API 28+)
      extractFrameRateFromFrameCount(retriever)
    } catch (e: Exception) {
      null
    } finally {
      retriever.release()
    }
  }

  /**
   * Extract capture frame rate from metadata
   */
  private fun extractCaptureFrameRate(retriever: MediaMetadataRetriever): Int? {
    // Non-numeric or non-positive values are ignored; 29.97 rounds to 30.
    return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)
      ?.toFloatOrNull()
      ?.takeIf { it > 0 }
      ?.roundToInt()
  }

  /**
   * Calculate frame rate from frame count and duration (API 28+)
   */
  private fun extractFrameRateFromFrameCount(retriever: MediaMetadataRetriever): Int? {
    // METADATA_KEY_VIDEO_FRAME_COUNT is only available from API 28.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null

    val frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
      ?.toLongOrNull()
      ?.takeIf { it > 0 }
      ?: return null

    val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
      ?.toLongOrNull()
      ?.takeIf { it > 0 }
      ?: return null

    // frameRate = (frameCount / durationMs) * 1000
    val calculatedFrameRate = (frameCount * 1000.0 / durationMs).roundToInt()
    return calculatedFrameRate.takeIf { it > 0 }
  }
}
