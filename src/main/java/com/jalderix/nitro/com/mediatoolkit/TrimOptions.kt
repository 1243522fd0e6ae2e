/*
 * Carries a required start and end time plus an optional output path for trimming, built through a
 * kept static factory.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import kotlin.jvm.JvmStatic

data class TrimOptions(
  val startTime: Double,
  val endTime: Double,
  val outputPath: String?
) {
  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      startTime: Double,
      endTime: Double,
      outputPath: String?
    ): TrimOptions {
      return TrimOptions(startTime, endTime, outputPath)
    }
  }
}
