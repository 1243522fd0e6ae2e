// Stand-in for Expo modules core (expo-modules-core, not served here): the older coded exception of Expo's
// unimodules API, still thrown by some libraries.
package expo.modules.core.errors

abstract class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  abstract val code: String
}
