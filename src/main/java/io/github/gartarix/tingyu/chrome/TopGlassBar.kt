/*
 * Draws a frosted glass header over page content using the Haze library. rememberTyTopGlassState
 * creates the state that both layers share. TyTopGlassContentLayer registers as the haze source,
 * reports its window origin and height into that state, and paints a gradient background.
 * TyTopGlassSurface blurs that source over the header height plus a 32 dp tail, which a white
 * alpha mask fades out. Foreground content reads a composition local to choose a light colour.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

/**
 * True while composing content that sits in the foreground of the top glass.
 */
public val LocalTopGlassForeground: ProvidableCompositionLocal<Boolean> =
  staticCompositionLocalOf { false }

/**
 * Everything composed inside sees the foreground flag as true, so topGlassForegroundColor can
 * return its light variant there.
 */
@Composable
public fun TyTopGlassForeground(content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalTopGlassForeground provides true, content = content)
}

@Composable
public fun topGlassForegroundColor(default: Color, light: Color): Color {
  // The palette is only read when drawing over the top glass.
  val useLight = LocalTopGlassForeground.current && LocalInterfacePalette.current.light
  return if (useLight) light else default
}

public fun topGlassMaskStops(headerBottomPx: Float, tailPx: Float): List<Pair<Float, Color>> {
  // The floor of 1 avoids dividing by zero; with both inputs at 0 the total is 1 and every stop
  // lands at 0.
  val total = (headerBottomPx + tailPx).coerceAtLeast(1f)
  return buildList {
    add(0f to Color.White)
    // The mask stays fully opaque down to the header bottom. For example, header 100 px and tail
    // 50 px give a total of 150, so this stop sits at 0.667.
    add((headerBottomPx / total).coerceIn(0f, 1f) to Color.White)
    // Index 0 is skipped because the header-bottom stop above stands in for it. With a decay
    // position of 0.5, the same numbers give (100 + 25) / 150 ≈ 0.833 at that index's alpha.
    // DecayAlphas must be at least as long as DecayPositions.
    for (index in 1..TyTopGlass.DecayPositions.lastIndex) {
      add(
        ((headerBottomPx + TyTopGlass.DecayPositions[index] * tailPx) / total).coerceIn(0f, 1f) to
          Color.White.copy(alpha = TyTopGlass.DecayAlphas[index]),
      )
    }
  }
}

public fun topGlassMaskBrush(headerBottomPx: Float, tailPx: Float): Brush =
  Brush.verticalGradient(*topGlassMaskStops(headerBottomPx, tailPx).toTypedArray())

@Composable
public fun rememberTyTopGlassState(estimateHeaderBottomDp: Float): TyTopGlassState {
  val density = LocalDensity.current
  val hazeState = rememberHazeState()
  // Keyed on the estimate, so a new estimate builds a fresh state and drops the values reported so
  // far.
  val state = remember(estimateHeaderBottomDp) { TyTopGlassState(hazeState, estimateHeaderBottomDp) }
  // Runs after every successful composition, so density and blur changes reach the state without
  // recreating it.
  SideEffect {
    state.pxPerDp = density.density
    hazeState.blurEnabled = HazeDefaults.blurEnabled()
  }
  return state
}

/**
 * Page content layer under the top glass: reports its window origin and height to [state],
 * acts as the haze source, and draws the [colors] gradient behind [content] (outside
 * [backgroundCutout] when given), with an optional ambient playlist backdrop.
 */
@Composable
public fun BoxScope.TyTopGlassContentLayer(
  state: TyTopGlassState,
  colors: List<Color>,
  ambientImage: String? = null,
  ambientViewportHeight: Dp? = null,
  modifier: Modifier = Modifier,
  backgroundCutout: (() -> Path?)? = null,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(
    modifier = modifier
      .onGloballyPositioned { coords ->
        state.reportOrigin(
          coords.positionInWindow().y,
          coords.positionInWindow().x,
        )
        state.pageHeightPx = coords.size.height.toFloat()
      }
      .hazeSource(state.hazeState),
    contentAlignment = Alignment.TopStart,
  ) {
    Box(
      modifier = Modifier
        .matchParentSize()
        .drawBehind {
          // The cutout is read at draw time, so it reflects the current path on every frame.
          val cutout = backgroundCutout?.invoke()
          if (cutout == null) {
            drawRect(Brush.verticalGradient(colors))
          } else {
            val targetSize = size
            // Saving and restoring the canvas keeps the difference clip from affecting later
            // drawing, even if drawRect throws.
            drawContext.canvas.save()
            try {
              drawContext.transform.clipPath(path = cutout, clipOp = ClipOp.Difference)
              drawRect(Brush.verticalGradient(colors))
            } finally {
              drawContext.canvas.restore()
              drawContext.size = targetSize
            }
          }
        },
    )
    // The backdrop is drawn only when both the image and the viewport height are given.
    if (ambientImage != null && ambientViewportHeight != null) {
      Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        NativePlaylistBackdrop(
          ambientImage,
          ambientViewportHeight,
        )
      }
    }
    content()
  }
}

@Composable
public fun BoxScope.TyTopGlassSurface(
  state: TyTopGlassState,
  colors: List<Color>,
) {
  val isLightTheme = LocalInterfacePalette.current.light
  val density = LocalDensity.current.density
  // Throws on an empty colors list. Alpha is forced to 1 so the fallback background is opaque.
  val solidSurface = colors.first().copy(alpha = 1f)
  val tint = HazeTint(solidSurface.copy(alpha = if (isLightTheme) 0.68f else 0.55f))
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height((state.headerBottomDp + 32).dp)
      .hazeEffect(state.hazeState) {
        blurEnabled = state.hazeState.blurEnabled
        blurRadius = 14.dp
        backgroundColor = solidSurface
        tints = listOf(tint)
        fallbackTint = tint
        noiseFactor = 0f
        // The mask works in pixels, so dp values are multiplied by the current density.
        mask = topGlassMaskBrush(
          headerBottomPx = state.headerBottomDp * density,
          tailPx = 32 * density,
        )
      },
  )
}
