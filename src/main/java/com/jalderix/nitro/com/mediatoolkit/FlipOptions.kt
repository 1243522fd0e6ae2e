/*
 * Holds a required flip direction string plus an optional output path and corner radius, with
 * equality and hashing over all three fields. The direction is kept as the raw string, and no
 * value is checked here.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "FlipOptions".
 */
data class FlipOptions(
  val direction: String,
  val outputPath: String?,
  val cornerRadius: Double?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FlipOptions) return false
    // Direction strings compare by exact content, so two strings that differ only in case are
    // unequal.
    return Objects.deepEquals(direction, other.direction) &&
      Objects.deepEquals(outputPath, other.outputPath) &&
      Objects.deepEquals(cornerRadius, other.cornerRadius)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(direction, outputPath, cornerRadius).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Suppress("unused")
    private fun fromCpp(direction: String, outputPath: String?, cornerRadius: Double?): FlipOptions {
      return FlipOptions(direction, outputPath, cornerRadius)
    }
  }
}
