/*
 * Pairs a latitude and longitude as plain Doubles, compared and hashed by value;
 * HybridMediaToolkit builds it from a metadata location map, and a private static factory is kept
 * for construction by name.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class LocationData(
  val latitude: Double,
  val longitude: Double,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LocationData) return false
    return Objects.deepEquals(latitude, other.latitude) &&
      Objects.deepEquals(longitude, other.longitude)
  }

  override fun hashCode(): Int {
    return arrayOf(latitude, longitude).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(latitude: Double, longitude: Double): LocationData {
      return LocationData(
        latitude,
        longitude,
      )
    }
  }
}
