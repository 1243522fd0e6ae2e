// Host stand-in: the device's video encoder taking frames from an input surface. Robolectric's codec shadow runs
// buffer input only and gives no input surface; here the codec hands out a surface, and each frame posted to it
// (as the GL stand-in posts one on every swap) is queued as an input buffer, so the encoder's output and the muxer
// run on Robolectric's shadows. Ending the input stream queues the end-of-stream buffer.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class SurfaceCodec : ShadowMediaCodec() {
  @RealObject
  private lateinit var codec: MediaCodec

  private fun queue(flags: Int) {
    val index = codec.dequeueInputBuffer(-1)
    val buffer = codec.getInputBuffer(index)!!
    buffer.clear()
    val frame = if (flags == 0) ByteArray(16) { it.toByte() } else ByteArray(0)
    buffer.put(frame)
    codec.queueInputBuffer(index, 0, frame.size, System.nanoTime() / 1000, flags)
  }

  @Implementation
  protected fun createInputSurface(): Surface =
    object : Surface(SurfaceTexture(false)) {
      override fun lockCanvas(inOutDirty: Rect?) = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

      override fun unlockCanvasAndPost(canvas: Canvas) = queue(0)
    }

  @Implementation
  protected fun signalEndOfInputStream() = queue(MediaCodec.BUFFER_FLAG_END_OF_STREAM)
}
