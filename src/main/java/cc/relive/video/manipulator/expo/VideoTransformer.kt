/*
 * Suspending contract that turns a source video URI into a result; VideoEncodeTransformer
 * implements it.
 */
package cc.relive.video.manipulator.expo

import android.net.Uri

interface VideoTransformer {
  suspend fun transform(source: Uri): VideoTransformerResult
}
