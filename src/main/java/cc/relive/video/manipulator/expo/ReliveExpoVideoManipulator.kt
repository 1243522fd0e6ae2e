/*
 * Exposes video editing to JavaScript as an Expo module. The `manipulate` function and the
 * `Context` constructor both wrap a URI in a `VideoManipulatorContext`, whose task runs on the
 * app's background coroutine scope. `renderAsync` checks the options, builds a
 * `VideoEncodeTransformer` and returns the output as a map. `getInfo` returns the video's size,
 * duration and bitrate. Both async calls need a live React context.
 */
package cc.relive.video.manipulator.expo

import android.net.Uri
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ReliveExpoVideoManipulator : Module() {

    /**
     * Both entry points share this helper, so each gets the same kind of context; the task's
     * lambda just yields the given URI.
     */
    private fun createManipulatorContext(path: Uri): VideoManipulatorContext {
        val coroutineScope = appContext.backgroundCoroutineScope
        val task = ManipulatorTask(coroutineScope) {
            path
        }
        return VideoManipulatorContext(runtimeContext, task)
    }

    override fun definition() = ModuleDefinition {
        Name("ReliveExpoVideoManipulator")

        // The string path is parsed into a Uri here, while the constructor receives a Uri
        // directly.
        Function("manipulate") { path: String ->
            createManipulatorContext(Uri.parse(path))
        }

        Class("Context", VideoManipulatorContext::class) {
            Constructor { path: Uri ->
                createManipulatorContext(path)
            }

            AsyncFunction("renderAsync") Coroutine { context: VideoManipulatorContext, options: RenderOptions ->
                if (options.trim == null && options.compress == null) {
                    throw VideoNoOperationsException()
                }
                // The transformer gets the React context; if that is gone, the call fails with
                // ReactContextLost.
                val transformer = VideoEncodeTransformer(
                    options.trim,
                    options.compress,
                    appContext.reactContext ?: throw Exceptions.ReactContextLost()
                )

                context.run(transformer).let {
                    // The result is flattened into a plain map, with the URI as a string, for
                    // JavaScript.
                    mapOf(
                        "uri" to it.uri.toString(),
                        "width" to it.width,
                        "height" to it.height,
                        "durationMs" to it.durationMs
                    )
                }
            }

            AsyncFunction("getInfo") Coroutine { context: VideoManipulatorContext ->
                context.getInfo(appContext.reactContext ?: throw Exceptions.ReactContextLost()).let {
                    mapOf(
                        "width" to it.width,
                        "height" to it.height,
                        "durationMs" to it.durationMs,
                        "bitrate" to it.bitrate,
                    )
                }
            }
        }
    }
}
