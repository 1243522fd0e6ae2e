package com.jalderix.nitro.com.mediatoolkit

import androidx.media3.effect.Contrast
import androidx.media3.effect.RgbMatrix

/**
 * Never called at runtime. It only makes the build fail if these media3 constructor and lambda
 * shapes stop compiling.
 */
class CompileTest {
    fun t() {
        // Compile-time check for Contrast constructor
        Contrast(1.1f)
        
        // Compile-time check for implementing RgbMatrix with a lambda
        val matrix = RgbMatrix { presentationTimeUs: Long, useHdr: Boolean ->
            FloatArray(16) { 0f }
        }
    }
}
