/*
 * Trims the video at a URI to the requested millisecond range and re-encodes it into a new MP4
 * file, suspending until the transcoder reports an outcome. The source is opened and its duration
 * is used to check the range. It is then wrapped in a clip source, and its container bitrate is
 * read to choose a target bitrate. On completion the output file is probed for width, height and
 * duration, which are returned with its URI. A failure resumes the caller with the exception.
 */
package cc.relive.video.manipulator.expo

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.source.ClipDataSource
import com.otaliastudios.transcoder.source.UriDataSource
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.strategy.RemoveTrackStrategy
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class VideoTrimTransformer(
  private val options: TrimOptions,
  private val context: Context,
) : VideoTransformer {
  override suspend fun transform(uri: Uri): VideoTransformerResult {
    return suspendCancellableCoroutine { coroutine ->
      val dataSource = UriDataSource(context, uri)
      dataSource.initialize()
      // Rounds up to whole milliseconds. For example, 2,500,400 µs becomes 2,500.4 ms and then
      // 2,501 ms, so an endTimeMs of 2,501 passes the check.
      val durationMs = ceil(dataSource.durationUs / 1_000.0).toInt()
      // Throwing here surfaces to the caller of transform before any transcoding starts, with the
      // source released.
      if (options.startTimeMs < 0 || options.endTimeMs > durationMs || options.endTimeMs <= options.startTimeMs) {
        dataSource.deinitialize()
        throw VideoInvalidTrimException()
      }

      val startTimeUs = options.startTimeMs * 1_000
      // Rounding up lets endTimeMs exceed the true duration by less than 1 ms, so the end is
      // clamped back to the source's microsecond duration.
      val endTimeUs = min(options.endTimeMs * 1_000, dataSource.durationUs)
      val trimmedDataSource = ClipDataSource(dataSource, startTimeUs, endTimeUs)

      val dataSourceRetriever = MediaMetadataRetriever()
      // Missing bitrate metadata yields 0. If the retriever throws, the data source is
      // deinitialized before the exception is rethrown, and the retriever is released either way.
      val originalBitRate = try {
        dataSourceRetriever.setDataSource(context, uri)
        dataSourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLong()
          ?: 0
      } catch (e: Throwable) {
        dataSource.deinitialize()
        throw e
      } finally {
        dataSourceRetriever.release()
      }

      // Scale the bitrate down so the clip stays around 5 MB
      val estimatedBitRate =
        (
          originalBitRate / max(1.0, ((endTimeUs - startTimeUs) / 1_000_000.0) * originalBitRate / 8_000_000.0 / 5.0)
          ).toLong()

      // Keep low source bitrates as they are, otherwise never go below 300 kbps
      val targetBitRate = if (originalBitRate in 1L..<300_000L) {
        originalBitRate
      } else if (estimatedBitRate < 300_000L) {
        // An unknown bitrate of 0 falls outside the first range and gives an estimate of 0, so it
        // ends up here at 300 kbps.
        300_000L
      } else {
        // For example, a 10 s clip at 8,000,000 bps gives 10 × 8,000,000 / 8,000,000 / 5 = 2, so
        // the target is 4,000,000 bps. A 2 s clip gives 0.4, which is raised to 1, so it keeps the
        // source bitrate.
        estimatedBitRate
      }

      val outputPath = FileUtils.generateRandomOutputPath(context, VideoFormat.MP4)

      // The output has no audio and is re-encoded at 30 fps, with width and height each capped at
      // 1280. A cancelled caller stops the transcoding.
      val transcoding = Transcoder.into(outputPath)
        .addDataSource(trimmedDataSource)
        .setAudioTrackStrategy(RemoveTrackStrategy())
        .setVideoTrackStrategy(
          DefaultVideoStrategy.atMost(1280, 1280)
            .frameRate(30)
            .bitRate(targetBitRate)
            .build(),
        )
        .setListener(object : TranscoderListener {
          override fun onTranscodeProgress(progress: Double) {
          }

          override fun onTranscodeCompleted(successCode: Int) {
            // Any metadata field that cannot be read is reported as 0 rather than failing the
            // result.
            val outputUri = FileUtils.pathToUri(outputPath)

            val dataSourceRetriever = MediaMetadataRetriever()

            dataSourceRetriever.setDataSource(outputPath)

            val width =
              dataSourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0

            val height =
              dataSourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0

            val duration =
              dataSourceRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                ?: 0

            dataSourceRetriever.release()

            coroutine.resume(
              VideoTransformerResult(
                width = width,
                height = height,
                durationMs = duration.toInt(),
                uri = outputUri,
              ),
            )
          }

          override fun onTranscodeCanceled() {
          }

          override fun onTranscodeFailed(exception: Throwable) {
            coroutine.resumeWithException(exception)
          }
        }).transcode()
      // Registered after transcode() returns its handle. cancel(true) may interrupt the running
      // transcode.
      coroutine.invokeOnCancellation { transcoding.cancel(true) }
    }
  }
}
