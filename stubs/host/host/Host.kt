// Host stand-in: the program's start, playing the hosts the native side runs in. It creates the app under
// Robolectric, registers the Expo modules listed in expo-module.config.json as Expo's runtime would, and carries out
// script lines: calls of module functions the way JavaScript makes them, and what the device or the user does.
// Every result and every event sent to JavaScript is handed to `out` as one JSON object.
package host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import com.datadog.android.sessionreplay.SessionReplayPrivacy
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.sharedobjects.SharedObject
import expo.modules.kotlin.modules.LifecycleEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

class Host(val app: Application, val device: Device = Device(app), private val out: (JSONObject) -> Unit = {}) {
  val events = mutableListOf<JSONObject>()
  private val expo = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  val react: ReactHost
  val nitro = NitroHost(app, device)

  init {
    val appContext = AppContext(app, ::emit)
    val config = JSONObject(File("expo-module.config.json").readText())
    val modules = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until modules.length()) {
      val module = Class.forName(modules.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      expo[definition.name] = module to definition
      appContext.registry.registry[definition.name] = ModuleHolder(module)
    }
    for ((_, definition) in expo.values) definition.listeners[LifecycleEvent.Create]?.let { device.call(it) }
    react = ReactHost(app, device) { print(it.also { e -> synchronized(events) { events += e } }) }
    // the app's activity comes to the foreground once started
    lifecycle(LifecycleEvent.ActivityEntersForeground)
  }

  private fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    val event = JSONObject().put("event", name).put("module", expo.values.first { it.first === module }.second.name)
      .put("data", Json.of(body))
    synchronized(events) { events += event }
    print(event)
  }

  private fun print(line: JSONObject) = synchronized(this) { out(line) }

  /** Events sent to JavaScript so far with this name. */
  fun events(name: String): List<JSONObject> = synchronized(events) { events.filter { it.getString("event") == name } }

  /** Calls `Module.function` with JSON arguments on the JS thread, as JavaScript does, and gives the native result. */
  fun call(target: String, vararg args: Any?): Any? {
    val path = target.split(".")
    val definition = expo[path[0]]?.second ?: throw IllegalArgumentException("No module ${path[0]}")
    // Module.function, or Module.Class.function of a shared object (Module.Class.new constructs one)
    val functions = if (path.size == 3) definition.classes[path[1]]?.functions else definition.functions
    val function = functions?.get(if (path.getOrNull(2) == "new") "constructor" else path.last())
      ?: throw IllegalArgumentException("No function $target")
    // a function that takes a Promise settles it itself; the call gives what it settles with
    val promise = if (function.parameters.lastOrNull()?.classifier == Promise::class) ExpoPromise() else null
    val count = function.parameters.size - (if (promise != null) 1 else 0)
    require(args.size <= count) { "$target takes $count arguments" }
    val values = Array(function.parameters.size) { i -> if (i == count) promise else Json.typed(args.getOrNull(i), function.parameters[i]) }
    val result = device.call { function.body(values) }
    return if (promise == null) result else device.call { promise.outcome.get() }.getOrThrow()
  }

  /** The shared objects JavaScript holds, by id; an id is never given twice. */
  val sharedObjects = LinkedHashMap<Int, SharedObject>()
  private var lastSharedObjectId = 0

  /** A native result as JavaScript gets it: a shared object by its id, the rest as JSON. */
  fun present(value: Any?): Any =
    if (value is SharedObject) {
      val id = sharedObjects.entries.firstOrNull { it.value === value }?.key ?: (++lastSharedObjectId).also { sharedObjects[it] = value }
      JSONObject().put("sharedObjectId", id)
    } else {
      Json.of(value)
    }

  /** JavaScript drops its last reference to a shared object. */
  fun release(id: Int) {
    device.call { sharedObjects.remove(id)?.sharedObjectDidRelease() }
  }

  /** What JavaScript receives when a promise is rejected. */
  class Rejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

  private class ExpoPromise : Promise {
    val outcome = java.util.concurrent.CompletableFuture<Result<Any?>>()

    override fun resolve(value: Any?) {
      outcome.complete(Result.success(value))
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      outcome.complete(Result.failure(Rejection(code, message, cause)))
    }
  }

  fun lifecycle(event: LifecycleEvent) {
    for ((_, definition) in expo.values) definition.listeners[event]?.invoke()
    device.turn()
  }

  /** Prints the result of a call as JavaScript sees it, or its error: the code when it has one, type, message, cause. */
  private fun answer(key: String, target: String, result: () -> Any) {
    val answer = JSONObject().put(key, target)
    try {
      answer.put("result", result())
    } catch (thrown: Throwable) {
      val e = (thrown as? java.lang.reflect.InvocationTargetException)?.targetException ?: thrown
      answer.put("error", JSONObject().put("code", (e as? Rejection)?.code ?: (e as? CodedException)?.code)
        .put("type", e.javaClass.simpleName).put("message", e.message).put("cause", e.cause?.toString()))
    }
    print(answer)
  }

  /** One script line; `{files}` in it stands for the app's files folder. */
  fun step(script: JSONObject) {
    val line = JSONObject(script.toString().replace("{files}", app.filesDir.path.replace("/", "\\/")))
    when {
      line.has("call") -> answer("call", line.getString("call")) {
        val args = line.optJSONArray("args") ?: JSONArray()
        val values = Array(args.length()) { i -> args.get(i).let { (it as? JSONObject)?.optInt("sharedObjectId")?.let(sharedObjects::get) ?: it } }
        present(call(line.getString("call"), *values))
      }
      line.has("release") -> release(line.getInt("release"))
      line.has("nitro") -> answer("nitro", line.getString("nitro")) {
        val (name, method) = line.getString("nitro").split(".", limit = 2)
        NitroHost.json(nitro.call(name, method, line.optJSONArray("args") ?: JSONArray()))
      }
      line.has("image") -> line.getJSONObject("image").let {
        val file = device.image(it.getString("name"), it.getInt("width"), it.getInt("height"))
        print(JSONObject().put("image", file.path))
      }
      line.has("video") -> line.getJSONObject("video").let {
        val uri = device.video(it.getString("name"), it.getInt("width"), it.getInt("height"), it.getLong("durationMs"), it.optInt("bitrate", 2_000_000))
        print(JSONObject().put("video", uri.toString()))
      }
      line.has("react") -> answer("react", line.getString("react")) {
        val (module, method) = line.getString("react").split(".", limit = 2)
        Json.of(react.call(module, method, line.optJSONArray("args") ?: JSONArray()))
      }
      line.has("view") -> line.getJSONObject("view").let {
        val tag = it.getInt("tag")
        val view = react.uiManager.views[tag] ?: react.createView(it.getString("manager"), tag)
        react.updateProps(it.getString("manager"), tag, it.optJSONObject("props") ?: JSONObject())
        device.turn()
        print(viewReport(tag, view))
      }
      line.has("fix") -> line.getJSONObject("fix").let {
        device.fix(
          it.getDouble("lat"), it.getDouble("lon"),
          if (it.has("altitude")) it.getDouble("altitude") else null,
          if (it.has("speed")) it.getDouble("speed").toFloat() else null,
          if (it.has("accuracy")) it.getDouble("accuracy").toFloat() else null,
          if (it.has("bearing")) it.getDouble("bearing").toFloat() else null,
          if (it.has("time")) it.getLong("time") else null,
        )
      }
      line.has("permission") -> device.permission(line.getBoolean("permission"))
      line.has("gps") -> device.gps(line.getBoolean("gps"))
      line.has("app") -> lifecycle(
        when (line.getString("app")) {
          "background" -> LifecycleEvent.ActivityEntersBackground
          "foreground" -> LifecycleEvent.ActivityEntersForeground
          else -> throw IllegalArgumentException("app: background or foreground")
        },
      )
      line.has("wait") -> device.advance(line.getLong("wait"))
      line.has("intent") -> report(device.open(intent(line.getJSONObject("intent"))))
      line.has("permissionAnswer") -> report(activity!!.also { device.answerPermissionRequest(it, line.getBoolean("permissionAnswer")) })
      line.has("deepLinks") -> device.appActivity(line.getBoolean("deepLinks"))
      else -> throw IllegalArgumentException("Unknown script line: $line")
    }
  }

  /** What a view holds for session replay: its native id and the privacy overrides the recorder keeps for it. */
  fun viewReport(tag: Int, view: View): JSONObject {
    val privacy = SessionReplayPrivacy.of(view)
    return JSONObject().put("view", tag).put("nativeID", Json.of(view.getTag(com.facebook.react.R.id.view_tag_native_id)))
      .put("sessionReplay", JSONObject().put("hidden", privacy.hidden).put("textAndInputPrivacy", Json.of(privacy.textAndInputPrivacy))
        .put("imagePrivacy", Json.of(privacy.imagePrivacy)).put("touchPrivacy", Json.of(privacy.touchPrivacy)))
  }

  /** The activity an intent opened last. */
  var activity: Activity? = null
    private set

  /** An intent as another app sends it, with files the user picked: shared by the file manager, or the app's own. */
  fun intent(spec: JSONObject): Intent {
    val uris = ArrayList<Uri>()
    val files = spec.optJSONArray("files") ?: JSONArray()
    for (i in 0 until files.length()) {
      val file = files.getJSONObject(i)
      val bytes = file.optString("text").toByteArray()
      uris += if (file.optBoolean("own")) {
        Uri.fromFile(File(app.filesDir, file.getString("name")).also { it.writeBytes(bytes) })
      } else {
        device.documents.add(file.getString("name"), file.optString("mime").ifEmpty { null }, bytes, file.optBoolean("external"))
      }
    }
    val intent = Intent("android.intent.action." + spec.getString("action"))
    val type = spec.optString("type").ifEmpty { null }
    when (intent.action) {
      Intent.ACTION_SEND -> intent.setType(type).putExtra(Intent.EXTRA_STREAM, uris.single())
      Intent.ACTION_SEND_MULTIPLE -> intent.setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
      else -> intent.setDataAndType(uris.single(), type)
    }
    return intent.addCategory(Intent.CATEGORY_DEFAULT)
  }

  /** What an activity did: whether it finished, what it asked for, what it started, and the app's Inbox. */
  fun report(activity: Activity): JSONObject {
    this.activity = activity
    val started = JSONArray()
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: break
      if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
      started.put(JSONObject().put("action", intent.action).put("data", intent.dataString).put("package", intent.`package`))
    }
    val inbox = File(app.applicationInfo.dataDir, "files/Inbox").listFiles().orEmpty().sortedBy { it.name }
    val report = JSONObject().put("activity", activity.javaClass.name).put("finished", activity.isFinishing)
      .put("permissionRequested", Json.of(shadowOf(activity).lastRequestedPermission?.requestedPermissions))
      .put("started", started)
      .put("inbox", JSONObject().also { json -> inbox.forEach { json.put(it.name, it.readText()) } })
    print(report)
    return report
  }

  fun shutdown() {
    for ((_, definition) in expo.values) definition.listeners[LifecycleEvent.Destroy]?.invoke()
    device.shutdown()
  }
}
