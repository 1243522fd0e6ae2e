// Stand-in for Expo modules core (expo-modules-core, not served here): the promise an AsyncFunction settles itself.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
