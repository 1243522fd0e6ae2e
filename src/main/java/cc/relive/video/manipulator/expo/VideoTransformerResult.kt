package cc.relive.video.manipulator.expo

import android.net.Uri

/**
 * The rendered video: its size, duration and uri.
 */
data class VideoTransformerResult(
  val width: Int,
  val height: Int,
  val durationMs: Int,
  val uri: Uri
)
