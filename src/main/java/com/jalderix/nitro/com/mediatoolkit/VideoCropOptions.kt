/*
 * Describes a crop rectangle by x, y, width and height with an optional output path, created
 * through the same kept static fromCpp pattern as the other option types.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class VideoCropOptions(
  val x: Double,
  val y: Double,
  val width: Double,
  val height: Double,
  val outputPath: String?
) {
  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      x: Double,
      y: Double,
      width: Double,
      height: Double,
      outputPath: String?
    ): VideoCropOptions {
      return VideoCropOptions(x, y, width, height, outputPath)
    }
  }
}
