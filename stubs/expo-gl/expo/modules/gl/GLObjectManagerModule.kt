// Stand-in for expo-gl (not served here): the Expo module that owns the app's GL contexts. JavaScript creates a
// headless context with createContextAsync and gets its id; other modules find a context by id.
package expo.modules.gl

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class GLObjectManagerModule : Module() {
  private val contexts = ConcurrentHashMap<Int, GLContext>()
  private val nextId = AtomicInteger(1)

  fun getContextWithId(contextId: Int): GLContext? = contexts[contextId]

  override fun definition() =
    ModuleDefinition {
      Name("ExponentGLObjectManager")

      AsyncFunction("createContextAsync") { ->
        val context = GLContext(nextId.getAndIncrement())
        contexts[context.contextId] = context
        mapOf("exglCtxId" to context.contextId)
      }

      AsyncFunction("destroyContextAsync") { exglCtxId: Int ->
        contexts.remove(exglCtxId)?.destroy()
        true
      }

      OnDestroy {
        contexts.values.forEach { it.destroy() }
      }
    }
}
