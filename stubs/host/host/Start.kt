// Host stand-in: the start. `main` runs the program under Robolectric (StartRun), which creates the app, registers
// the modules through Host, reads the script named by -Dscript (one JSON object a line) and prints one JSON line
// for each result and each event sent to JavaScript. The device's shadows (stubs/host) are those robolectric.properties
// names, for the start and the tests alike.
package host

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
  @Test
  fun run() {
    val script = File(requireNotNull(System.getProperty("script")) { "-Dscript=<file> names the script" })
    // Standard output carries the program's JSON lines alone; what the platform prints goes to standard error.
    val stdout = System.out
    System.setOut(System.err)
    val host = Host(RuntimeEnvironment.getApplication(), out = { stdout.println(it) })
    try {
      script.readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("//") }.forEach { host.step(JSONObject(it)) }
    } finally {
      host.shutdown()
    }
  }
}

fun main() {
  val result = JUnitCore().run(StartRun::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
