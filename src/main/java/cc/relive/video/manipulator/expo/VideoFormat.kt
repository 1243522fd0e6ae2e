package cc.relive.video.manipulator.expo

/**
 * The container a render writes, with its file extension.
 */
enum class VideoFormat(val fileExtension: String) {
  MP4("mp4")
}
