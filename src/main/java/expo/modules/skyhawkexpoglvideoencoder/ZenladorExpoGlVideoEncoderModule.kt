/*
 * Exposes start, add-frame and finish functions to JavaScript, each keyed by a GL context id.
 * OnCreate looks up the GL object manager and checks the device's GLES version. Every function
 * first rejects when ES 3.0 support is missing, then works on the encoders map. Start creates a
 * GLVideoEncoder for the id, adding frames forwards to it, and finishing drains it and drops the
 * map entry once the file is done, so calls for one id must come in that order.
 */
package expo.modules.skyhawkexpoglvideoencoder

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import expo.modules.gl.GLObjectManagerModule
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Error code used for every rejection here and in the encoder classes.
 */
const val E_CODE = "E_ZENLADOR_EXPO_GL_VIDEO_ENCODER"

class ZenladorExpoGlVideoEncoderModule : Module() {

  private lateinit var glContextManager: GLObjectManagerModule
  private var gles3Supported: Boolean = false
  private var apiVersionSupported: Boolean = false

  /**
   * Holds one encoder per context id. startEncodingAsync adds an entry, and it is removed only
   * when a finish drain completes, so until then another start for that id is rejected.
   */
  internal var encoders: MutableMap<Int, GLVideoEncoder> = mutableMapOf()

  override fun definition() = ModuleDefinition {
    Name("ZenladorExpoGlVideoEncoder")

    OnCreate {
      // The !! throws when no GL object manager module is registered, which fails module creation.
      glContextManager = (appContext.registry.registry.values.find { it.module is GLObjectManagerModule }?.module as? GLObjectManagerModule)!!
      val activityManager =
        requireNotNull(appContext.reactContext).getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // 0x30000 is the packed version code for OpenGL ES 3.0
      gles3Supported =
        activityManager.deviceConfigurationInfo.reqGlEsVersion >= 0x30000

      // Set unconditionally, so after OnCreate the API-level branches below never reject.
      apiVersionSupported = true
    }

    AsyncFunction("startEncodingAsync") { id: Int,
                                          options: Map<String, Any>,
                                          promise: Promise ->
      if (!gles3Supported) {
        Log.e("GLVideoEncoder", "not supported gl3")
        promise.reject(
          E_CODE,
          "Support for OpenGL ES 3.0 is required",
          RuntimeException("Support for OpenGL ES 3.0 is required")
        )
      } else if (!apiVersionSupported) {
        Log.e("GLVideoEncoder", "not supported api")
        promise.reject(
          E_CODE,
          "Android 5.0 (API 21) or higher is required",
          RuntimeException("Android 5.0 (API 21) or higher is required")
        )
      } else {
        try {
          if (encoders[id] != null) {
            promise.reject(
              E_CODE,
              "Concurrent encoding of single context is not supported.",
              RuntimeException("concurrent encoding of single context is not supported.")
            )
          } else {
            // getContextWithId may return null for an unknown id; the !! then throws, and the
            // catch below rejects with the generic creation message.
            val context = glContextManager.getContextWithId(id)
            // The encoder settles the promise later: it is resolved once the GL surface exists and
            // the codec has started, not when this call returns.
            encoders[id] = GLVideoEncoder(
              appContext.reactContext!!,
              context!!,
              options,
              promise
            )
          }
        } catch (e: Exception) {
          promise.reject(
            E_CODE,
            "Something went wrong creating instance of GLVideoEncoder",
            e
          )
        }
      }
    }

    // presentationTime arrives as an Int. The encoder rejects any value not above the previous
    // one, so 0, 33 and 66 pass but a repeated 33 is rejected.
    AsyncFunction("addCurrentFrameAtPresentationTimeAsync") { id: Int,
                                                           presentationTime: Int,
                                                           promise: Promise ->
      if (!gles3Supported) {
        Log.e("GLVideoEncoder", "not supported gl3")
        promise.reject(
          E_CODE,
          "Support for OpenGL ES 3.0 is required",
          RuntimeException("Support for OpenGL ES 3.0 is required")
        )
      } else if (!apiVersionSupported) {
        Log.e("GLVideoEncoder", "not supported api")
        promise.reject(
          E_CODE,
          "Android 5.0 (API 21) or higher is required",
          RuntimeException("Android 5.0 (API 21) or higher is required")
        )
      } else {
        try {
          val encoder = encoders[id]
          if (encoder == null) {
            promise.reject(
              E_CODE,
              "Error while adding frame to not existing encoder.",
              RuntimeException("error while adding frame to not existing encoder.")
            )
          } else {
            encoder.addCurrentFrameAtPresentationTimeAsync(presentationTime.toLong(), promise)
          }
        } catch (e: Exception) {
          promise.reject(
            E_CODE,
            "Error while adding current from at presentation time",
            e
          )
        }
      }
    }

    AsyncFunction("finishEncodingAsync") { id: Int, promise: Promise ->
      if (!gles3Supported) {
        Log.e("GLVideoEncoder", "not supported gl3")
        promise.reject(
          E_CODE,
          "Support for OpenGL ES 3.0 is required",
          RuntimeException("Support for OpenGL ES 3.0 is required")
        )
      } else if (!apiVersionSupported) {
        Log.e("GLVideoEncoder", "not supported api")
        promise.reject(
          E_CODE,
          "Android 5.0 (API 21) or higher is required",
          RuntimeException("Android 5.0 (API 21) or higher is required")
        )
      } else {
        try {
          val encoder = encoders[id]
          if (encoder == null) {
            promise.reject(
              E_CODE,
              "Can't stop not existing encoder",
              RuntimeException("can't stop not existing encoder")
            )
          } else {
            // The removal callback runs on the encoder's reader thread after the codec and muxer
            // are released.
            encoder.finishEncodingAsync(promise) { encoders.remove(id) }
          }
        } catch (e: Exception) {
          promise.reject(
            E_CODE,
            "Error while trying to finish encoding",
            e
          )
        }
      }
    }
  }
}
