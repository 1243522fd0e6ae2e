package cc.relive.video.manipulator.expo

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

object FileUtils {
  /**
   * A new file path in the app's cache for a render in the given format.
   */
  fun generateRandomOutputPath(context: Context, format: VideoFormat): String {
    val directory = File(context.cacheDir, "VideoManipulator").also { it.mkdirs() }
    return File(directory, "${UUID.randomUUID()}.${format.fileExtension}").absolutePath
  }

  fun pathToUri(path: String): Uri = Uri.fromFile(File(path))
}
