// Host stand-in: EGL window surfaces of the device. Robolectric's EGL14 shadow hands out one placeholder for every
// surface; here each window surface is its own and remembers its window, and eglSwapBuffers posts a frame to that
// window (an encoder's input surface, or a SurfaceTexture) at the time eglPresentationTimeANDROID set (DeviceEglExt).
package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class DeviceEgl extends ShadowEGL14 {
  private static final AtomicLong ids = new AtomicLong(1000);
  private static final Map<EGLSurface, Object> windows = new ConcurrentHashMap<>();
  static final Map<EGLSurface, Long> times = new ConcurrentHashMap<>();

  @Implementation
  protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribList, int offset) {
    EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, ids.incrementAndGet()));
    windows.put(surface, win);
    return surface;
  }

  @Implementation
  protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
    Long time = times.get(surface);
    DeviceTexture.Companion.post(windows.get(surface), time != null ? time : System.nanoTime());
    return true;
  }

  @Implementation
  protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
    windows.remove(surface);
    times.remove(surface);
    return true;
  }
}
