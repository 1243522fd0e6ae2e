/*
 * Carries thumbnail request settings; every field is nullable, so a caller may set only the
 * capture time, quality, width limit, output path or corner radius it needs.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class ThumbnailOptions(
  val timeMs: Double?,
  val quality: Double?,
  val maxWidth: Double?,
  val outputPath: String?,
  val cornerRadius: Double?
) {
  companion object {
    /**
     * Private static factory, kept by both annotations so native callers can reach it.
     */
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      timeMs: Double?,
      quality: Double?,
      maxWidth: Double?,
      outputPath: String?,
      cornerRadius: Double?
    ): ThumbnailOptions {
      return ThumbnailOptions(timeMs, quality, maxWidth, outputPath, cornerRadius)
    }
  }
}
