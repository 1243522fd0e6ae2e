/*
 * Holds the video compression options passed across the native boundary: optional trim times,
 * size, resolution, quality and bitrate targets, a mute flag and an output path, all nullable.
 * Equality and hashing cover all nine fields, so two instances match only when every pair of
 * fields matches.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JavaScript object/struct "CompressVideoOptions".
 */
data class CompressVideoOptions(
  val startTime: Double?,
  val endTime: Double?,
  val targetSizeInMB: Double?,
  val minResolution: Double?,
  val quality: String?,
  val bitrate: Double?,
  val width: Double?,
  val muteAudio: Boolean?,
  val outputPath: String?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CompressVideoOptions) return false
    // Objects.deepEquals is true for two nulls and false for null against a value, so an option
    // that was not set differs from any option that was set.
    return Objects.deepEquals(startTime, other.startTime) &&
      Objects.deepEquals(endTime, other.endTime) &&
      Objects.deepEquals(targetSizeInMB, other.targetSizeInMB) &&
      Objects.deepEquals(minResolution, other.minResolution) &&
      Objects.deepEquals(quality, other.quality) &&
      Objects.deepEquals(bitrate, other.bitrate) &&
      Objects.deepEquals(width, other.width) &&
      Objects.deepEquals(muteAudio, other.muteAudio) &&
      Objects.deepEquals(outputPath, other.outputPath)
  }

  override fun hashCode(): Int {
    // Keeps hashCode consistent with equals. A null field hashes as 0, so instances that are equal
    // under equals always get the same hash.
    return arrayOf<Any?>(startTime, endTime, targetSizeInMB, minResolution, quality, bitrate, width, muteAudio, outputPath).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Suppress("unused")
    private fun fromCpp(startTime: Double?, endTime: Double?, targetSizeInMB: Double?, minResolution: Double?, quality: String?, bitrate: Double?, width: Double?, muteAudio: Boolean?, outputPath: String?): CompressVideoOptions {
      return CompressVideoOptions(startTime, endTime, targetSizeInMB, minResolution, quality, bitrate, width, muteAudio, outputPath)
    }
  }
}
