/*
 * Expo module exposing three async methods that start, feed and finish a GLVideoEncoder for a GL
 * context id. Each method first rejects when the device lacks OpenGL ES 3.0 or API 21, which init
 * checks once. Encoders live in a map keyed by context id, with at most one per id. They are added
 * by start and removed only when finishing drains. glContextManager is taken from the module
 * registry in onCreate and is needed before any encoding can start.
 */
package zenlador.modules.gl.videoencoder

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import expo.modules.gl.GLObjectManagerModule
import org.unimodules.core.ExportedModule
import org.unimodules.core.ModuleRegistry
import org.unimodules.core.Promise
import org.unimodules.core.interfaces.ExpoMethod

class GLVideoEncoderModule(private val reactContext: Context) :
    ExportedModule(reactContext) {

    private lateinit var glContextManager: GLObjectManagerModule;
    private val encoders: MutableMap<Int, GLVideoEncoder> = mutableMapOf()
    private val gles3Supported: Boolean;
    private val apiVersionSupported: Boolean;


    init {
        val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 means ES 3.0.
        gles3Supported = am.deviceConfigurationInfo.reqGlEsVersion >= 0x30000
        apiVersionSupported = Build.VERSION.SDK_INT >= 21
    }

    override fun onCreate(moduleRegistry: ModuleRegistry?) {
        if (moduleRegistry != null) {
            // With a null registry the field stays uninitialized, and startEncodingAsync then
            // throws inside its try, which rejects the promise.
            glContextManager =
                moduleRegistry.getExportedModuleOfClass(GLObjectManagerModule::class.java) as GLObjectManagerModule
        }
    }

    @ExpoMethod
    fun startEncodingAsync(id: Int, config: Map<String, Any?>, promise: Promise) {
        if (!gles3Supported) {
            Log.e("GLVideoEncoder", "not supported gl3");
            promise.reject(RuntimeException("Support for OpenGL ES 3.0 is required"))
            return
        }
        if (!apiVersionSupported) {
            Log.e("GLVideoEncoder", "not supported api");
            promise.reject(RuntimeException("Android 5.0 (API 21) or higher is required"))
            return
        }
        try {
            if (encoders[id] != null) {
                promise.reject(RuntimeException("concurrent encoding of single context is not supported."));
                return;
            }

            val glContext = glContextManager.getContextWithId(id)
            // The encoder is stored as soon as it is constructed, before its asynchronous surface
            // setup completes; if the constructor throws, nothing is stored.
            encoders[id] = GLVideoEncoder(reactContext, glContext, config, promise)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ExpoMethod
    fun addCurrentFrameAtPresentationTimeAsync(
        id: Int,
        timestamp: Int,
        promise: Promise
    ) {
        if (!gles3Supported) {
            promise.reject(RuntimeException("Support for OpenGL ES 3.0 is required"))
            return
        }
        if (!apiVersionSupported) {
            promise.reject(RuntimeException("Android 5.0 (API 21) or higher is required"))
            return
        }

        try {
            val encoder = encoders[id]
            if (encoder == null) {
                promise.reject(RuntimeException("error while adding frame to not existing encoder."))
                return
            }
            // The bridge delivers the timestamp as Int; it is widened to Long for the encoder.
            encoder.addCurrentFrameAtPresentationTimeAsync(timestamp.toLong(), promise)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ExpoMethod
    fun finishEncodingAsync(id: Int, promise: Promise) {
        if (!gles3Supported) {
            promise.reject(RuntimeException("Support for OpenGL ES 3.0 is required"))
            return
        }
        if (!apiVersionSupported) {
            promise.reject(RuntimeException("Android 5.0 (API 21) or higher is required"))
            return
        }

        try {
            val encoder = encoders[id]
            if (encoder == null) {
                promise.reject(RuntimeException("can't stop not existing encoder"));
                return
            }
            // Removal happens only inside the drain callback, so the id stays taken until draining
            // completes.
            encoder.finishEncodingAsync(promise) {
                // delete encoder after successful encoding
                encoders.remove(id)
            }
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Name under which the module is registered and looked up from JavaScript.
     */
    override fun getName(): String {
        return "GLVideoEncoderModule"
    }
}
