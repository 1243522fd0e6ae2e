package cc.relive.video.manipulator.expo

import android.net.Uri
import expo.modules.kotlin.exception.CodedException

/**
 * What the source loader gave: the source uri, or the error it failed with.
 */
class ManipulatorResult(private val uri: Uri?, private val error: CodedException?) {
  fun get(): Uri = uri ?: throw error!!
}
