/*
 * Draws the minimal player's artwork area: a stack of cover cards, each with a hand-drawn shadow,
 * a clipped cover and highlights, plus a breathing bloom and a tilted outline behind the stack. A
 * frame-driven clock advances a time value `t`, and every drift, pulse and glow below is a sine of
 * it with its own period in seconds. `CoverStackState` supplies each card's frame, slot and ghost
 * offsets, and `CoverStackArtwork` supplies bitmaps by song key. Each composition seeds that cache
 * and pushes the measured pixel size into the stack state before any layer reads them. Decorations
 * fade through the player morph while it is active.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import io.github.gartarix.tingyu.chrome.MinimalPlayerMorph
import io.github.gartarix.tingyu.chrome.LocalMinimalMorph
import io.github.gartarix.tingyu.minimal.MinimalArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverCard
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.cover.StackPhase
import io.github.gartarix.tingyu.minimal.cover.dimAt

/**
 * Renders the cover stack with its bloom, breathing motion and hand-drawn shadows.
 *
 * [gesture] is applied to the box holding the stack, [modifier] to the outer container.
 */
@Composable
fun MinimalArtworkView(
    artwork: MinimalArtwork,
    bloom: Color,
    ink: MinimalInk,
    floating: Boolean,
    still: Boolean,
    stack: CoverStackState,
    covers: CoverStackArtwork,
    gesture: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    // May be null outside a morph host; `decoration()` then yields full alpha.
    val morph = LocalMinimalMorph.current
    // Breathing clock, advanced at most once per BREATH_STEP_NS (~16 fps).
    var t by remember { mutableFloatStateOf(0f) }
    // The breathing clock runs only while floating, not still, and the stack is idle, so a drag or
    // transition freezes all the drift.
    val animate = floating && !still && stack.phase == StackPhase.IDLE
    // Keyed on `animate`, so the loop is cancelled when it turns false. `t` keeps its value, so
    // the motion resumes where it stopped.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        // Zero marks the first frame, which only records a timestamp, so time spent paused is
        // never added to `t`.
        var last = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (last == 0L) last = nanos
                else if (nanos - last >= BREATH_STEP_NS) {
                    // `t` accumulates seconds. At 60 Hz frames of about 16.7 ms, the 60 ms step is
                    // reached every fourth frame, adding about 0.067 s.
                    t += (nanos - last) / 1_000_000_000f
                    last = nanos
                }
            }
        }
    }
    // Seed the cover cache for the current song, and again whenever it changes.
    covers.seed(artwork.songKey, artwork.bitmap)
    // Keyed on both song key and bitmap, so a new bitmap arriving for the same song seeds again.
    LaunchedEffect(artwork.songKey, artwork.bitmap) {
        covers.seed(artwork.songKey, artwork.bitmap)
    }

    val cards = stack.cards
    BoxWithConstraints(modifier = modifier) {
        // The artwork is treated as a square of the smaller constraint.
        val artworkSize = minOf(maxWidth, maxHeight)
        // 7% of the side, clamped. A 300dp side gives 21dp, 200dp gives 14dp raised to 18dp, and
        // 500dp gives 35dp capped to 30dp.
        val cornerRadius = (artworkSize * 0.07f).coerceIn(18.dp, 30.dp)
        // Keep the stack's pixel size in step with the layout.
        val density = LocalDensity.current
        val artworkPx = with(density) { artworkSize.toPx() }
        // Set during composition so frames read in this same pass use the current size. The effect
        // below repeats it after commit when pixels or density change.
        stack.setSize(artworkPx, density.density)
        LaunchedEffect(artworkPx, density.density) {
            stack.setSize(artworkPx, density.density)
        }

        Box(
            modifier = Modifier
                .matchParentSize()
                .drawBehind {
                    // 23-second period. The bloom alpha swings between 0.20 and 0.30 before the
                    // morph factor.
                    val breathe = sin((t * TwoPi / 23f) + 0.5f)
                    // The gradient rectangle extends 18% of the smaller side past every edge, so
                    // the glow spills outside the artwork bounds.
                    val glowExpand = size.minDimension * 0.18f
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                bloom.copy(alpha = (0.25f + breathe * 0.05f) * decoration(morph)),
                                Color.Transparent,
                            ),
                            center = center,
                            radius = size.minDimension * 0.68f,
                        ),
                        topLeft = Offset(-glowExpand, -glowExpand),
                        size = Size(size.width + glowExpand * 2, size.height + glowExpand * 2),
                    )
                },
        )

        // The gesture modifier wraps the drifting content but not the bloom, so touches are
        // measured in the undrifted box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(gesture),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The scale pulse has a 10-second period and the vertical drift a
                        // 13-second one, so the two rarely line up.
                        val speedDrift = sin((t * TwoPi / 10f))
                        val tiltDrift = sin((t * TwoPi / 13f) + 1.1f)
                        // Vertical drift of ±3dp, damped to nothing as the morph hides
                        // decorations.
                        translationY = 3.dp.toPx() * tiltDrift * decoration(morph)
                        // The pulse ranges from 0 to 0.012, so scale never drops below 1 and peaks
                        // at 1.012.
                        val pulse = (speedDrift * 0.006f) + 0.006f
                        val scale = 1f + pulse * decoration(morph)
                        scaleX = scale
                        scaleY = scale
                    },
            ) {
                // Tilted outline drifting behind the stack.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer {
                            // The outline fades with the morph like the other decorations.
                            alpha = decoration(morph)
                            val phase = t * TwoPi / 17f + 2f
                            // A 17-second cycle. Rotation stays within 3.7° to 4.3°, and the
                            // offset hovers near (7dp, -5dp) by ±1.5dp.
                            rotationZ = 4f + sin(phase) * 0.3f
                            translationX = (7f + sin(phase + 0.7f) * 1.5f).dp.toPx()
                            translationY = (-5f + cos(phase) * 1.5f).dp.toPx()
                        }
                        .border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.14f),
                            shape = RoundedCornerShape(cornerRadius),
                        ),
                )
                // Earlier cards sit higher; the moving card rides above the whole stack.
                cards.forEachIndexed { layer, card ->
                    val zIndex = if (card.moving) MOVING_Z else BASE_Z + (cards.size - layer)
                    // Keying by card identity keeps each card's crossfade state attached to it
                    // when the list reorders.
                    key(card.key) {
                        // Half a step below its own card, so a shadow covers the card behind it.
                        // For example, 12.5 sits between cards at 12 and 13.
                        ShadowLayer(card, stack, cornerRadius, zIndex - 0.5f) { decoration(morph) }
                        CoverLayer(card, stack, covers, cornerRadius, ink, zIndex) {
                            // The front card stays fully opaque during the morph, while deeper
                            // cards fade with the decorations.
                            if (layer == 0) 1f else decoration(morph)
                        }
                    }
                }
                // Ghost trails of the moving card.
                cards.firstOrNull { it.moving }?.let { moving ->
                    for (i in 0 until GhostCount) {
                        // Ghosts are drawn only for the first moving card, one layer per index.
                        key("ghost-$i") { GhostLayer(moving, i, stack, covers, cornerRadius, GhostZ + i) }
                    }
                }
            }
        }
    }
}

// Alpha for decorations while the player morph is active; full otherwise.
private fun decoration(morph: MinimalPlayerMorph?): Float =
    if (morph != null && morph.active()) morph.decorations() else 1f

// Shadow strength by stack slot: full at the front, fading with depth.
fun shadowStrengthAt(slot: Float): Float = when {
    // Piecewise linear and continuous at each joint. Slot 0 gives 1, slot 1 gives 0.65, slot 2
    // gives 0.40, and slot 3 or beyond gives 0.28. Slot 0.5 gives 0.825.
    slot <= 0f -> 1f
    slot < 1f -> 1f - 0.35f * slot
    slot < 2f -> 0.65f - 0.25f * (slot - 1f)
    else -> 0.40f - 0.12f * (slot - 2f).coerceAtMost(1f)
}

@Composable
private fun ShadowLayer(
    card: CoverCard,
    state: CoverStackState,
    corner: Dp,
    z: Float,
    motionAlpha: () -> Float = { 1f },
) {
    val shape = remember(corner) { RoundedCornerShape(corner) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(z)
            .graphicsLayer {
                // The frame array is read as x and y translation, one uniform scale, then rotation
                // in degrees. The shadow shares it with its cover so the two move together.
                val f = state.frameFor(card)
                translationX = f[0]
                translationY = f[1]
                scaleX = f[2]
                scaleY = f[2]
                rotationZ = f[3]
                alpha = motionAlpha()
                // `clip` is left off here, so the shadow bands drawn outside the bounds stay
                // visible.
                this.shape = shape
                // The shadow is hand-drawn below instead of using shadowElevation.
            }
            .drawBehind {
                // The slot is clamped to 0..3 so strength bottoms out at 0.28.
                val front = shadowStrengthAt(state.slotFor(card).coerceIn(0f, 3f))
                val cornerPx = corner.toPx()

                // Soft skirt: seven bands, widening and fading outward, shifted down.
                for (i in 6 downTo 0) {
                    // `u` runs from 1 down to 1/7, so the widest band (38px spread, 0.014 alpha)
                    // is painted first. The tightest (about 12px, about 0.057 alpha) is painted
                    // last. Offsets are raw pixels, not scaled by density.
                    val u = (i + 1) / 7f
                    // The vertical term `2 + 16u` pushes each band downward, more for the wider
                    // bands, which gives the light-from-above drop.
                    val spread = 8f + 30f * u
                    drawRoundRect(
                        color = Color.Black.copy(alpha = ((1f - u) * 0.05f + 0.014f) * front),
                        topLeft = Offset(-spread, 2f + 16f * u - spread),
                        size = Size(size.width + spread * 2, size.height + spread * 2),
                        cornerRadius = CornerRadius(cornerPx + spread),
                    )
                }
                // Tighter contact bands close to the card edge.
                drawRoundRect(
                    color = Color.Black.copy(alpha = front * 0.07f),
                    topLeft = Offset(-9f, -9f),
                    size = Size(size.width + 18f, size.height + 18f),
                    cornerRadius = CornerRadius(cornerPx + 9f),
                )
                // The contact bands grow darker as they get closer to the edge: 9px, 5px and 2px
                // at 7%, 14% and 22% of the slot strength.
                drawRoundRect(
                    color = Color.Black.copy(alpha = front * 0.14f),
                    topLeft = Offset(-5f, -5f),
                    size = Size(size.width + 10f, size.height + 10f),
                    cornerRadius = CornerRadius(cornerPx + 5f),
                )
                drawRoundRect(
                    color = Color.Black.copy(alpha = front * 0.22f),
                    topLeft = Offset(-2f, -2f),
                    size = Size(size.width + 4f, size.height + 4f),
                    cornerRadius = CornerRadius(cornerPx + 2f),
                )
            },
    )
}

@Composable
private fun CoverLayer(
    card: CoverCard,
    state: CoverStackState,
    artwork: CoverStackArtwork,
    corner: Dp,
    ink: MinimalInk,
    z: Float,
    motionAlpha: () -> Float = { 1f },
) {
    val shape = remember(corner) { RoundedCornerShape(corner) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(z)
            .graphicsLayer {
                // Same transform as the shadow layer. `clip` with the rounded shape trims the
                // image, overlays and background to the card corners.
                val f = state.frameFor(card)
                translationX = f[0]
                translationY = f[1]
                scaleX = f[2]
                scaleY = f[2]
                rotationZ = f[3]
                alpha = motionAlpha()
                this.shape = shape
                clip = true
            }
            .graphicsLayer {
                // A second layer fades deeper cards slightly, by 3% per slot, so slot 3 ends at
                // 0.91.
                alpha = 1f - state.slotFor(card).coerceIn(0f, 3f) * 0.03f
            }
            .background(ink.ink.copy(alpha = 0.05f)),
    ) {
        // Drawn first, so the dim, highlight and border boxes below it paint on top.
        CoverImage(card, artwork)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = dimAt(state.slotFor(card)) }
                .background(Color.Black),
        )
        // A top-edge sheen at 0.55 alpha for the front card, fading to zero by slot 1.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = (1f - state.slotFor(card).coerceIn(0f, 1f)) * 0.55f }
                .drawBehind {
                    // The white gradient covers only the top fifth of the smaller side.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.White.copy(alpha = 0.30f), Color.Transparent),
                            startY = 0f,
                            endY = size.minDimension * 0.20f,
                        ),
                    )
                },
        )
        // A thin light rim in the same shape as the clip.
        Box(
            modifier = Modifier
                .matchParentSize()
                .border(1.dp, Color.White.copy(alpha = 0.12f), shape),
        )
    }
}

@Composable
private fun GhostLayer(
    card: CoverCard,
    ghost: Int,
    state: CoverStackState,
    artwork: CoverStackArtwork,
    corner: Dp,
    z: Float,
) {
    val shape = remember(corner) { RoundedCornerShape(corner) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(z)
            .graphicsLayer {
                val f = state.frameFor(card)
                // Indexed by ghost number and total count. The offsets add to the card's position,
                // and the third value is the ghost's alpha.
                val g = state.ghostAt(ghost, GhostCount)
                translationX = f[0] + g[0]
                translationY = f[1] + g[1]
                scaleX = f[2]
                scaleY = f[2]
                rotationZ = f[3]
                alpha = g[2]
                this.shape = shape
                clip = true
            },
    ) {
        // Ghosts show only the cover image, with no shadow, dimming or border.
        CoverImage(card, artwork)
    }
}

@Composable
private fun CoverImage(card: CoverCard, artwork: CoverStackArtwork) {
    // Crossfades over 220 ms whenever the cache returns a different bitmap for this song key. The
    // label includes the card key so each card's animation is distinct.
    Crossfade(
        targetState = artwork.of(card.songKey),
        animationSpec = tween(220),
        label = "minimal-cover-${card.key}",
    ) { bitmap -> ComposableSingletonsMinimalArtworkViewKt.croppedArtworkOrPlaceholder(bitmap) }
}

@Composable
internal fun PlaceholderSurface() {
    // The diagonal gradient ends at a fixed 600px point, not at the box size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF2A3330), Color(0xFF161C1A)),
                    start = Offset(0f, 0f),
                    end = Offset(600f, 600f),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The note glyph is centred at a fixed 46dp.
        MusicGlyph(
            color = Color(0x66FFFFFF),
            modifier = Modifier.size(46.dp),
        )
    }
}

@Composable
fun MusicGlyph(color: Color, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The glyph is laid out on a 40-unit grid across the smaller side, so it scales with
            // any square size.
            val u = size.minDimension / 40f
            val cx = size.width / 2f
            val cy = size.height / 2f
            val stroke = u * 1.6f
            // Two stems of different heights, with a beam joining their tops and rising slightly
            // to the right.
            drawLine(
                color = color,
                start = Offset(cx - 5f * u, cy + 8f * u),
                end = Offset(cx - 5f * u, cy - 9f * u),
                strokeWidth = stroke,
            )
            drawLine(
                color = color,
                start = Offset(cx + 6f * u, cy + 5f * u),
                end = Offset(cx + 6f * u, cy - 11f * u),
                strokeWidth = stroke,
            )
            drawLine(
                color = color,
                start = Offset(cx - 5f * u, cy - 9f * u),
                end = Offset(cx + 6f * u, cy - 11f * u),
                strokeWidth = stroke,
            )
            // Each head is centred 4.6 units left of its stem's base, so the stem meets the head
            // near its right edge.
            drawCircle(color, radius = 5f * u, center = Offset(cx - 9.6f * u, cy + 8f * u))
            drawCircle(color, radius = 5f * u, center = Offset(cx + 1.4f * u, cy + 5f * u))
        }
    }
}

private const val TwoPi = (Math.PI * 2.0).toFloat()
/**
 * The base z for resting cards. Adding the reversed layer index keeps every resting card below the
 * ghosts and the moving card.
 */
private val BASE_Z = 10f
private val MOVING_Z = 40f
/**
 * Also passed to `ghostAt` as the total, so the stack state can spread offsets and alpha across
 * this many ghosts.
 */
private const val GhostCount = 3
private val GhostZ = 30f
// Breathing clock step (~16 fps).
private const val BREATH_STEP_NS = 60_000_000L

private const val SHADOWS_DISABLED = false
