// Stand-in for Expo modules core (expo-modules-core, not served here): the base class of an Expo module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host when it registers the module, before the definition's OnCreate runs. */
  lateinit var appContext: AppContext

  val runtimeContext get() = appContext.runtime

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}
