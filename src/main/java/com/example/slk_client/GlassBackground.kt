/*
 * Draws an animated, blurred background of ten shapes that circle the middle of a full-size
 * canvas. One infinite transition drives a value from 0 to 1 over 20 seconds. Each frame, every
 * shape takes its angle from that value plus its own fixed offset, and the angle sets its
 * position. Indices 0, 3, 6 and 9 become tilted translucent squares and the rest become large
 * radial glows, with the shade of green set by even or odd index.
 */
package com.example.slk_client

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import com.example.slk_client.ui.theme.SkynetTheme
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun GlassBackground(variant: Int = 0) {
    val infiniteTransition = rememberInfiniteTransition(label = "profile_bg")
    // time rises linearly from 0 to 1 every 20 s, so one full lap (time × 360°) takes 20 seconds.
    val time by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 20000, easing = LinearEasing)
        )
    )

    // The 30 dp blur softens every shape drawn below into a haze.
    Canvas(modifier = Modifier.fillMaxSize().blur(30.dp)) {
        // Each index starts 36° apart, e.g. time 0.25 and i = 2 gives 90 + 72 = 162°.
        for (i in 0 until 10) {
            // Круговой параметр
            val angle = (time * 360f + (360f / 10) * i) % 360f
            val rad = Math.toRadians(angle.toDouble())

            // The centre and radii are recomputed per shape but are the same for all ten, since
            // they depend only on canvas size.
            val centerX = size.width / 2
            val centerY = size.height / 2
            val radiusX = size.width * 0.45f
            val radiusY = size.height * 0.4f

            // Масштаб шара (пылающие сердечники)
            val baseRadius = 400f

            // Позиция шара
            val x = centerX + (cos(rad) * radiusX).toFloat()
            // The sine uses 1.3 times the angle plus the index as phase, so vertical motion drifts
            // from the horizontal circle. For example, i = 0 at 90° gives x at the centre and y ≈
            // centre + 0.89 × radiusY.
            val y = centerY + (sin(rad * 1.3 + i) * radiusY).toFloat() // Добавляем сдвиг фазы для разброса

            // Even indices get the brighter green and odd ones the darker green.
            val baseColor = if (i % 2 == 0) Color(0xFF00E676) else Color(0xFF10B981)

            // По индексу выбираем: будет это многоугольник или пылающий шар
            if (i % 3 == 0) {
                // ТИП А: СТРОГИЙ МНОГОУГОЛЬНИК ПОД НАКЛОНОМ
                rotate(degrees = angle * 1.5f, pivot = Offset(x, y)) {
                    // The 240 px square is centred on (x, y) and turns at 1.5 times the orbit
                    // angle about its own centre. Its gradient runs corner to corner from 0.2 to
                    // 0.05 alpha.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(baseColor.copy(alpha = 0.2f), baseColor.copy(alpha = 0.05f)),
                            start = Offset(x - 120f, y - 120f),
                            end = Offset(x + 120f, y + 120f)
                        ),
                        topLeft = Offset(x - 120f, y - 120f),
                        size = Size(240f, 240f)
                    )
                }
            } else {
                // ТИП Б: ОБЪЕМНЫЙ ПЫЛАЮЩИЙ СОРЕНЬ (Интенсивное пламя из радиального градиента)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            baseColor.copy(alpha = 0.15f), // Центр яркий
                            Color.Transparent             // Края растворяются в воздухе
                        ),
                        center = Offset(x, y),
                        radius = baseRadius
                    ),
                    radius = baseRadius,
                    center = Offset(x, y)
                )
            }
        }
    }
}

/**
 * Shows the default variant inside the app theme.
 */
@Composable
fun GlassBackgroundPreview() {
    SkynetTheme {
        GlassBackground()
    }
}
