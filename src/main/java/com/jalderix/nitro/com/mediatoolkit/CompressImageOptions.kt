/*
 * Holds the image compression options passed across the native boundary. Every field is nullable,
 * so an option that was not given stays null, and equality and hashing run over all six fields.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "CompressImageOptions".
 */
data class CompressImageOptions(
  val quality: Double?,
  val maxWidth: Double?,
  val maxHeight: Double?,
  val format: String?,
  val outputPath: String?,
  val cornerRadius: Double?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CompressImageOptions) return false
    // Boxed Doubles compare by Double.equals, so NaN equals NaN while 0.0 and -0.0 are unequal.
    return Objects.deepEquals(quality, other.quality) &&
      Objects.deepEquals(maxWidth, other.maxWidth) &&
      Objects.deepEquals(maxHeight, other.maxHeight) &&
      Objects.deepEquals(format, other.format) &&
      Objects.deepEquals(outputPath, other.outputPath) &&
      Objects.deepEquals(cornerRadius, other.cornerRadius)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(quality, maxWidth, maxHeight, format, outputPath, cornerRadius).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Suppress("unused")
    private fun fromCpp(quality: Double?, maxWidth: Double?, maxHeight: Double?, format: String?, outputPath: String?, cornerRadius: Double?): CompressImageOptions {
      return CompressImageOptions(quality, maxWidth, maxHeight, format, outputPath, cornerRadius)
    }
  }
}
