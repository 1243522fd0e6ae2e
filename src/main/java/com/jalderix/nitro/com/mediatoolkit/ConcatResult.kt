/*
 * Wraps the single duration value returned by a concatenation, with value equality on that one
 * field.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "ConcatResult".
 */
data class ConcatResult(
  val durationSec: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ConcatResult) return false
    return Objects.deepEquals(durationSec, other.durationSec)
  }

  override fun hashCode(): Int {
    // With one element the hash is 31 + durationSec.hashCode(), because the start value 1 is
    // multiplied by 31 before the element's hash is added.
    return arrayOf(durationSec).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Suppress("unused")
    private fun fromCpp(durationSec: Double): ConcatResult {
      return ConcatResult(durationSec)
    }
  }
}
