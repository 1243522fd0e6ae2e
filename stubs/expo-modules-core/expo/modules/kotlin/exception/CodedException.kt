// Stand-in for Expo modules core (expo-modules-core, not served here): the coded exceptions a module rejects with.
// Without a given code, the code comes from the class name: VideoNoOperationsException gives ERR_VIDEO_NO_OPERATIONS.
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  private var givenCode: String? = null

  constructor(code: String, message: String?, cause: Throwable?) : this(message, cause) {
    givenCode = code
  }

  open val code: String
    get() = givenCode ?: "ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
}

class UnexpectedException(cause: Throwable) : CodedException("ERR_UNEXPECTED", cause.message, cause)

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost")
}
