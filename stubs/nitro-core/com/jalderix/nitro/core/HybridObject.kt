// Stand-in for Nitro's core (not served here): the base of a hybrid object, a Kotlin object that JavaScript reaches
// through a C++ half. Nitro's build generates and links that half; this stand-in has none, so the C++ part is only
// created when asked for (the start never asks: it calls the Kotlin object directly, as the C++ half would).
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  abstract class CxxPart(val javaPart: HybridObject) {
    abstract fun initHybrid(): HybridData
  }

  protected abstract fun createCxxPart(): CxxPart
}
