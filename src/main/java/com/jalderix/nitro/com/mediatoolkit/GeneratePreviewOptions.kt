/*
 * Holds the optional settings for a video preview request, which HybridMediaToolkit passes
 * unchanged to MediaToolkitModule.generateVideoPreviewForNitro; equality and hashing cover all
 * five fields by value.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class GeneratePreviewOptions(
  val fps: Double?,
  val durationMs: Double?,
  val maxWidth: Double?,
  val quality: Double?,
  val outputPath: String?,
) {
  /**
   * Each field is a boxed Double or a String, so deepEquals falls back to equals: two NaN values
   * match, while 0.0 and -0.0 do not.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GeneratePreviewOptions) return false
    return Objects.deepEquals(fps, other.fps) &&
      Objects.deepEquals(durationMs, other.durationMs) &&
      Objects.deepEquals(maxWidth, other.maxWidth) &&
      Objects.deepEquals(quality, other.quality) &&
      Objects.deepEquals(outputPath, other.outputPath)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(fps, durationMs, maxWidth, quality, outputPath).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  companion object {
    /**
     * Shrinker annotations keep this private static factory, which has no Kotlin caller, so it can
     * still be found by name.
     */
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(
      fps: Double?,
      durationMs: Double?,
      maxWidth: Double?,
      quality: Double?,
      outputPath: String?,
    ): GeneratePreviewOptions {
      return GeneratePreviewOptions(
        fps,
        durationMs,
        maxWidth,
        quality,
        outputPath,
      )
    }
  }
}
