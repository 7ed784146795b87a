/*
 * Paints a slowly drifting three-colour fog behind the minimal UI. softenAmbience tones down the
 * palette, and MinimalAmbience cross-fades between the old and new toned palettes whenever the
 * input changes. A frame loop advances a shared time value only while the view is neither paused
 * nor still. On API 33+, an AGSL RuntimeShader uses that time and the blended palette to move
 * three soft colour fields and a glow. If the shader cannot be used, Canvas draws a gradient,
 * three elliptical blobs from BLOBS via drawBlob, and darkening overlays.
 */
package io.github.gartarix.tingyu.minimal.ui

import android.graphics.Paint
import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import io.github.gartarix.tingyu.minimal.Rgb
import io.github.gartarix.tingyu.minimal.argb
import io.github.gartarix.tingyu.minimal.hslToRgb
import io.github.gartarix.tingyu.minimal.rgbToHsl
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 沉浸背景 —— "柔雾"：调色盘的三个主色（已柔化）当低对比大色块域，极慢地游走、互相淡入淡出；
 * 不渲染任何纹理。noise 只用来推动色域中心，从不进颜色权重。
 *
 * shader 不可用时走 Canvas 渐变兜底，仍是三色系、仍不见纹理。
 */

// —— AGSL 柔雾 ——————————————————————————————————————————————————————————————

/** 三色柔雾 AGSL：噪声只推动色域中心，不进颜色权重；aspect 修正、以短边为屏幕单位。 */
private const val SOFT_FOG_AGSL = """
uniform float2 uRes;
uniform float uTime;
uniform float4 uC0;   // base（不动，页面对比度的锚）
uniform float4 uC1;   // fieldPrimary（柔雾主色）
uniform float4 uC2;   // fieldSecondary
uniform float4 uC3;   // bloom
uniform float3 uGlow; // 柔光色（accent，已整形）
uniform float uGlowI; // 柔光强度
uniform float uShade; // 整体明度系数（浅色 1.0 / 深色 ~0.92）

float hash(float2 p) {
    p = fract(p * float2(123.34, 345.45));
    p += dot(p, p + 34.345);
    return fract(p.x * p.y);
}

float noise(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    float a = hash(i);
    float b = hash(i + float2(1.0, 0.0));
    float c = hash(i + float2(0.0, 1.0));
    float d = hash(i + float2(1.0, 1.0));
    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);
}

half4 main(float2 fragCoord) {
    float2 uv = fragCoord / uRes;
    float t = uTime;
    float aspect = uRes.x / max(uRes.y, 1.0);
    // 屏幕空间（短边 = 1），所有半径/幅度都以屏为单位。
    float2 p = float2(uv.x * aspect, uv.y);
    float span = max(aspect, 1.0);

    // 稳定底：对角缓变。动态全停也是一张柔和渐变壁纸。
    float3 col = mix(uC0.rgb, uC1.rgb, smoothstep(0.12, 0.96, uv.y * 0.72 + uv.x * 0.28));

    // 弱形变场：低频噪声（~一屏一个特征）只负责推动色域中心，幅度 ±9% 屏。
    // 噪声不进颜色权重 —— 没有可辨的纹理，只有色域在缓慢变形流动。
    float w1 = noise(p * 1.1 + float2(t * 0.021, -t * 0.017)) - 0.5;
    float w2 = noise(p * 0.9 + float2(7.3, 2.9) - float2(t * 0.019, t * 0.023)) - 0.5;
    float w3 = noise(p * 1.0 + float2(3.7, 8.1) + float2(-t * 0.016, t * 0.020)) - 0.5;
    float2 warpA = float2(w1, w2) * 0.18;
    float2 warpB = float2(w2, w3) * 0.18;
    float2 warpC = float2(w3, w1) * 0.16;

    // 色域 A（21s / 26s，斜向）：半径 ~86% 屏宽，过渡带横跨大半半径 —— 无边可寻。
    float2 cA = float2(0.30 + 0.16 * sin(t * 0.299) + warpA.x,
                       0.34 + 0.14 * cos(t * 0.241) + warpA.y) * float2(aspect, 1.0);
    float mA = smoothstep(1.0, 0.10, length(p - cA) / (0.86 * span));
    col = mix(col, uC1.rgb, mA * 0.42);

    // 色域 B（27s / 30s，反向漂移），半径 ~95%。
    float2 cB = float2(0.74 + 0.15 * sin(t * 0.232 + 2.1) + warpB.x,
                       0.60 + 0.15 * sin(t * 0.209 + 0.8) + warpB.y) * float2(aspect, 1.0);
    float mB = smoothstep(1.0, 0.05, length(p - cB) / (0.95 * span));
    col = mix(col, uC2.rgb, mB * 0.38);

    // 色域 C（35s / 41s，缓升），半径 ~105% —— 最宽最淡，垫在最深处。
    float2 cC = float2(0.50 + 0.20 * sin(t * 0.181 + 4.2) + warpC.x,
                       0.88 + 0.12 * cos(t * 0.153 + 1.4) + warpC.y) * float2(aspect, 1.0);
    float mC = smoothstep(1.0, 0.0, length(p - cC) / (1.05 * span));
    col = mix(col, uC3.rgb, mC * 0.30);

    // 柔光：一团极淡亮晕以 37s/43s 不可公度周期绕场，比色域更慢更淡。
    float2 gc = float2(0.5 + 0.34 * sin(t * 0.170), 0.42 + 0.30 * cos(t * 0.145));
    float glow = exp(-3.2 * length((uv - gc) * float2(aspect, 1.0)));
    col += uGlow * glow * uGlowI;

    // 暗角 + 整体明度系数：歌词区域的对比度不随色域移动而变化。
    float vig = smoothstep(1.35, 0.4, length((uv - float2(0.5, 0.46)) * float2(aspect, 1.0) * 0.9));
    col *= mix(0.86, 1.0, vig);
    col *= uShade;
    return half4(col, 1.0);
}
"""

/** 兜底路径的三个大色块：中心、半径(×宽/高)、调色盘色号、慢周期(秒)、起始相位。相位错开故不同步。 */
private val BLOBS = listOf(
    Blob(0.248f, 0.192f, 0.868f, 0.728f, 1, 20f, 0.00f),
    Blob(0.822f, 0.472f, 0.910f, 0.756f, 2, 24f, 0.33f),
    Blob(0.416f, 0.892f, 0.980f, 0.756f, 3, 28f, 0.66f),
)

/**
 * Length in milliseconds of the linear cross-fade from the previous softened palette to the new
 * one.
 */
private const val BLEND_MS = 760
private const val STILL_FRAME_INTERVAL_NS = 33_000_000L // 漂移相位推进的最小帧间隔（~30fps）

/** [fg] 取整为 RGB（0..255）。 */
private fun toRgb255(fg: Color): Rgb {
    // Scales a 0..1 channel to 0..255 with rounding, so 0.5f becomes 128; the clamp keeps
    // out-of-range floats inside a byte.
    fun c(v: Float): Int = (v * 255f).roundToInt().coerceIn(0, 255)
    return Rgb(c(fg.red), c(fg.green), c(fg.blue))
}

/** 柔雾色的明度钳到基色附近：上下界本身再钳到 10%–92%（浅）/ 5%–60%（深）。 */
private fun fieldLightness(lightness: Float, baseL: Float, light: Boolean): Float {
    // Worked example for a light UI with baseL 0.3: the bounds are 0.1..0.36, so a field lightness
    // of 0.8 becomes 0.36. For a dark UI with baseL 0.1, the bounds are 0.08..0.3. The lower
    // offset is always below the upper one, so the bounds never cross.
    val lo = if (light) 0.1f else 0.05f
    val hi = if (light) 0.92f else 0.6f
    return lightness.coerceIn(
        (if (light) baseL - 0.2f else baseL - 0.02f).coerceIn(lo, hi),
        (if (light) baseL + 0.06f else baseL + 0.2f).coerceIn(lo, hi),
    )
}

/** 柔化调色盘：前 5 色之后的余色原样保留；三个柔雾色 S ≤ 0.55、L 钳到基色附近；
 * 第 5 色（柔光）S ≤ 0.5、L 固定 0.66。不足 5 色时原样返回。 */
internal fun softenAmbience(colors: List<Color>, light: Boolean): List<Color> {
    // Index 4 is read below, so shorter palettes are returned untouched rather than softened.
    if (colors.size < 5) return colors
    // 以基色 colors[0] 的明度作钳幅中心。
    val baseL = rgbToHsl(toRgb255(colors[0])).l
    // Caps saturation and keeps lightness near the base, so the fields stay low-contrast against
    // colours[0].
    fun field(c: Color): Color {
        val f = rgbToHsl(toRgb255(c))
        return Color(
            argb(
                hslToRgb(
                    f.copy(
                        s = f.s.coerceAtMost(0.55f),
                        l = fieldLightness(f.l, baseL, light),
                    )
                )
            )
        )
    }
    // The glow colour keeps its hue, but its lightness is forced to 0.66 whatever the input, so
    // its brightness is the same across palettes.
    val sf = rgbToHsl(toRgb255(colors[4]))
    val start = hslToRgb(sf.copy(s = sf.s.coerceAtMost(0.50f), l = 0.66f))
    val end = Color(argb(start))
    return listOf(colors[0], field(colors[1]), field(colors[2]), field(colors[3]), end) +
        colors.drop(5)
}

/** 兜底色块的颜色整形：饱和 ×1.2、钳到 42–72%、亮度固定 62%。 */
private fun auroraGlow(color: Color): Color {
    // Example: saturation 0.2 becomes 0.24 and is raised to 0.42; saturation 0.7 becomes 0.84 and
    // is capped at 0.72.
    val f = rgbToHsl(toRgb255(color))
    return Color(
        argb(hslToRgb(f.copy(s = (f.s * 1.2f).coerceIn(0.42f, 0.72f), l = 0.62f)))
    )
}

/**
 * Renders the animated background. The colours are softened once per (colors, light) pair. A
 * palette change blends over BLEND_MS, and drift time advances only when `driving` is true. The
 * shader path is used when it compiles; otherwise the Canvas layers are drawn.
 */
@Composable
internal fun MinimalAmbience(
    colors: List<Color>,
    /** 浅色界面。 */
    light: Boolean,
    /** 暂停 → 帧循环停转。*/
    paused: Boolean,
    /** 静止 → 漂移全停（配色仍穿渐变）。*/
    still: Boolean,
    modifier: Modifier = Modifier,
) {
    val soft = remember(colors, light) { softenAmbience(colors, light) }
    // from/to hold the blend endpoints across recompositions; they are initialised once from the
    // first softened palette.
    var from by remember { mutableStateOf(soft) }
    var to by remember { mutableStateOf(soft) }
    // Progress starts at 1, so the first palette appears without a fade.
    val p = remember { Animatable(1f) }
    LaunchedEffect(soft) {
        // On first launch `to` already equals `soft`, so no blend runs. A later change restarts
        // this effect and cancels any running animation.
        if (to == soft) return@LaunchedEffect // 同值不重起
        // The palette visible at the current progress becomes the new start, so an interrupted
        // fade continues from what is on screen instead of jumping.
        from = lerpPalette(from, to, p.value)
        to = soft
        p.snapTo(0f)
        p.animateTo(1f, tween(BLEND_MS, easing = LinearEasing))
    }

    // 漂移相位：仅非静止+非暂停时推进。
    val driving = !still && !paused
    val animTime = remember { mutableFloatStateOf(0f) }
    // Keyed on `driving`: pausing or going still cancels the loop, but animTime is kept, so the
    // shader resumes from the same phase.
    LaunchedEffect(driving) {
        if (!driving) return@LaunchedEffect
        // Reset on each restart so the first frame only records a timestamp, and the gap while
        // stopped is never added as elapsed time.
        var lastFrame = 0L
        while (true) {
            withFrameNanos { frameNanos ->
                if (lastFrame == 0L) {
                    lastFrame = frameNanos
                    return@withFrameNanos
                }
                val dt = frameNanos - lastFrame
                // Shorter frames leave lastFrame untouched, so elapsed time accumulates rather
                // than being lost. At about 16.7 ms per frame, time advances every second frame by
                // about 33.4 ms.
                if (dt >= STILL_FRAME_INTERVAL_NS) {
                    animTime.floatValue += dt / 1_000_000_000f
                    lastFrame = frameNanos
                }
            }
        }
    }

    // Created once. Below Android 13, or if the AGSL fails to compile, this is null and the Canvas
    // fallback is drawn.
    val shader = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { RuntimeShader(SOFT_FOG_AGSL) }.getOrNull()
        } else {
            null
        }
    }
    // One Paint is reused for every draw to avoid allocating during drawing.
    val paint = remember { Paint() }

    // Tint and alpha scale for the fallback darkening overlays. In light mode the top edge alpha
    // is 0.3 × 0.18 = 0.054.
    val base = if (light) Color(0xFF0C201A) else Color.Black
    val baseShade = if (light) 0.3f else 1f
    val blobAlpha = if (light) 0.26f else 0.52f

    Box(modifier.fillMaxSize()) {
        if (shader != null) {
            Box(Modifier.fillMaxSize().drawBehind {
                // Any exception while setting uniforms or drawing is swallowed, so that frame
                // leaves this layer undrawn.
                runCatching {
                    // Passed in pixels; the shader divides fragCoord by it and derives the aspect
                    // ratio.
                    shader.setFloatUniform("uRes", size.width, size.height)
                    val cur = lerpPalette(from, to, p.value)
                    shader.setFloatUniform("uTime", animTime.floatValue)
                    // The fourth component is required by the float4 uniform, but the shader reads
                    // only .rgb.
                    shader.setFloatUniform("uC0", cur[0].red, cur[0].green, cur[0].blue, 1f)
                    shader.setFloatUniform("uC1", cur[1].red, cur[1].green, cur[1].blue, 1f)
                    shader.setFloatUniform("uC2", cur[2].red, cur[2].green, cur[2].blue, 1f)
                    shader.setFloatUniform("uC3", cur[3].red, cur[3].green, cur[3].blue, 1f)
                    val glowAp = cur[4]
                    shader.setFloatUniform("uGlow", glowAp.red, glowAp.green, glowAp.blue)
                    shader.setFloatUniform("uGlowI", if (light) 0.06f else 0.09f)
                    shader.setFloatUniform("uShade", if (light) 1f else 0.92f)
                    paint.shader = shader
                    // A RuntimeShader is an android.graphics shader, so it is drawn through the
                    // native canvas with the Paint.
                    drawContext.canvas.nativeCanvas.drawRect(
                        0f, 0f, size.width, size.height, paint
                    )
                }
            })
        } else {
            // 兜底：Canvas Brush 渐变 + 漂移色块 + 顶/底压暗；仍是三色系、仍无纹理。
            // 兜底也走同一缓动。
            Box(Modifier.fillMaxSize().drawBehind {
                // Diagonal gradient ordered secondary field, base, primary field, ending at 47% of
                // the width on the bottom edge.
                val cur = lerpPalette(from, to, p.value)
                drawRect(
                    Brush.linearGradient(
                        colors = listOf(cur[1], cur[0], cur[2]),
                        start = Offset(x = 0f, y = 0f),
                        end = Offset(x = size.width * 0.47f, y = size.height),
                    )
                )
            })

            Canvas(Modifier.fillMaxSize()) {
                val cur = lerpPalette(from, to, p.value)
                // When not driving, blobs sit at their phase-offset positions, so pausing also
                // returns them there.
                val t = if (driving) animTime.floatValue else 0f
                // A full orbit takes periodSec × 10 seconds of animTime; for the first blob, that
                // is 200 s.
                BLOBS.forEach { blob ->
                    val ang = (2f * PI).toFloat() * (t / (blob.periodSec * 10f) + blob.phaseOffset)
                    // 色块中心沿椭圆漂移：横向 13% 屏宽、纵向 10% 屏高。
                    val driftX = size.width * 0.130f * sin(ang)
                    // At t = 0 the first blob has angle 0, so it is shifted straight down by 10%
                    // of the height.
                    val driftY = size.height * 0.100f * cos(ang)
                    drawBlob(cur, blob, Offset(driftX, driftY), blobAlpha)
                }
            }

            // Drawn last so it darkens the gradient and the blobs. It is strongest at the bottom,
            // clear from 35% down, and paired with a radial edge darkening.
            Box(Modifier.fillMaxSize().drawBehind {
                drawRect(
                    Brush.verticalGradient(
                        0f to base.copy(alpha = baseShade * 0.18f), // 顶边轻压
                        0.35f to Color.Transparent, // 中段透明
                        1f to base.copy(alpha = baseShade * 0.30f),
                    )
                )
                // The radius is 78% of the longer side, centred a little above the middle.
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(Color.Transparent, base.copy(alpha = baseShade * 0.3f)),
                        center = Offset(size.width * 0.5f, size.height * 0.42f),
                        radius = size.maxDimension * 0.78f,
                    )
                )
            })
        }
    }
}

/**
 * Draws one fallback blob as a radial gradient stretched into an ellipse. It reads its colour from
 * the blended palette via the blob's colour index and offsets the blob's fractional centre by the
 * drift.
 */
private fun DrawScope.drawBlob(cols: List<Color>, blob: Blob, drift: Offset, alpha: Float) {
    // The shaped colour's own alpha is replaced by the light- or dark-mode blob alpha.
    val color = auroraGlow(cols[blob.colorIndex]).copy(alpha = alpha)
    val cx = size.width * blob.centerX
    val cy = size.height * blob.centerY
    val center = Offset(cx, cy) + drift
    val rx = size.width * blob.radiusX
    val ry = size.height * blob.radiusY
    // Colour fades to fully transparent at 76% of rx. Beyond that, the circle is empty.
    val radial = Brush.radialGradient(
        0f to color,
        0.76f to Color.Transparent, // 撑满到接近边缘，软边只在外缘收尾
        center = center,
        radius = rx,
    )
    // 椭圆：以 center 为轴纵向缩放画布后画圆，结束后恢复画布与尺寸。
    val dc = drawContext
    val saved = dc.size
    dc.canvas.save()
    try {
        // Scaling y by ry/rx about the centre turns the circle of radius rx into an ellipse with
        // half-height ry; the gradient is scaled with it. For the first blob on 1080×2400, rx ≈
        // 937, ry ≈ 1747, and the factor is about 1.86.
        dc.transform.scale(1f, ry / rx, center)
        drawCircle(radial, radius = rx, center = center)
    } finally {
        dc.canvas.restore()
        // Puts back the size read before the transform, so later draws in this scope see the
        // original size.
        dc.size = saved
    }
}
