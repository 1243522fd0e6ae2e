/*
 * Immutable rotation settings: a required degree value plus an optional output path and corner
 * radius, with value equality and hashing over all three fields.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects

data class RotateOptions(
    val degrees: Double,
    val outputPath: String?,
    val cornerRadius: Double?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RotateOptions) return false
        // Degrees are compared as given, so 90.0 and 450.0 count as different options.
        return Objects.deepEquals(degrees, other.degrees) &&
            Objects.deepEquals(outputPath, other.outputPath) &&
            Objects.deepEquals(cornerRadius, other.cornerRadius)
    }

    override fun hashCode(): Int {
        // For RotateOptions(90.0, null, null) the result is 31*(31*(31 + h)), where h is the hash
        // of 90.0, since each null adds 0.
        return arrayOf<Any?>(degrees, outputPath, cornerRadius).contentDeepHashCode()
    }

    companion object {
        @JvmStatic
        private fun fromCpp(
            degrees: Double,
            outputPath: String?,
            cornerRadius: Double?
        ): RotateOptions {
            val degreesValue: Double = degrees
            val outputPathValue: String? = outputPath
            val cornerRadiusValue: Double? = cornerRadius
            return RotateOptions(degreesValue, outputPathValue, cornerRadiusValue)
        }
    }
}
