/*
 * Immutable set of nine optional image settings: a crop rectangle, flip, rotation, LUT URI, output
 * path and corner radius. Equality and hashing both run over all nine fields in declaration order,
 * so two option sets match only when every field matches, nulls included. A private static factory
 * rebuilds an instance from positional arguments in that same order.
 */
package com.jalderix.nitro.com.mediatoolkit

import java.util.Objects

data class ProcessImageOptions(
    val cropX: Double?,
    val cropY: Double?,
    val cropWidth: Double?,
    val cropHeight: Double?,
    val flip: String?,
    val rotation: Double?,
    val lutUri: String?,
    val outputPath: String?,
    val cornerRadius: Double?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProcessImageOptions) return false
        // A null field compares equal only to null, and doubles compare by boxed equality, so NaN
        // matches NaN but 0.0 and -0.0 differ.
        return Objects.deepEquals(cropX, other.cropX) &&
            Objects.deepEquals(cropY, other.cropY) &&
            Objects.deepEquals(cropWidth, other.cropWidth) &&
            Objects.deepEquals(cropHeight, other.cropHeight) &&
            Objects.deepEquals(flip, other.flip) &&
            Objects.deepEquals(rotation, other.rotation) &&
            Objects.deepEquals(lutUri, other.lutUri) &&
            Objects.deepEquals(outputPath, other.outputPath) &&
            Objects.deepEquals(cornerRadius, other.cornerRadius)
    }

    override fun hashCode(): Int {
        // Hashes the nine fields in order, with a null field contributing 0; because this follows
        // the same boxed equality as equals, equal instances always hash alike.
        return arrayOf<Any?>(
            cropX, cropY, cropWidth, cropHeight, flip, rotation, lutUri, outputPath, cornerRadius
        ).contentDeepHashCode()
    }

    companion object {
        @JvmStatic
        private fun fromCpp(
            cropX: Double?,
            cropY: Double?,
            cropWidth: Double?,
            cropHeight: Double?,
            flip: String?,
            rotation: Double?,
            lutUri: String?,
            outputPath: String?,
            cornerRadius: Double?
        ): ProcessImageOptions {
            val cropXValue: Double? = cropX
            val cropYValue: Double? = cropY
            val cropWidthValue: Double? = cropWidth
            val cropHeightValue: Double? = cropHeight
            val flipValue: String? = flip
            val rotationValue: Double? = rotation
            val lutUriValue: String? = lutUri
            val outputPathValue: String? = outputPath
            val cornerRadiusValue: Double? = cornerRadius
            return ProcessImageOptions(
                cropXValue,
                cropYValue,
                cropWidthValue,
                cropHeightValue,
                flipValue,
                rotationValue,
                lutUriValue,
                outputPathValue,
                cornerRadiusValue
            )
        }
    }
}
