/*
 * Holds a generated thumbnail's result: the uri is non-null, and size, width, height and duration
 * are all required doubles.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class ThumbnailResult(
  val uri: String,
  val size: Double,
  val width: Double,
  val height: Double,
  val duration: Double
) {
  companion object {
    /**
     * Kept static entry point that builds the result field for field.
     */
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      uri: String,
      size: Double,
      width: Double,
      height: Double,
      duration: Double
    ): ThumbnailResult {
      return ThumbnailResult(uri, size, width, height, duration)
    }
  }
}
