/*
 * Carries the one optional output path for audio extraction, and is compared and hashed by that
 * value alone.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "ExtractAudioOptions".
 */
data class ExtractAudioOptions(
  val outputPath: String?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ExtractAudioOptions) return false
    return Objects.deepEquals(outputPath, other.outputPath)
  }

  override fun hashCode(): Int {
    // A null path hashes to 31, since the null element counts as 0 added to 31 times the start
    // value 1.
    return arrayOf<String?>(outputPath).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Suppress("unused")
    private fun fromCpp(outputPath: String?): ExtractAudioOptions {
      return ExtractAudioOptions(outputPath)
    }
  }
}
