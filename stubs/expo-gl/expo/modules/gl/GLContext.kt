// Stand-in for expo-gl (not served here): a GL context as the app's modules use it. OpenGL is a renderer and the GPU
// a device, neither of which exists here: the context has its own GL thread, and its EGL config and surfaces are
// plain handles that let the calling code run; nothing is drawn, and a swap posts an empty frame to the window.
package expo.modules.gl

import android.view.Surface
import java.util.concurrent.Executors
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLSurface

class GLContext(val contextId: Int) {
  private val glThread = Executors.newSingleThreadExecutor { Thread(it, "gl-$contextId") }
  private val surfaces = mutableMapOf<EGLSurface, Any?>()
  private var current: EGLSurface? = null

  val eglConfig: EGLConfig = object : EGLConfig() {}

  fun runAsync(runnable: Runnable) {
    glThread.execute(runnable)
  }

  /** A window surface drawing into the given native window (a Surface or SurfaceTexture). */
  fun createSurface(eglConfig: EGLConfig, surface: Any?): EGLSurface =
    object : EGLSurface() {}.also { surfaces[it] = surface }

  fun makeCurrent(eglSurface: EGLSurface) {
    check(eglSurface in surfaces) { "EGL_BAD_SURFACE" }
    current = eglSurface
  }

  /** Posts the frame drawn on the surface to its native window. */
  fun swapBuffers(eglSurface: EGLSurface): Boolean {
    val window = surfaces[eglSurface] as? Surface ?: return false
    window.unlockCanvasAndPost(window.lockCanvas(null))
    return true
  }

  fun destroySurface(eglSurface: EGLSurface) {
    surfaces.remove(eglSurface)
    if (current === eglSurface) current = null
  }

  fun destroy() {
    glThread.shutdown()
  }
}
