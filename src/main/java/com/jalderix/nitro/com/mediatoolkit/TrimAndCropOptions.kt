/*
 * Combines a time range with a crop rectangle given by x, y, width and height; only the output
 * path is optional, and all numbers are doubles.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class TrimAndCropOptions(
  val startTime: Double,
  val endTime: Double,
  val x: Double,
  val y: Double,
  val width: Double,
  val height: Double,
  val outputPath: String?
) {
  companion object {
    /**
     * Static factory protected from shrinking; it passes each argument straight to the constructor
     * in order.
     */
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      startTime: Double,
      endTime: Double,
      x: Double,
      y: Double,
      width: Double,
      height: Double,
      outputPath: String?
    ): TrimAndCropOptions {
      return TrimAndCropOptions(startTime, endTime, x, y, width, height, outputPath)
    }
  }
}
