/*
 * Draws the player's bottom toolbar as a 48dp row of five equal-weight slots for play mode, sleep
 * timer, audio quality, queue and a "more" menu, each wired to MinimalPlayerCommands or to the
 * caller's callbacks. A local hint state, driven by changes in controls.mode, briefly shows the
 * new mode's label in a pill above the row. currentQualityLabel and modeLabel turn the control
 * state's wire values into the Chinese labels used for the buttons' descriptions and the hint.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.gartarix.tingyu.chrome.LiquidIcon
import io.github.gartarix.tingyu.chrome.SleepAlarm
import io.github.gartarix.tingyu.minimal.MinimalControls
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands

import kotlinx.coroutines.delay

/**
 * 底部播放工具栏：五个按钮等分排列；切换播放模式时短暂显示模式提示。
 */
@Composable
internal fun MinimalPlayerTools(
    controls: MinimalControls,
    live: Boolean,
    ink: MinimalInk,
    light: Boolean,
    commands: MinimalPlayerCommands,
    onOpenSleep: (() -> Unit)?,
    sleepActive: Boolean,
    sleepLabel: String,
    onSleepAnchor: ((Rect) -> Unit)?,
    onOpenMore: () -> Unit,
    moreMenu: @Composable () -> Unit,
) {
    // The mode hint text, or null when hidden; it controls the AnimatedVisibility below.
    var hint by remember { mutableStateOf<String?>(null) }
    // Seeded with the mode at first composition, so the effect's first run sees no change and no
    // hint appears when the screen opens.
    var lastMode by remember { mutableStateOf(controls.mode) }
    // The effect restarts whenever the mode changes and cancels any pending delay. Switching again
    // within 1500ms shows the newest label and restarts the timer instead of clearing it early.
    LaunchedEffect(controls.mode) {
        if (controls.mode != lastMode) {
            lastMode = controls.mode
            hint = modeLabel(controls.mode)
            delay(1500)
            hint = null
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().height(48.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                TransportButton("播放模式：${modeLabel(controls.mode)}", live, ink, 48.dp, { commands.cycleMode() }) {
                    LiquidIcon(controls.mode) { value ->
                        PlaybackModeIcon(
                            value,
                            if (modeIsActive(value)) mintActive(light) else ink.inkAlpha(74),
                            Modifier.size(22.dp),
                        )
                    }
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The enabled-style flag is whether onOpenSleep is non-null. onGloballyPositioned
                // reports this button's root-relative bounds on every layout pass so the caller
                // can anchor the sleep popup to it.
                TransportButton(sleepLabel, onOpenSleep != null, ink, 48.dp, { onOpenSleep?.invoke() }, modifier = Modifier.onGloballyPositioned { onSleepAnchor?.invoke(it.boundsInRoot()) }) {
                    SleepAlarm(if (sleepActive) mintActive(light) else ink.ink, Modifier.size(22.dp))
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                TransportButton("当前音质：${currentQualityLabel(controls)}，选择音质", live, ink, 48.dp, { commands.openAudioQuality() }, modifier = Modifier.fillMaxWidth()) {
                    PlayerControlIcon("audioBars", ink.ink, Modifier.size(22.dp))
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                TransportButton("播放队列", live, ink, 48.dp, { commands.openQueue() }) { PlayerControlIcon("queue", ink.ink, Modifier.size(22.dp)) }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Besides onOpenMore, a second callback that toggles the diagnostics badge is
                // passed to TransportButton.
                TransportButton("更多", live, ink, 48.dp, onOpenMore, { commands.toggleDiagBadge() }) {
                    Canvas(Modifier.size(22.dp)) {
                        // Scales a 22-unit design grid to the real canvas. At 66px, s is 3, so the
                        // dots sit at x 15, 33 and 51, with y 33 and radius 5.1px.
                        val s = size.minDimension / 22f
                        listOf(5f, 11f, 17f).forEach { x ->
                            drawCircle(ink.ink, 1.7f * s, Offset(x * s, 11f * s))
                        }
                    }
                }
                // The menu is placed inside the same slot as its button.
                moreMenu()
            }
        }
        // Shifted 20dp upward from the toolbar's top-left so the pill floats above the buttons. It
        // fades in over 150ms and out over 220ms.
        androidx.compose.animation.AnimatedVisibility(
            visible = hint != null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(y = (-20).dp),
            enter = androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(150)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(220)),
        ) {
            // The empty fallback is needed because the content is still composed during the
            // fade-out, after hint has already become null.
            Text(
                hint ?: "",
                Modifier
                    .background(ink.ink.copy(alpha = 0.04f), RoundedCornerShape(999.dp))
                    .border(1.dp, ink.inkAlpha(12), RoundedCornerShape(999.dp))
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                color = ink.inkAlpha(88),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Maps the numeric qualityLevel through QualityLevel.fromWire. An unrecognised level falls back to
 * the free-text quality, or to "音质" when that is blank.
 */
fun currentQualityLabel(controls: MinimalControls): String =
    when (QualityLevel.fromWire(controls.qualityLevel)) {
        null -> controls.quality.ifBlank { "音质" }
        QualityLevel.STANDARD -> "标准"
        QualityLevel.HQ -> "HQ"
        // FLAC is the only level that honours a caller-supplied label, for example a more specific
        // bit-depth string, and it falls back to "FLAC" when that label is blank.
        QualityLevel.FLAC -> controls.qualityLabelOverride.ifBlank { "FLAC" }
        QualityLevel.HIRES -> "Hi-Res"
        QualityLevel.MASTER -> "臻品母带"
        QualityLevel.SPATIAL -> "空间音频"
    }

/**
 * Any unrecognised mode string, including an empty one, is labelled as sequential play.
 */
private fun modeLabel(mode: String): String = when (mode) {
    "all" -> "列表循环"
    "one" -> "单曲循环"
    "shuffle" -> "随机播放"
    else -> "顺序播放"
}
