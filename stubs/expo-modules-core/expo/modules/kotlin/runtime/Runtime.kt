// Stand-in for Expo modules core (expo-modules-core, not served here): the JavaScript runtime that shared objects
// belong to.
package expo.modules.kotlin.runtime

class Runtime
