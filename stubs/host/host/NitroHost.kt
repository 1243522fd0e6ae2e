// Host stand-in: Nitro's part of the start. As Nitro's registry would, it creates the app's hybrid objects (the
// C++ half that Nitro's build makes is not there: calls reach the Kotlin object directly, as that half would make
// them), builds their record arguments from JSON, awaits their promises and turns the results into JSON.
package host

import android.app.Application
import com.jalderix.nitro.com.mediatoolkit.HybridMediaToolkit
import com.jalderix.nitro.com.mediatoolkit.MediaToolkitModule
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

class NitroHost(app: Application, private val device: Device) {
  val objects: Map<String, HybridObject>

  init {
    // the program registers the media toolkit with the app's context
    MediaToolkitModule.context = app
    objects = mapOf("MediaToolkit" to HybridMediaToolkit())
  }

  /** Calls a hybrid object's method with JSON arguments and awaits its promise. */
  fun call(name: String, method: String, args: JSONArray): Any? {
    val target = objects[name] ?: throw IllegalArgumentException("No hybrid object $name")
    val function = target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == args.length() }
      ?: throw IllegalArgumentException("No method $name.$method taking ${args.length()} arguments")
    val values = function.parameterTypes.mapIndexed { i, type -> argument(args.get(i), type) }
    // JavaScript's thread makes the call and awaits it while the main thread turns (media3 works on the main looper)
    return device.call {
      val promise = try {
        function.invoke(target, *values.toTypedArray()) as Promise<*>
      } catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.targetException
      }
      runBlocking { promise.await() }
    }
  }

  private fun argument(value: Any?, type: Class<*>): Any? =
    when {
      value == null || value == JSONObject.NULL -> null
      type == String::class.java -> value as String
      type == java.lang.Double.TYPE || type == java.lang.Double::class.java -> (value as Number).toDouble()
      type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java -> value as Boolean
      type.isArray -> (value as JSONArray).let { array -> Array(array.length()) { array.getString(it) } }
      else -> {
        // a record: its constructor's parameters by name
        val constructor = type.constructors.maxBy { it.parameterCount }
        val json = value as JSONObject
        constructor.newInstance(*constructor.parameters.map { argument(json.opt(it.name), it.type) }.toTypedArray())
      }
    }

  companion object {
    /** A Nitro result as JSON: records as objects of their fields, arrays as arrays. */
    fun json(value: Any?): Any =
      when {
        value is Array<*> -> JSONArray(value.map { json(it) })
        value != null && value.javaClass.name.startsWith("com.jalderix.") -> JSONObject().also { json ->
          value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
            it.isAccessible = true
            json.put(it.name, json(it.get(value)))
          }
        }
        else -> Json.of(value)
      }
  }
}
