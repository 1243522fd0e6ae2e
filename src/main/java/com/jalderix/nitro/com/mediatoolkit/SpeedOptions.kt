/*
 * Immutable pair of a required speed value and an optional output path, with equality and hashing
 * over both fields.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects

data class SpeedOptions(
    val speed: Double,
    val outputPath: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpeedOptions) return false
        return Objects.deepEquals(speed, other.speed) &&
            Objects.deepEquals(outputPath, other.outputPath)
    }

    override fun hashCode(): Int {
        // With outputPath null, the result is 31*(31 + h), where h is the speed's Double hash.
        return arrayOf<Any?>(speed, outputPath).contentDeepHashCode()
    }

    companion object {
        @JvmStatic
        private fun fromCpp(speed: Double, outputPath: String?): SpeedOptions {
            val speedValue: Double = speed
            val outputPathValue: String? = outputPath
            return SpeedOptions(speedValue, outputPathValue)
        }
    }
}
