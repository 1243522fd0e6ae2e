/*
 * Sealed family of three exceptions, each prefixing its detail text with a fixed category label,
 * so a when over them can be exhaustive.
 */
package com.jalderix.nitro.com.mediatoolkit

sealed class MediaToolkitException(
    message: String,
) : Exception(message) {
    class ProcessingFailed(detail: String) : MediaToolkitException("MediaToolkit processing failed: $detail")

    class InvalidInput(detail: String) : MediaToolkitException("MediaToolkit invalid input: $detail")

    class Unsupported(detail: String) : MediaToolkitException("MediaToolkit unsupported: $detail")
}
