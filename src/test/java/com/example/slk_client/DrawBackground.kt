package com.example.slk_client

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test

/** Draws GlassBackgroundPreview headless at the given times and returns each frame as PNG bytes. */
fun drawGlassBackground(vararg millis: Long): List<ByteArray> {
    val scene = ImageComposeScene(480, 800, density = Density(1f)) { GlassBackgroundPreview() }
    try {
        return millis.map { scene.render(it * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes }
    } finally {
        scene.close()
    }
}

/** The README's example: writes two frames of the background as PNG files. Not part of the tests. */
class DrawBackground {
    @Test
    fun draw() {
        drawGlassBackground(0, 5000).forEachIndexed { i, png ->
            val file = File("target/background-$i.png").apply { writeBytes(png) }
            println("Frame: ${file.absolutePath}")
        }
    }
}
