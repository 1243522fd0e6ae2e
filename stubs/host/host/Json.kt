// Host stand-in: what the JavaScript bridge does with values. Arguments are built from JSON for the parameter types
// a native function declares; results and event data are turned back into JSON.
package host

import android.net.Uri
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KType

object Json {
  /** A JavaScript value as native code sees it untyped: objects as maps, arrays as lists, numbers as doubles. */
  fun plain(value: Any?): Any? =
    when (value) {
      null, JSONObject.NULL -> null
      is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = plain(value.get(it)) } }
      is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list += plain(value.get(i)) }
      is Number -> value.toDouble()
      else -> value
    }

  /** A JavaScript value converted to a declared parameter type. */
  fun typed(value: Any?, type: KType): Any? {
    if (value == null || value == JSONObject.NULL) {
      require(type.isMarkedNullable) { "Argument of type $type cannot be null" }
      return null
    }
    val kind = type.classifier as KClass<*>
    if (kind.isInstance(value) && value !is JSONObject && value !is JSONArray) return value
    if (Record::class.java.isAssignableFrom(kind.java)) return record(kind.java, value as JSONObject)
    return when (kind) {
      String::class -> value as String
      Boolean::class -> value as Boolean
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      Float::class -> (value as Number).toFloat()
      Uri::class -> Uri.parse(value as String)
      else -> if (kind.java.isAssignableFrom(HashMap::class.java) || kind.java.isAssignableFrom(ArrayList::class.java)) {
        plain(value)
      } else {
        throw IllegalArgumentException("No conversion to $type")
      }
    }
  }

  /** A record built from a JavaScript object: each @Field from its key, missing keys keeping the field's default. */
  fun record(type: Class<*>, json: JSONObject): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      val annotation = field.getAnnotation(Field::class.java) ?: continue
      val key = annotation.key.ifEmpty { field.name }
      if (!json.has(key) || json.isNull(key)) continue
      field.isAccessible = true
      val value = json.get(key)
      field.set(record, when (field.type) {
        java.lang.Long.TYPE, java.lang.Long::class.java -> (value as Number).toLong()
        Integer.TYPE, Integer::class.java -> (value as Number).toInt()
        java.lang.Double.TYPE, java.lang.Double::class.java -> (value as Number).toDouble()
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as Boolean
        String::class.java -> value as String
        Uri::class.java -> Uri.parse(value as String)
        else -> if (Record::class.java.isAssignableFrom(field.type)) record(field.type, value as JSONObject) else plain(value)
      })
    }
    return record
  }

  /** A native value as JSON, the way it reaches JavaScript. */
  fun of(value: Any?): Any =
    when (value) {
      null, Unit -> JSONObject.NULL
      is JSONObject, is JSONArray, is String, is Boolean -> value
      is Number -> if (value is Double && value.isNaN()) JSONObject.NULL else value
      is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.put(k.toString(), of(v)) } }
      is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(of(it)) } }
      is Array<*> -> of(value.toList())
      is Uri -> value.toString()
      is android.os.Bundle -> of(value.keySet().associateWith { value.get(it) })
      is Enum<*> -> value.name
      else -> value.toString()
    }
}
