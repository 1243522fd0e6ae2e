/*
 * Holds a crop rectangle given by x, y, width and height, which are required, plus an optional
 * output path and corner radius. Equals and hashCode cover all six fields.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "CropOptions".
 */
data class CropOptions(
  val x: Double,
  val y: Double,
  val width: Double,
  val height: Double,
  val outputPath: String?,
  val cornerRadius: Double?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CropOptions) return false
    // The non-null Doubles are boxed for deepEquals, so 0.0 and -0.0 count as different and two
    // NaN values count as equal.
    return Objects.deepEquals(x, other.x) &&
      Objects.deepEquals(y, other.y) &&
      Objects.deepEquals(width, other.width) &&
      Objects.deepEquals(height, other.height) &&
      Objects.deepEquals(outputPath, other.outputPath) &&
      Objects.deepEquals(cornerRadius, other.cornerRadius)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(x, y, width, height, outputPath, cornerRadius).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Suppress("unused")
    private fun fromCpp(x: Double, y: Double, width: Double, height: Double, outputPath: String?, cornerRadius: Double?): CropOptions {
      return CropOptions(x, y, width, height, outputPath, cornerRadius)
    }
  }
}
