// Stand-in for Expo modules core (expo-modules-core, not served here): a native object JavaScript holds by
// reference. When JavaScript releases it, sharedObjectDidRelease runs.
package expo.modules.kotlin.sharedobjects

import expo.modules.kotlin.runtime.Runtime

open class SharedObject(val runtimeContext: Runtime? = null) {
  open fun sharedObjectDidRelease() {}
}
