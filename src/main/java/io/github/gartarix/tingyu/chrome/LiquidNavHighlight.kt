/*
 * Draws a press glow over the nav bar's content, using the press progress and pointer from a
 * LiquidNavMotion. On API 33 and later, a runtime shader paints a radial glow around the pointer.
 * Older versions get a flat white wash instead. Both are drawn with BlendMode.Plus, so they only
 * brighten the content underneath.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush

class LiquidNavHighlight {
    private val shader =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Intensity is 1 within half the radius of the position and falls smoothly to 0 at the
            // full radius.
            RuntimeShader(
                """
                uniform half4 color;
                uniform float radius;
                uniform float2 position;
                half4 main(float2 coord) {
                    float intensity = smoothstep(radius, radius * 0.5, distance(coord, position));
                    return color * intensity;
                }
            """,
            )
        } else {
            null
        }

    private val brush = shader?.let(::ShaderBrush)

    fun modifier(
        motion: LiquidNavMotion,
        vertical: Boolean,
    ): Modifier =
        Modifier.drawWithContent {
            drawContent()

            val progress = motion.pressProgress
            val pointer = motion.pointer
            // The glow is skipped while progress is near zero or when there is no pointer.
            if (progress > 0.001f && pointer != null) {
                val position =
                    if (vertical) {
                        Offset(pointer.x * size.width, (pointer.y * 4f - motion.value) * size.height)
                    } else {
                        // For example, pointer.x 0.6 and motion.value 1.4 give (2.4 - 1.4) ×
                        // width, which is one width.
                        Offset((pointer.x * 4f - motion.value) * size.width, pointer.y * size.height)
                    }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shader != null && brush != null) {
                    val alpha = progress * 0.15f
                    // Setting all four channels to alpha gives premultiplied white at that
                    // opacity.
                    shader.setFloatUniform("color", alpha, alpha, alpha, alpha)
                    shader.setFloatUniform("radius", size.minDimension * 1.5f)
                    shader.setFloatUniform(
                        "position",
                        position.x.coerceIn(0f, size.width),
                        position.y.coerceIn(0f, size.height),
                    )
                    drawRect(brush = brush, blendMode = BlendMode.Plus)
                } else {
                    drawRect(
                        color = Color.White.copy(alpha = progress * 0.08f),
                        blendMode = BlendMode.Plus,
                    )
                }
            }
        }
}
