/*
 * Records GL frames into an H.264 MP4 file in the app cache by blitting the app's bound
 * framebuffer onto an EGL window surface that feeds a hardware encoder. Construction picks an AVC
 * encoder, fits the requested size to its capabilities and builds a SurfaceEncoder. It then
 * creates the EGL surface and starts encoding on the GL thread before resolving the caller's
 * promise. Frames must then be added with strictly increasing timestamps, and finishEncodingAsync
 * drains the encoder, destroys the surface and resolves with the file details. eglSurface is
 * assigned only inside that first runAsync block, so the frame and finish calls rely on it having
 * run.
 */
package zenlador.modules.gl.videoencoder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Bundle
import android.util.Log
import expo.modules.gl.GLContext
import java.io.File
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGLSurface
import org.unimodules.core.Promise

class GLVideoEncoder(
    context: Context,
    val glContext: GLContext,
    config: Map<String, Any?>,
    promise: Promise
) {
    /**
     * Combines the current time in milliseconds with the context id, so files from different
     * contexts or start times get different names.
     */
    private val filename: String = "${System.currentTimeMillis()}_${glContext.contextId}.mp4"
    private lateinit var eglSurface: EGLSurface
    private val path = File(context.cacheDir, "rendered/${filename}")
    private val encoder: SurfaceEncoder
    /**
     * The casts require width and height in config as Double; a missing or differently typed value
     * throws here, during construction.
     */
    var width: Int = (config["width"] as Double).toInt()
    var height: Int = (config["height"] as Double).toInt()
    /**
     * Starts at -1 so a first frame at timestamp 0 passes the monotonic check; the last value is
     * also reported as the duration on finish.
     */
    var lastTimestamp: Long = -1

    init {

        // mkdir creates only this one level under cacheDir and does nothing if the directory
        // already exists.
        File(context.cacheDir, "rendered/").mkdir()

        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

        val mediaCodecInfo =
            codec.codecInfo
        val capabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)

        val videoCapabilities = capabilities.videoCapabilities

        // When the codec reports no video capabilities, the requested size is passed on unchanged.
        if (videoCapabilities != null) {
            val heightRange = videoCapabilities.supportedHeights
            val widthRange = videoCapabilities.supportedWidths
            val widthAlignment = videoCapabilities.widthAlignment
            val heightAlignment = videoCapabilities.heightAlignment

            // Rounds each side down to the codec's alignment. Integer division floors, e.g. width
            // 1001 with alignment 16 gives 62 * 16 = 992.
            width = width / widthAlignment * widthAlignment
            height = height / heightAlignment * heightAlignment

            // If the aligned size is still rejected, each side falls back to its own maximum,
            // without keeping the requested aspect ratio.
            if(!videoCapabilities.isSizeSupported(width, height)){
                width = widthRange.upper
                height = heightRange.upper
            }
        }

        this.encoder = SurfaceEncoder(
            codec,
            config,
            path.toString(),
            width,
            height,
            onError= {
                promise.reject(RuntimeException(it))
            }
        );

        // The EGL surface can only be created once the encoder's input surface exists, and both
        // steps run on the GL thread; the same promise is also rejected by onError.
        glContext.runAsync {
            eglSurface = glContext.createSurface(glContext.eglConfig, this.encoder.surface)
            this.encoder.start()
            promise.resolve(true)
        }
    }

    /**
     * The timestamp check and update happen on the calling thread before the GL work is queued, so
     * lastTimestamp advances even if that work later fails; for example 0, 33, 33 rejects the
     * third call.
     */
    fun addCurrentFrameAtPresentationTimeAsync(timestamp: Long, promise: Promise) {
        if (timestamp <= lastTimestamp) {
            promise.reject(IllegalStateException("Timestamp values needs to be monotonically increasing"))
            return
        }

        lastTimestamp = timestamp
        glContext.runAsync {
            glContext.makeCurrent(eglSurface)

            // save and unbind frame buffer
            val frameBuffer = IntBuffer.allocate(1)
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, frameBuffer)
            // Only the draw binding is reset to 0, the current encoder surface; the read binding
            // stays as the app left it, so the blit copies from the app's framebuffer.
            GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0)
            // blit current screen to encoder surface
            GLES30.glBlitFramebuffer(
                0, 0, width, height,
                0, 0, width, height,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST
            )
            // A failed check rejects the promise once and stops, so the frame is not submitted.
            checkEGLError {
                GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, frameBuffer.get(0))
                promise.reject(RuntimeException(it))
                return@runAsync
            }
            // bind frame buffer
            // TODO: do something with additional saved frame buffers in case of onscreen screen rendering
            GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, frameBuffer.get(0))
            checkEGLError {
                promise.reject(RuntimeException(it))
                return@runAsync
            }
            // Set before swapBuffers, which hands the drawn frame to the encoder's input surface.
            encoder.setPresentationTime(timestamp)
            checkEGLError {
                promise.reject(RuntimeException(it))
                return@runAsync
            }
            glContext.swapBuffers(eglSurface)
            GLES20.glFlush()
            checkEGLError {
                promise.reject(RuntimeException(it))
                return@runAsync
            }
            promise.resolve(true)
        }
    }

    /**
     * The drain callback runs cb first, which lets the module drop this encoder, then frees the
     * surface; duration is -1 if no frame was ever added.
     */
    fun finishEncodingAsync(promise: Promise, cb: () -> Unit) {
        encoder.drainEncoder {
            cb();
            glContext.destroySurface(eglSurface);
            val map = Bundle()
            map.putString("uri", path.toString())
            map.putInt("width", width)
            map.putInt("height", height)
            map.putInt("duration",lastTimestamp.toInt())

            promise.resolve(map)
        }
    }

    /**
     * Inline lets the onError lambda use return@runAsync to leave the caller's GL block. Each
     * glGetError call reads only one pending error flag.
     */
    private inline fun checkEGLError(
        onError: (message: String) -> Unit
    ) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val msg = "GL error = 0x" + Integer.toHexString(error)
            Log.e("GLView", msg)
            onError(msg)
        }
    }

}
