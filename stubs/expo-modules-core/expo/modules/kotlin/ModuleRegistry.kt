// Stand-in for Expo modules core (expo-modules-core, not served here): the registry of the app's modules, by name.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

class ModuleHolder(val module: Module)

class ModuleRegistry {
  val registry = LinkedHashMap<String, ModuleHolder>()
}
