/*
 * Names the Media3 RgbMatrix and Contrast effect types as method parameters.
 */
package com.jalderix.nitro.com.mediatoolkit

import androidx.media3.effect.Contrast
import androidx.media3.effect.RgbMatrix

class VideoFilterTest {
    fun test(matrix: RgbMatrix, c:Contrast) {
    }
}
