package cc.relive.video.manipulator.expo

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import expo.modules.core.errors.CodedException as ExpoCodedException
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * A pipeline entry point: resolves and holds a source URI ready for one or more
 * [run] calls.
 *
 * The source URI is resolved asynchronously on construction, so chained calls —
 * [getInfo], then a [run], then another [run] — don't each re-resolve the source.
 * The single [task] is awaited and its result cached: repeat awaits of one
 * [Deferred] return the already completed value, so only the first [run] or
 * [getInfo] pays for resolution.
 */
class ManipulatorTask(
  private val coroutineScope: CoroutineScope,
  private val loader: suspend () -> Uri,
) {
  /**
   * the source URI of the video. resolved asynchronously and cached
   */
  private var task = launchLoader()

  /**
   * The renders running on the loaded source; [cancel] stops them.
   */
  private var renders = SupervisorJob()

  /**
   * The loader starts at once. Its failures are stored in the result instead of thrown, so
   * awaiting fails only on cancellation.
   */
  private fun launchLoader(): Deferred<ManipulatorResult> = coroutineScope.async {
    try {
      ManipulatorResult(loader(), null)
    } catch (e: Throwable) {
      // The Expo core exception is rebuilt with the same code, message and cause. Any other error
      // becomes an UnexpectedException.
      ManipulatorResult(null, when (e) {
        is CodedException -> e
        is ExpoCodedException -> CodedException(e.code, e.message, e.cause)
        else -> UnexpectedException(e)
      })
    }
  }

  /**
   * Applies the transformations using the given transformer.
   */
  suspend fun run(transformer: VideoTransformer): VideoTransformerResult {
    val source = task.await().get()
    val render = coroutineScope.async(renders) { transformer.transform(source) }
    // A caller that is cancelled stops its render too.
    return try { render.await() } finally { render.cancel() }
  }

  /**
   * Retrieves basic info about the video. Waits for [task] to load.
   */
  suspend fun getInfo(context: Context): VideoInfo {
    val uri = task.await().get()
    // Released in finally, even if setDataSource or parsing throws.
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(context, uri)

      return VideoInfo(
        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0,
        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0,
        durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()?.toInt() ?: 0,
        bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLong() ?: 0,
      )
    } finally {
      retriever.release()
    }
  }

  /**
   * Cancels the current [task] and starts resolving the source again.
   */
  fun reset() {
    // Callers still awaiting the old task get a CancellationException.
    task.cancel()
    task = launchLoader()
  }

  /**
   * Cancellation: can be triggered by the frontend, when the transformations in progress are no longer needed.
   */
  fun cancel() {
    // The task is not restarted, so later run or getInfo calls throw CancellationException until
    // reset is called. A task that has loaded is complete and ignores cancel(), so a cancelled one
    // takes its place; the renders in progress stop too.
    task.cancel()
    task = CompletableDeferred<ManipulatorResult>().also { it.cancel() }
    renders.cancel()
    renders = SupervisorJob()
  }
}
