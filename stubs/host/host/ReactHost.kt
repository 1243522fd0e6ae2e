// Host stand-in: React Native's part of the start. React Native's Java classes come from react-android; what needs
// its JNI half (the bridgeless host, Fabric's UI manager, the JS bridge) is played here. It takes the app's
// React Native packages as autolinking lists them, calls native module methods by name as the bridge does (maps
// as React Native's Java maps, promises settled into JSON), creates views through their managers and sets props on
// them as the UI manager does, and hands events sent to JavaScript to `emit`.
package host

import android.app.Application
import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.EventDispatcher
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture

/** The packages React Native's autolinking lists for the app. */
val REACT_PACKAGES = listOf("com.datadog.reactnative.sessionreplay.DdSessionReplayPackage", "com.uxcam.RNUxcamPackage")

class ReactHost(app: Application, private val device: Device, private val emit: (JSONObject) -> Unit) {
  val uiManager = HostUIManager()
  val context = HostReactContext(app, uiManager, emit)
  private val packages = REACT_PACKAGES.map { Class.forName(it).getDeclaredConstructor().newInstance() as ReactPackage }
  val modules: Map<String, NativeModule> = packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
  val viewManagers: Map<String, ViewManager<*, *>> = packages.flatMap { it.createViewManagers(context) }.associateBy { it.name }

  init {
    com.uxcam.UXCam.reset()
    modules.values.forEach { it.initialize() }
  }

  /** Calls a module method by name, as the bridge does; a promise is awaited and its outcome given as JSON. */
  fun call(module: String, method: String, args: JSONArray): Any? {
    val target = modules[module] ?: throw IllegalArgumentException("No native module $module")
    // the methods JavaScript sees are those annotated in the module's class or its spec; a call dispatches to the
    // module's implementation
    val function = generateSequence<Class<*>>(target.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
      .firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: throw IllegalArgumentException("No method $module.$method")
    val promise = HostPromise()
    val values = function.parameterTypes.mapIndexed { i, type ->
      when (type) {
        Promise::class.java -> promise
        ReadableMap::class.java -> args.opt(i)?.takeIf { it != JSONObject.NULL }?.let { readable(it) }
        ReadableArray::class.java -> args.opt(i)?.takeIf { it != JSONObject.NULL }?.let { readable(it) }
        Double::class.javaPrimitiveType -> args.getDouble(i)
        Int::class.javaPrimitiveType -> args.getInt(i)
        Boolean::class.javaPrimitiveType -> args.getBoolean(i)
        else -> Json.plain(args.opt(i))
      }
    }
    val result = device.call { function.invoke(target, *values.toTypedArray()) }
    if (function.parameterTypes.lastOrNull() != Promise::class.java) return result
    return device.call { promise.outcome.get() }
  }

  /** Creates a view through its manager, as the UI manager does for a view JavaScript renders. */
  fun createView(manager: String, tag: Int): View {
    val viewManager = viewManagers[manager] ?: throw IllegalArgumentException("No view manager $manager")
    val view = Views.create(viewManager, tag, ThemedReactContext(context, context))
    uiManager.views[tag] = view
    return view
  }

  /** Sets props on a view through its manager, as the UI manager does when JavaScript updates them. */
  @Suppress("UNCHECKED_CAST")
  fun updateProps(manager: String, tag: Int, props: JSONObject) {
    val viewManager = viewManagers[manager] as ViewManager<View, *>
    viewManager.updateProperties(uiManager.views[tag] ?: return, ReactStylesDiffMap(readable(props) as ReadableMap))
  }

  companion object {
    /** A JSON value as React Native's Java maps and arrays hold it. */
    fun readable(value: Any): Any? =
      when (value) {
        JSONObject.NULL -> null
        is JSONObject -> JavaOnlyMap().also { map -> value.keys().forEach { putReadable(map, it, value.get(it)) } }
        is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { readable(value.get(it)) })
        is Number -> value.toDouble()
        else -> value
      }

    private fun putReadable(map: JavaOnlyMap, key: String, value: Any) {
      when (val v = readable(value)) {
        null -> map.putNull(key)
        is Boolean -> map.putBoolean(key, v)
        is Double -> map.putDouble(key, v)
        is String -> map.putString(key, v)
        is ReadableMap -> map.putMap(key, v)
        is ReadableArray -> map.putArray(key, v)
      }
    }
  }
}

/** A promise as the bridge hands it to a module method: its outcome is the resolved value or the rejection. */
class HostPromise : Promise {
  val outcome = CompletableFuture<Any?>()

  override fun resolve(value: Any?) {
    outcome.complete(value)
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    outcome.complete(JSONObject().put("rejected", JSONObject().put("code", code).put("message", message ?: throwable?.message)))
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("Deprecated in React Native")
  override fun reject(message: String) = reject(null, message, null, null)
}

/** React Native's bridgeless context, as its host gives it to packages, modules and views. */
class HostReactContext(app: Application, private val uiManager: UIManager, private val emit: (JSONObject) -> Unit) :
  ReactApplicationContext(app) {
  init {
    initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T {
    require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "No JavaScript module ${type.name}" }
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args ->
      emit(JSONObject().put("event", args[0]).put("data", Json.of(plainReadable(args[1]))))
      null
    } as T
  }

  private fun plainReadable(value: Any?): Any? =
    when (value) {
      is ReadableMap -> value.toHashMap()
      is ReadableArray -> value.toArrayList()
      else -> value
    }

  override fun <T : NativeModule> hasNativeModule(type: Class<T>) = false
  override fun getNativeModules(): Collection<NativeModule> = emptyList()
  override fun <T : NativeModule> getNativeModule(type: Class<T>): T? = null
  override fun getNativeModule(name: String): NativeModule? = null
  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("bridgeless")
  override fun hasActiveCatalystInstance() = false
  override fun hasActiveReactInstance() = true
  override fun hasCatalystInstance() = false
  override fun hasReactInstance() = true
  override fun destroy() {}
  override fun handleException(e: Exception) = throw e
  override fun isBridgeless() = true
  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null
  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null
  override fun getFabricUIManager(): UIManager = uiManager
  override fun getSourceURL(): String? = null
  override fun registerSegment(segmentId: Int, path: String, callback: Callback) {}
}

/** The UI manager's part the app's modules use: views by their React tag. */
@OptIn(UnstableReactNativeAPI::class)
class HostUIManager : UIManager {
  val views = mutableMapOf<Int, View>()

  override fun resolveView(reactTag: Int): View = views[reactTag] ?: throw IllegalArgumentException("No view with tag $reactTag")

  private fun unsupported(): Nothing = throw UnsupportedOperationException("not played by the host")
  override fun <T : View> addRootView(rootView: T, initialProps: WritableMap?): Int = unsupported()
  override fun <T : View?> startSurface(rootView: T, moduleName: String, initialProps: WritableMap?, widthMeasureSpec: Int, heightMeasureSpec: Int): Int = unsupported()
  override fun stopSurface(surfaceId: Int) = unsupported()
  override fun updateRootLayoutSpecs(rootViewTag: Int, widthMeasureSpec: Int, heightMeasureSpec: Int, offsetX: Int, offsetY: Int) = unsupported()
  override fun dispatchCommand(reactTag: Int, commandId: Int, commandArgs: ReadableArray?) = unsupported()
  override fun dispatchCommand(reactTag: Int, commandId: String, commandArgs: ReadableArray?) = unsupported()
  override val eventDispatcher: EventDispatcher get() = unsupported()
  override fun synchronouslyUpdateViewOnUIThread(reactTag: Int, props: ReadableMap) = unsupported()
  override fun sendAccessibilityEvent(reactTag: Int, eventType: Int) = unsupported()
  override fun addUIManagerEventListener(listener: UIManagerListener) {}
  override fun removeUIManagerEventListener(listener: UIManagerListener) {}
  override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) = unsupported()
  override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, event: WritableMap?) = unsupported()
  override fun resolveCustomDirectEventName(eventName: String): String? = eventName
  override fun initialize() {}
  override fun invalidate() {}
  override fun markActiveTouchForTag(surfaceId: Int, reactTag: Int) {}
  override fun sweepActiveTouchForTag(surfaceId: Int, reactTag: Int) {}
  override fun profileNextBatch() {}
  override val performanceCounters: Map<String, Long> get() = emptyMap()
}
