/*
 * A color picker that keeps one hue, saturation and value triple in Compose state and draws a
 * saturation-value square and a hue strip from it. Taps and drags on either canvas go through
 * touch, then point, which writes a new triple, then emit, which formats it as "#rrggbb" and calls
 * the action callback. Both canvases share the triple, the last sent color and time, and the
 * dragging flag. New node values replace the triple only while no drag is running.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun SettingsColorPad(
    node: TySettingNode,
    modifier: Modifier,
    action: (String, String, Double) -> Unit,
) {
    // Keyed on node.id, so switching to another node re-parses, while value changes on the same
    // node go through the effect below.
    val hsv = remember(node.id) { mutableStateOf(parse(node.value)) }
    val dragging = remember { mutableStateOf(false) }
    // Gesture lambdas are not restarted when action changes, so they read the newest callback
    // through this state.
    val latest = rememberUpdatedState(action)
    val lastColor = remember { mutableStateOf("") }
    val lastAt = remember { mutableLongStateOf(0L) }
    // While dragging, incoming values could pull the marker back to an older color, so they are
    // skipped.
    LaunchedEffect(node.value) {
        if (!dragging.value) hsv.value = parse(node.value)
    }
    Column(
        modifier
            .fillMaxWidth()
            .height(236.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Canvas(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(10.dp)).touch(node, hsv, lastColor, lastAt, latest, dragging, false),
        ) {
            val h = hsv.value
            drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(h[0], 1f, 1f))))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            // Saturation sets x and value sets y inverted. For example, s=0.5 and v=0.25 on a
            // 200x100 canvas put the marker at (100, 75).
            val x = size.width * h[1]
            val y = size.height * (1 - h[2])
            drawCircle(Color.White, 9.dp.toPx(), Offset(x, y), style = Stroke(3.dp.toPx()))
        }
        Canvas(
            Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(8.dp)).touch(node, hsv, lastColor, lastAt, latest, dragging, true),
        ) {
            val h = hsv.value
            // There are seven stops, at hues 0, 60 up to 360, so red appears at both ends.
            val colors = (0..6).map { Color.hsv(it * 60f, 1f, 1f) }
            drawRect(Brush.horizontalGradient(colors))
            // Hue 180 on a 300 px strip puts the marker at x=150.
            drawCircle(Color.White, 9.dp.toPx(), Offset(size.width * h[0] / 360f, size.height / 2f), style = Stroke(3.dp.toPx()))
        }
    }
}

// Falls back to white when the value is not a parsable color.
private fun parse(value: String): FloatArray {
    // The array starts at zeros, so setting only the value to 1 on failure gives hue 0, saturation
    // 0, value 1.
    val hsv = FloatArray(3)
    return try {
        android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(value), hsv)
        hsv
    } catch (e: Exception) {
        hsv[2] = 1f
        hsv
    }
}

private fun emit(
    node: TySettingNode,
    hsv: State<FloatArray>,
    lastColor: MutableState<String>,
    lastAt: androidx.compose.runtime.MutableLongState,
    latest: State<(String, String, Double) -> Unit>,
    immediate: Boolean,
) {
    val now = SystemClock.uptimeMillis()
    // The mask drops alpha so six hex digits remain. For example, 0xffff0000 becomes "#ff0000".
    val color = "#%06x".format(android.graphics.Color.HSVToColor(hsv.value) and 0xffffff)
    // Skip unchanged colors and throttle non-immediate updates to one per 48 ms.
    if (color == lastColor.value || (!immediate && now - lastAt.longValue < 48)) return
    lastAt.longValue = now
    lastColor.value = color
    latest.value(TySettingEvent.action(node.action), color, 0.0)
}

private fun point(
    node: TySettingNode,
    hsv: MutableState<FloatArray>,
    lastColor: MutableState<String>,
    lastAt: androidx.compose.runtime.MutableLongState,
    latest: State<(String, String, Double) -> Unit>,
    x: Float,
    y: Float,
    width: Int,
    height: Int,
    hue: Boolean,
    immediate: Boolean,
) {
    // A new array is assigned instead of mutating the old one, so the state sees a changed value
    // and redraws.
    val next = hsv.value.copyOf()
    if (hue) {
        // The divisor is at least 1, which avoids dividing by zero at size 0. x=150 on width 300
        // gives 0.5, which is hue 180.
        next[0] = (x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * 360f
        // For "visible-hue", a near-gray or near-dark color is lifted so hue changes show. For
        // example, s=0.02 becomes s=0.65 and v=0.75.
        if (node.detail == "visible-hue" && (next[1] < .08f || next[2] < .05f)) { next[1] = .65f; next[2] = .75f }
    } else {
        next[1] = (x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
        next[2] = 1 - (y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    hsv.value = next
    emit(node, hsv, lastColor, lastAt, latest, immediate)
}

private fun Modifier.touch(node: TySettingNode, hsv: MutableState<FloatArray>, lastColor: MutableState<String>, lastAt: androidx.compose.runtime.MutableLongState, latest: State<(String, String, Double) -> Unit>, dragging: MutableState<Boolean>, hue: Boolean) =
    pointerInput(node.id, hue, node.disabled) {
        // A disabled node installs no detector. Because disabled is a key, toggling it restarts
        // this block.
        if (node.disabled) return@pointerInput
        detectTapGestures { p -> point(node, hsv, lastColor, lastAt, latest, p.x, p.y, size.width, size.height, hue, true) }
    }.pointerInput(node.id, hue, node.disabled) {
        if (node.disabled) return@pointerInput
        // The drag detector is separate from the tap detector. Drag end and cancel emit
        // immediately, which bypasses the 48 ms throttle, so the final color is sent even if the
        // last move was dropped.
        detectDragGestures(
            onDragStart = { p -> dragging.value = true; point(node, hsv, lastColor, lastAt, latest, p.x, p.y, size.width, size.height, hue, false) },
            onDragEnd = { dragging.value = false; emit(node, hsv, lastColor, lastAt, latest, true) },
            onDragCancel = { dragging.value = false; emit(node, hsv, lastColor, lastAt, latest, true) },
        ) { c, _ -> c.consume(); point(node, hsv, lastColor, lastAt, latest, c.position.x, c.position.y, size.width, size.height, hue, false) }
    }
