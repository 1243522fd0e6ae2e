/*
 * Immutable value carrying a URI, a size, width, height and duration as doubles, a MIME string and
 * an optional encoder name. Equality and hashing cover all seven fields, and a private static
 * factory builds an instance from the same values in the same order.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects

data class MediaResult(
    val uri: String,
    val size: Double,
    val width: Double,
    val height: Double,
    val duration: Double,
    val mime: String,
    val encoder: String?
) {
    /**
     * Compares every field through Objects.deepEquals, which for boxed doubles means NaN equals
     * NaN while 0.0 and -0.0 differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaResult) return false
        return Objects.deepEquals(uri, other.uri) &&
            Objects.deepEquals(size, other.size) &&
            Objects.deepEquals(width, other.width) &&
            Objects.deepEquals(height, other.height) &&
            Objects.deepEquals(duration, other.duration) &&
            Objects.deepEquals(mime, other.mime) &&
            Objects.deepEquals(encoder, other.encoder)
    }

    override fun hashCode(): Int {
        return arrayOf<Any?>(uri, size, width, height, duration, mime, encoder).contentDeepHashCode()
    }

    companion object {
        @JvmStatic
        private fun fromCpp(
            uri: String,
            size: Double,
            width: Double,
            height: Double,
            duration: Double,
            mime: String,
            encoder: String?
        ): MediaResult {
            val encoderValue: String? = encoder
            return MediaResult(uri, size, width, height, duration, mime, encoderValue)
        }
    }
}
