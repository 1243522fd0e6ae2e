// Stand-in for Expo modules core (expo-modules-core, not served here): the module definition DSL, with the
// components the app's Expo modules declare. Each function keeps its parameter types so that the host can build
// the arguments from JavaScript values, as Expo's runtime does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.FunctionComponent
import expo.modules.kotlin.functions.ObjectDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

enum class LifecycleEvent { Create, Destroy, ActivityEntersBackground, ActivityEntersForeground }

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionComponent>,
  val listeners: Map<LifecycleEvent, () -> Unit>,
  val classes: Map<String, ClassDefinitionBuilder<*>>,
)

/** A class JavaScript can construct; its functions take the shared object as their first argument. */
class ClassDefinitionBuilder<T : Any>(val type: KClass<T>) : ObjectDefinitionBuilder() {
  inline fun <reified P0> Constructor(crossinline body: (P0) -> T) =
    register("constructor", false, listOf(typeOf<P0>())) { body(it[0] as P0) }
}

class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val listeners = mutableMapOf<LifecycleEvent, () -> Unit>()
  private val classes = mutableMapOf<String, ClassDefinitionBuilder<*>>()

  fun <T : Any> Class(name: String, type: KClass<T>, block: ClassDefinitionBuilder<T>.() -> Unit) {
    classes[name] = ClassDefinitionBuilder(type).apply(block)
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg events: String) {
    this.events += events
  }

  fun OnCreate(body: () -> Unit) = listeners.put(LifecycleEvent.Create, body)

  fun OnDestroy(body: () -> Unit) = listeners.put(LifecycleEvent.Destroy, body)

  fun OnActivityEntersBackground(body: () -> Unit) = listeners.put(LifecycleEvent.ActivityEntersBackground, body)

  fun OnActivityEntersForeground(body: () -> Unit) = listeners.put(LifecycleEvent.ActivityEntersForeground, body)

  fun build() = ModuleDefinitionData(requireNotNull(name) { "Module has no Name" }, events, functions, listeners, classes)
}

inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
