// Stand-in for Expo modules core (expo-modules-core, not served here): Function and AsyncFunction components.
package expo.modules.kotlin.functions

import kotlinx.coroutines.runBlocking
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A function JavaScript can call: its parameter types, and a body taking the converted arguments. */
class FunctionComponent(
  val name: String,
  val async: Boolean,
  val parameters: List<KType>,
  val body: (Array<Any?>) -> Any?,
)

@Suppress("UNCHECKED_CAST")
open class ObjectDefinitionBuilder {
  val functions = LinkedHashMap<String, FunctionComponent>()

  // The forms with parameters are member extensions: a lambda without parameters resolves to the member form
  // first, one with parameters falls through to them.

  fun register(name: String, async: Boolean, parameters: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionComponent(name, async, parameters, body)
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    register(name, false, listOf()) { body() }

  inline fun <reified R, reified P0> ObjectDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    register(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ObjectDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) =
    register(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  /** The first half of the `AsyncFunction(name) Coroutine { … }` form. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    register(name, true, listOf()) { body() }

  inline fun <reified R, reified P0> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ObjectDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> ObjectDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ObjectDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}

class AsyncFunctionBuilder(val owner: ObjectDefinitionBuilder, val name: String)

/** An AsyncFunction whose body is a coroutine; the host runs it until it completes. */
@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) =
  owner.register(name, true, listOf(typeOf<P0>())) { runBlocking { body(it[0] as P0) } }

@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1) -> R) =
  owner.register(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { runBlocking { body(it[0] as P0, it[1] as P1) } }
