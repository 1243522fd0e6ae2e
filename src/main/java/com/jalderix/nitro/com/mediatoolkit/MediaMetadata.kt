/*
 * Carries the metadata of one media item: six non-null fields for type, dimensions, size, duration
 * and MIME string, plus optional camera details and a LocationData. HybridMediaToolkit fills it
 * from a raw map, and a private static factory taking every field in declaration order is kept
 * from shrinking so it can be reached by name.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class MediaMetadata(
  val type: String,
  val width: Double,
  val height: Double,
  val size: Double,
  val duration: Double,
  val mime: String,
  val make: String?,
  val model: String?,
  val datetime: String?,
  val location: LocationData?,
  val aperture: Double?,
  val exposureTime: Double?,
  val iso: Double?,
  val focalLength: Double?,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MediaMetadata) return false
    // Nullable fields are equal when both are null; location compares through LocationData.equals
    // and the Double fields by boxed equals, so NaN matches NaN.
    return Objects.deepEquals(type, other.type) &&
      Objects.deepEquals(width, other.width) &&
      Objects.deepEquals(height, other.height) &&
      Objects.deepEquals(size, other.size) &&
      Objects.deepEquals(duration, other.duration) &&
      Objects.deepEquals(mime, other.mime) &&
      Objects.deepEquals(make, other.make) &&
      Objects.deepEquals(model, other.model) &&
      Objects.deepEquals(datetime, other.datetime) &&
      Objects.deepEquals(location, other.location) &&
      Objects.deepEquals(aperture, other.aperture) &&
      Objects.deepEquals(exposureTime, other.exposureTime) &&
      Objects.deepEquals(iso, other.iso) &&
      Objects.deepEquals(focalLength, other.focalLength)
  }

  override fun hashCode(): Int {
    // Boxing all fourteen fields into one array makes null entries hash as 0 and keeps hashCode
    // consistent with equals.
    return arrayOf<Any?>(
      type,
      width,
      height,
      size,
      duration,
      mime,
      make,
      model,
      datetime,
      location,
      aperture,
      exposureTime,
      iso,
      focalLength,
    ).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(
      type: String,
      width: Double,
      height: Double,
      size: Double,
      duration: Double,
      mime: String,
      make: String?,
      model: String?,
      datetime: String?,
      location: LocationData?,
      aperture: Double?,
      exposureTime: Double?,
      iso: Double?,
      focalLength: Double?,
    ): MediaMetadata {
      return MediaMetadata(
        type,
        width,
        height,
        size,
        duration,
        mime,
        make,
        model,
        datetime,
        location,
        aperture,
        exposureTime,
        iso,
        focalLength,
      )
    }
  }
}
