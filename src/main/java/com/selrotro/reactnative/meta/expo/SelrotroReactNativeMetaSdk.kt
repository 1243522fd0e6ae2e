package com.selrotro.reactnative.meta.expo

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module whose definition only registers its name for JavaScript lookup; it defines no
 * functions, events or views.
 */
class SelrotroReactNativeMetaSdk : Module() {
  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module.
    // The module will be accessible from `requireNativeModule('SelrotroReactNativeMetaSdk')` in JavaScript.
    Name("SelrotroReactNativeMetaSdk")
  }
}
