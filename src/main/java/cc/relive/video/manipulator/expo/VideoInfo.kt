/*
 * Plain value holding a video's width, height, duration in milliseconds and bitrate.
 */
package cc.relive.video.manipulator.expo

data class VideoInfo(
  val width: Int,
  val height: Int,
  val durationMs: Int,
  val bitrate: Long
)
