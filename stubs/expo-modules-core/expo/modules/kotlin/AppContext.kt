// Stand-in for Expo modules core (expo-modules-core, not served here): the app context a module reaches through
// `appContext`, with only the members the app's Expo modules use. The host (stubs/host) creates it.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.runtime.Runtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContext(
  val reactContext: Context?,
  private val emitter: (module: Module, name: String, body: Map<String, Any?>?) -> Unit,
) {
  val registry = ModuleRegistry()
  val runtime = Runtime()
  val backgroundCoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  internal fun emit(module: Module, name: String, body: Map<String, Any?>?) = emitter(module, name, body)
}
