/*
 * Carries grid-split settings as an immutable value: rows and columns are required, while format,
 * quality, output directory and prefix may be null.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class SplitImageOptions(
  val rows: Double,
  val columns: Double,
  val format: String?,
  val quality: Double?,
  val outputDir: String?,
  val prefix: String?
) {
  companion object {
    /**
     * Private and static, and kept from shrinking or renaming, so callers outside Kotlin can build
     * instances.
     */
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      rows: Double,
      columns: Double,
      format: String?,
      quality: Double?,
      outputDir: String?,
      prefix: String?
    ): SplitImageOptions {
      return SplitImageOptions(rows, columns, format, quality, outputDir, prefix)
    }
  }
}
