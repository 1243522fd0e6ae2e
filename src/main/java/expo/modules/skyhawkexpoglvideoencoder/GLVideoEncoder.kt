package expo.modules.skyhawkexpoglvideoencoder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Bundle
import android.util.Log
import expo.modules.gl.GLContext
import expo.modules.kotlin.Promise
import java.io.File
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLSurface

/**
 * Video encoder which converts OpenGL frames to video.
 * Class uses android [MediaCodec] to setup codec and android [MediaMuxer] to create video.
 * Encoder is running on codec's input [Surface] and copies current framebuffer content to codec's surface using [GLES30.glBlitFramebuffer]
 * On [finishEncodingAsync] call the encoder is drained and the video file info is resolved
 */
internal class GLVideoEncoder(
  context: Context,
  private val glContext: GLContext,
  config: Map<String, Any>,
  promise: Promise
) {
  /**
   * Current time plus context id keeps each encoder's output file name distinct within the shared
   * cache folder.
   */
  private val filename: String =
    "${System.currentTimeMillis()}_${glContext.contextId}.mp4"
  val path = File(context.cacheDir, "rendered/$filename")

  private lateinit var eglSurface: EGLSurface

  private val encoder: SurfaceEncoder
  var width: Int
  var height: Int
  var lastTimestamp: Long

  init {
    width = (config["width"] as Double).toInt()
    height = (config["height"] as Double).toInt()
    lastTimestamp = -1L

    // The muxer cannot create the file unless this folder exists; mkdir returns false when it
    // already exists, which is harmless.
    File(context.cacheDir, "rendered/").mkdir()

    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    val codecInfo = codec.codecInfo
    val capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
    val videoCapabilities = capabilities.videoCapabilities
    if (videoCapabilities != null) {
      val supportedHeights = videoCapabilities.supportedHeights
      val supportedWidths = videoCapabilities.supportedWidths
      val widthAlignment = videoCapabilities.widthAlignment
      val heightAlignment = videoCapabilities.heightAlignment

      // Integer division floors, so this rounds down to the codec's alignment; with an alignment
      // of 16, a width of 1081 becomes 1072.
      width = width / widthAlignment * widthAlignment
      height = height / heightAlignment * heightAlignment
      // If the aligned size is still rejected, the codec's largest width and height bounds are
      // used instead.
      if (!videoCapabilities.isSizeSupported(width, height)) {
        // Video size is not supported, fall back to the largest supported sizes
        width = supportedWidths.upper
        height = supportedHeights.upper
      }
    }

    encoder = SurfaceEncoder(
      codec = codec,
      config = config,
      path = path.toString(),
      width,
      height,
      onError = {
        promise.reject(E_CODE, it, RuntimeException(it))
      }
    )

    // The EGL surface must be created on the GL thread, and the codec must be started, before the
    // first frame can be blitted.
    glContext.runAsync {
      eglSurface = glContext.createSurface(glContext.eglConfig, encoder.surface)
      encoder.start()
      promise.resolve(true)
    }
  }

  /**
   * Copies current framebuffer content to codec's surface using glBlitFramebuffer
   */
  fun addCurrentFrameAtPresentationTimeAsync(timestamp: Long, promise: Promise) {
    // Equal or earlier timestamps are rejected here, before any GL work, so the queue the reader
    // thread consumes stays strictly increasing.
    if (timestamp <= lastTimestamp) {
      promise.reject(
        E_CODE,
        "Timestamp values needs to be monotonically increasing",
        IllegalStateException(
          "Timestamp values needs to be monotonically increasing"
        )
      )
      return
    }
    lastTimestamp = timestamp
    glContext.runAsync {
      glContext.makeCurrent(eglSurface)

      val oldBuffer = IntBuffer.allocate(1)
      // The caller's draw framebuffer is saved so it can be restored after the blit.
      GLES30.glGetIntegerv(GLES30.GL_DRAW_FRAMEBUFFER_BINDING, oldBuffer)

      // Binding zero targets the default framebuffer of the current surface, which is the codec's
      // input surface.
      GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0)
      GLES30.glBlitFramebuffer(
        0 /* srcX0 */,
        0 /* srcY0 */,
        width /* srcX1 */,
        height /* srcY1 */,
        0 /* dstX0 */,
        0 /* dstY0 */,
        width /* dstX1 */,
        height /* dstY1 */,
        GLES20.GL_COLOR_BUFFER_BIT /* mask */,
        GLES20.GL_NEAREST /* filter */
      )
      // On a GL error the promise is rejected once and the frame is not submitted.
      checkEGLError {
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, oldBuffer.get(0))
        promise.reject(E_CODE, it, RuntimeException(it))
        return@runAsync
      }
      GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, oldBuffer.get(0))
      checkEGLError {
        promise.reject(E_CODE, it, RuntimeException(it))
        return@runAsync
      }

      // The timestamp must be queued before swapBuffers, because swapping submits the frame that
      // the reader thread pairs with this value.
      encoder.setPresentationTime(timestamp)
      checkEGLError {
        promise.reject(E_CODE, it, RuntimeException(it))
        return@runAsync
      }

      glContext.swapBuffers(eglSurface)
      GLES30.glFlush()
      checkEGLError {
        promise.reject(E_CODE, it, RuntimeException(it))
        return@runAsync
      }

      promise.resolve(true)
    }
  }

  fun finishEncodingAsync(promise: Promise, cb: () -> Unit) {
    encoder.drainEncoder {
      cb()
      // The surface is destroyed only after draining finishes, so no frame is lost while output is
      // still pending.
      glContext.destroySurface(eglSurface)
      promise.resolve(
        Bundle().apply {
          putString("uri", path.toString())
          putInt("width", width)
          putInt("height", height)
          // This is the last timestamp passed in, not a measured duration, and toInt truncates
          // values above Int range.
          putInt("duration", lastTimestamp.toInt())
        }
      )
    }
  }

  /**
   * glGetError returns only one flag per call, so each check reports at most one pending error.
   */
  private inline fun checkEGLError(onError: (String) -> Unit) {
    val err = GLES20.glGetError()
    if (err != GLES20.GL_NO_ERROR) {
      Log.e("GLView", "GL error = 0x" + Integer.toHexString(err))
      onError("GL error = 0x" + Integer.toHexString(err))
    }
  }
}
