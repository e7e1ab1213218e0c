/*
 * The glass background is drawn by drawGlassBackground at 0 and 5000 ms. The checks are that it
 * has some non-transparent pixel and changes between the two times, and that the generated Res
 * accessor reads the bundled probe file and reports its URI under composeResources.
 */
package com.example.slk_client

import ellaria.app.generated.resources.Res
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GlassBackgroundTest {
    @Test
    fun framesAtTwoTimesAreNeitherBlankNorAlike() {
        val (first, later) = drawGlassBackground(0, 5000).map { png ->
            val bitmap = Bitmap.makeFromImage(Image.makeFromEncoded(png))
            IntArray(bitmap.width * bitmap.height) { bitmap.getColor(it % bitmap.width, it / bitmap.width) }
        }
        // ushr 24 keeps the alpha byte of the ARGB color.
        assertTrue(first.any { it ushr 24 != 0 })
        assertFalse(first.contentEquals(later))
    }

    @OptIn(ExperimentalResourceApi::class)
    @Test
    fun resReadsWhatTheModuleBundles() {
        assertEquals("SKYNET", runBlocking { Res.readBytes("files/probe.txt") }.decodeToString())
        assertTrue(Res.getUri("files/probe.txt").endsWith("composeResources/ellaria.app.generated.resources/files/probe.txt"))
    }
}
