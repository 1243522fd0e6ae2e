/*
 * Wraps a ManipulatorTask as an Expo shared object, forwarding each call to that task and
 * cancelling it when the runtime releases the object.
 */
package cc.relive.video.manipulator.expo

import android.content.Context
import expo.modules.kotlin.runtime.Runtime
import expo.modules.kotlin.sharedobjects.SharedObject

class VideoManipulatorContext(
  runtimeContext: Runtime,
  private val task: ManipulatorTask
) : SharedObject(runtimeContext) {
  /**
   * Returns this same object so a reset can be chained.
   */
  fun reset(): VideoManipulatorContext {
    task.reset()
    return this
  }

  suspend fun run(transformer: VideoTransformer): VideoTransformerResult {
    return task.run(transformer)
  }

  suspend fun getInfo(context: Context): VideoInfo {
    return task.getInfo(context)
  }

  override fun sharedObjectDidRelease() {
    task.cancel()
  }
}
