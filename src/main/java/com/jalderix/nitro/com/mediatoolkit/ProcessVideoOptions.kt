/*
 * Immutable set of ten optional video settings: a start and end time, a crop rectangle, flip,
 * rotation, LUT URI and output path. Equality and hashing run over all ten fields in declaration
 * order, and a private static factory rebuilds an instance from positional arguments in that
 * order. Adding a field therefore means updating the constructor, equals, hashCode and factory
 * together.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects

data class ProcessVideoOptions(
    val startTime: Double?,
    val endTime: Double?,
    val cropX: Double?,
    val cropY: Double?,
    val cropWidth: Double?,
    val cropHeight: Double?,
    val flip: String?,
    val rotation: Double?,
    val lutUri: String?,
    val outputPath: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProcessVideoOptions) return false
        // No ordering between startTime and endTime is checked here; any pair of doubles or nulls
        // is accepted and compared field by field with boxed equality.
        return Objects.deepEquals(startTime, other.startTime) &&
            Objects.deepEquals(endTime, other.endTime) &&
            Objects.deepEquals(cropX, other.cropX) &&
            Objects.deepEquals(cropY, other.cropY) &&
            Objects.deepEquals(cropWidth, other.cropWidth) &&
            Objects.deepEquals(cropHeight, other.cropHeight) &&
            Objects.deepEquals(flip, other.flip) &&
            Objects.deepEquals(rotation, other.rotation) &&
            Objects.deepEquals(lutUri, other.lutUri) &&
            Objects.deepEquals(outputPath, other.outputPath)
    }

    override fun hashCode(): Int {
        return arrayOf<Any?>(
            startTime, endTime, cropX, cropY, cropWidth, cropHeight, flip, rotation, lutUri, outputPath
        ).contentDeepHashCode()
    }

    companion object {
        @JvmStatic
        private fun fromCpp(
            startTime: Double?,
            endTime: Double?,
            cropX: Double?,
            cropY: Double?,
            cropWidth: Double?,
            cropHeight: Double?,
            flip: String?,
            rotation: Double?,
            lutUri: String?,
            outputPath: String?
        ): ProcessVideoOptions {
            val startTimeValue: Double? = startTime
            val endTimeValue: Double? = endTime
            val cropXValue: Double? = cropX
            val cropYValue: Double? = cropY
            val cropWidthValue: Double? = cropWidth
            val cropHeightValue: Double? = cropHeight
            val flipValue: String? = flip
            val rotationValue: Double? = rotation
            val lutUriValue: String? = lutUri
            val outputPathValue: String? = outputPath
            return ProcessVideoOptions(
                startTimeValue,
                endTimeValue,
                cropXValue,
                cropYValue,
                cropWidthValue,
                cropHeightValue,
                flipValue,
                rotationValue,
                lutUriValue,
                outputPathValue
            )
        }
    }
}
