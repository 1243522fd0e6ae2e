// Host stand-in: the device's graphics buffers between codecs and EGL, which Robolectric leaves out. A SurfaceTexture
// takes the frames a producer posts to it: its frame-available listener hears of each, as from the platform, and
// updateTexImage latches the oldest with its timestamp. eglPresentationTimeANDROID sets the time of the next frame an
// EGL window surface posts (DeviceEgl). Nothing is drawn.
package host

import android.graphics.SurfaceTexture
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

@Implements(SurfaceTexture::class)
class DeviceTexture {
  @RealObject
  private lateinit var texture: SurfaceTexture
  private val frames = ConcurrentLinkedQueue<Long>()
  private var timestamp = 0L

  @Implementation
  protected fun nativeInit(isDetached: Boolean, texName: Int, singleBufferMode: Boolean, weakSelf: WeakReference<SurfaceTexture>) {
    // a Surface made from this texture is named after it
    textures[texture.toString()] = WeakReference(texture)
  }

  @Implementation
  protected fun updateTexImage() {
    frames.poll()?.let { timestamp = it }
  }

  @Implementation
  protected fun getTimestamp() = timestamp

  /** A frame reaches the texture at the given time. */
  fun post(timeNs: Long) {
    frames.add(timeNs)
    ReflectionHelpers.callStaticMethod<Unit>(SurfaceTexture::class.java, "postEventFromNative", ClassParameter.from(WeakReference::class.java, WeakReference(texture)))
  }

  companion object {
    private val textures = ConcurrentHashMap<String, WeakReference<SurfaceTexture>>()

    /** The texture behind a Surface made from one. */
    fun of(surface: Surface): DeviceTexture? =
      textures[ReflectionHelpers.getField<String>(surface, "mName")]?.get()?.let { Shadow.extract(it) }

    /** A frame reaches a window: an encoder's input surface, a Surface made from a texture, or a texture. */
    fun post(window: Any?, timeNs: Long) {
      when (window) {
        is SurfaceCodec.InputSurface -> window.post(timeNs)
        is Surface -> of(window)?.post(timeNs)
        is SurfaceTexture -> Shadow.extract<DeviceTexture>(window).post(timeNs)
      }
    }
  }
}

@Implements(EGLExt::class)
class DeviceEglExt {
  companion object {
    @JvmStatic
    @Implementation
    fun eglPresentationTimeANDROID(dpy: EGLDisplay, surface: EGLSurface, time: Long): Boolean {
      DeviceEgl.times.put(surface, time)
      return true
    }
  }
}
