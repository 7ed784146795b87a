/*
 * Turns a SettingControl into the Compose widget its kind string names: a dropdown for select, a
 * check, radio or color swatch for click, a slider for range, a two-axis pad, a horizontal drag
 * ruler or a text field. Any other kind draws nothing. Every user interaction leaves through one
 * callback as (id, value, phase), where phase 0 is a change, 1 a gesture start, 2 a gesture end, 3
 * and 4 focus gained and lost, and 5 the keyboard Done key. Per-control state is remembered under
 * control.id, so it resets when another control takes this slot. The slider, ruler and text field
 * reload from control.value only while the user is not dragging or typing, so incoming values do
 * not fight a live gesture.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round

@Composable
/**
 * Renders a [SettingControl] as the matching Compose control and reports
 * interactions through [action] as (id, value, phase).
 */
fun NativeSettingsControl(
    control: SettingControl,
    modifier: Modifier,
    action: (id: String, value: String, phase: Double) -> Unit,
) {
    // The pointerInput blocks restart only when their keys change, not when the callback changes,
    // so they call through this updated holder to reach the newest action rather than the one
    // captured when they launched.
    val latestAction by rememberUpdatedState(action)
    val ink = Color(settingColor(control.color, -1))
    // The accent color passes the resolved ink color as the second argument of settingColor.
    val accent = Color(settingColor(control.accent, settingColor(control.color, -1)))
    when (control.kind) {
        "select" -> {
            // The dropdown starts closed for each new control id.
            var expanded by remember(control.id) { mutableStateOf(false) }
            val palette = LocalInterfacePalette.current
            // Options are (value, label) pairs; if none matches the current value, the raw value
            // is shown, so value "x" with no "x" option displays "x".
            val currentLabel = control.options.firstOrNull { it.first == control.value }?.second ?: control.value
            val selectDensity = LocalDensity.current
            Box(modifier, contentAlignment = Alignment.TopStart) {
                // The whole field opens the list when tapped, and a disabled control cannot open
                // it. Start and end padding use entries 0 and 2 of control.padding and fall back
                // to 12 when the list is shorter.
                Row(
                    Modifier
                        .fillMaxSize()
                        .chromeClickable(
                            enabled = !control.disabled,
                            corner = 10.dp,
                        ) { expanded = true }
                        .padding(
                            start = control.padding.getOrElse(0) { 12f }.dp,
                            end = control.padding.getOrElse(2) { 12f }.dp,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        currentLabel,
                        Modifier.weight(1f),
                        color = ink,
                        fontSize = control.font.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Box(Modifier.padding(start = 8.dp).size(16.dp), contentAlignment = Alignment.TopStart) {
                        PageIcon(
                            "chevron-down",
                            ink.copy(alpha = .55f),
                            Modifier.fillMaxSize(),
                        )
                    }
                }
                // The popup sits control.rect.h + 4 dp below the field's top, so a 36 dp field
                // drops its list at 40 dp, converted to pixels.
                LiquidPopup(
                    visible = expanded,
                    onDismissRequest = { expanded = false },
                    // Drops the list just below the field.
                    offset = IntOffset(
                        0,
                        with(selectDensity) { (control.rect.h + 4f).dp.roundToPx() },
                    ),
                ) {
                    // The list is as wide as the field.
                    Column(
                        Modifier
                            .width(control.rect.w.dp)
                            .background(palette.dropdownSurface, RoundedCornerShape(14.dp))
                            .border(1.dp, palette.dropdownBorder, RoundedCornerShape(14.dp))
                            .padding(vertical = 6.dp),
                    ) {
                        control.options.forEach { (value, label) ->
                            val selected = value == control.value
                            // The selected row is tinted with the accent at 14 percent opacity on
                            // a light palette and 20 percent otherwise.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .chromeClickable(corner = 8.dp) {
                                        // The popup closes before the choice is reported with
                                        // phase 0. The row counts as selected only once
                                        // control.value comes back holding the new value, because
                                        // selected compares against control.value and not against
                                        // local state.
                                        expanded = false
                                        latestAction(control.id, value, 0.0)
                                    }
                                    .background(
                                        if (selected) accent.copy(alpha = if (palette.light) .14f else .2f)
                                        else Color.Transparent,
                                    )
                                    .padding(horizontal = 14.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    label,
                                    Modifier.weight(1f),
                                    color = if (selected) accent else palette.dropdownInk,
                                    fontSize = control.font.sp,
                                )
                                // Only the selected row gets a check mark.
                                if (selected) {
                                    Box(
                                        Modifier.padding(start = 8.dp).size(16.dp),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        PageIcon(
                                            "check",
                                            accent,
                                            Modifier.fillMaxSize(),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        "click" -> {
            // This branch only draws state and attaches no input handler. A checkbox or radio is
            // filled with the accent when its value is exactly "1". A radio uses a 99 dp corner
            // radius so small boxes render round, and an unchecked box keeps a border of ink at 60
            // percent opacity.
            if (control.inputType in CHECKLIKE_INPUTS) {
                Box(
                    modifier.background(
                        if (control.value == "1") accent else Color.Transparent,
                        RoundedCornerShape(if (control.inputType == "radio") 99.dp else 3.dp),
                    ).border(
                        1.dp,
                        if (control.value == "1") accent else ink.copy(alpha = .6f),
                        RoundedCornerShape(if (control.inputType == "radio") 99.dp else 3.dp),
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check mark uses the palette's onAccent color, inset 2 dp so it stays
                    // inside the border.
                    if (control.value == "1") PageIcon("check", LocalInterfacePalette.current.onAccent, Modifier.fillMaxSize().padding(2.dp))
                }
            }
            // A color input shows control.value as a swatch inset 3 dp from the control bounds.
            if (control.inputType == "color") Box(modifier.padding(3.dp).background(Color(settingColor(control.value))))
        }
        "range" -> {
            // A value that does not parse as a number starts the slider at control.min.
            var value by remember(control.id) { mutableFloatStateOf(control.value.toFloatOrNull() ?: control.min) }
            var dragging by remember { mutableStateOf(false) }
            // While dragging is true, this skips reloading, so values echoed back during a drag
            // cannot snap the thumb away from the finger.
            LaunchedEffect(control.value) {
                if (!dragging) value = control.value.toFloatOrNull() ?: control.min
            }
            // The range is floored at 0.0001 so the division in the drawing code never divides by
            // zero when max is not above min.
            val range = (control.max - control.min).coerceAtLeast(0.0001f)
            // Maps a horizontal position to a value, snapped to the step when one is set.
            fun valueAt(x: Float, width: Float): Float {
                val raw = control.min + (x / width).coerceIn(0f, 1f) * range
                val snapped = if (control.step > 0f) {
                    // Snapping counts whole steps from min: with min 0, step 2.5 and raw 3.5, the
                    // count is 3.5 / 2.5 = 1.4, which rounds to 1, giving 2.5. kotlin.math.round
                    // sends ties to even, so 2.5 steps rounds to 2.
                    control.min + round((raw - control.min) / control.step) * control.step
                } else {
                    raw
                }
                // Snapping can pass max when the range is not a whole number of steps: with max 10
                // and step 6, raw 10 is 1.67 steps, which rounds to 2, giving 12, and this clamps
                // it back to 10.
                return snapped.coerceIn(control.min, control.max)
            }
            Canvas(
                modifier
                    .pointerInput(control.id, "tap", control.min, control.max, control.step) {
                        // A tap reports phase 1 then phase 2 with no phase 0 between, so receivers
                        // see it as one complete gesture.
                        detectTapGestures { position ->
                            if (!control.disabled) {
                                value = valueAt(position.x, size.width.toFloat())
                                latestAction(control.id, value.toString(), 1.0)
                                latestAction(control.id, value.toString(), 2.0)
                            }
                        }
                    }
                    .pointerInput(control.id, control.min, control.max, control.step) {
                        // A drag start reports the value the thumb already has with phase 1, each
                        // move reports phase 0, and both end and cancel report phase 2 and clear
                        // dragging so reloading resumes.
                        detectHorizontalDragGestures(
                            onDragStart = { dragging = true; latestAction(control.id, value.toString(), 1.0) },
                            onHorizontalDrag = { change, _ ->
                                change.consume()
                                value = valueAt(change.position.x, size.width.toFloat())
                                latestAction(control.id, value.toString(), 0.0)
                            },
                            onDragEnd = { dragging = false; latestAction(control.id, value.toString(), 2.0) },
                            onDragCancel = { dragging = false; latestAction(control.id, value.toString(), 2.0) },
                        )
                    },
            ) {
                // The track is inset by the thumb radius so the thumb stays fully visible at both
                // ends: with a width of 100 px and a radius of 10 px, the track runs from 10 to
                // 90, and a fraction of 0.5 puts the thumb at 50.
                val fraction = ((value - control.min) / range).coerceIn(0f, 1f)
                val centerY = size.height / 2f
                // Tracks 8 dp tall or less get the 6 dp thumb instead of the 7 dp one.
                val diameter = if (control.rect.h <= 8f) 6.dp else 7.dp
                val r = diameter.toPx() / 2f
                val start = r
                val end = size.width - r
                val thumbCenter = start + (end - start) * fraction
                drawLine(
                    ink.copy(alpha = .22f),
                    Offset(start, centerY),
                    Offset(end, centerY),
                    strokeWidth = 3.dp.toPx(),
                )
                // The accent fill runs from the track start to the thumb only when rangeFill is
                // set.
                if (control.rangeFill) {
                    drawLine(
                        accent,
                        Offset(start, centerY),
                        Offset(thumbCenter, centerY),
                        strokeWidth = 3.dp.toPx(),
                    )
                }
                drawCircle(accent, radius = r, center = Offset(thumbCenter, centerY))
            }
        }
        "pad" -> {
            // Reports the point as JSON fractions of the pad size.
            fun emit(point: Offset, size: IntSize, phase: Double) {
                // A point at (50, 150) on a 200 by 100 pad reports x 0.25 and y clamped to 1.0, so
                // values always fall between 0 and 1.
                latestAction(
                    control.id,
                    """{"x":${(point.x / size.width).coerceIn(0f, 1f)},"y":${(point.y / size.height).coerceIn(0f, 1f)}}""",
                    phase,
                )
            }
            // onDragEnd gets no position, so the last drag point is kept here to report the end.
            var latest by remember { mutableStateOf(Offset.Zero) }
            // The canvas draws nothing and only serves as the gesture surface.
            Canvas(
                modifier.pointerInput(control.id, "tap") {
                    // A tap reports the same point as phase 1 and then phase 2.
                    detectTapGestures { point ->
                        emit(point, size, 1.0)
                        emit(point, size, 2.0)
                    }
                }.pointerInput(control.id) {
                    detectDragGestures(
                        onDragStart = { point -> latest = point; emit(point, size, 1.0) },
                        onDrag = { change, _ ->
                            change.consume()
                            latest = change.position
                            emit(latest, size, 0.0)
                        },
                        onDragEnd = { emit(latest, size, 2.0) },
                        onDragCancel = { emit(latest, size, 2.0) },
                    )
                },
            ) {}
        }
        "ruler" -> {
            // A value that does not parse as a number starts the ruler at offset 0.
            var offset by remember(control.id) { mutableFloatStateOf(control.value.toFloatOrNull() ?: 0f) }
            var dragging by remember { mutableStateOf(false) }
            LaunchedEffect(control.value) {
                if (!dragging) offset = control.value.toFloatOrNull() ?: 0f
            }
            // The raw density is read here because the drag handler below runs outside
            // composition.
            val density = LocalDensity.current.density
            Canvas(
                modifier.pointerInput(control.id) {
                    // Each move divides the pixel delta by the density and then by 0.6, then
                    // subtracts it, so dragging right lowers the offset: at density 2, a 12 px
                    // move is 10 units, taking 50 to 40. The offset is clamped to min..max and
                    // reported with phase 0 as a rounded Float string such as "40.0". Start, end
                    // and cancel only toggle dragging and report nothing.
                    detectHorizontalDragGestures(
                        onDragStart = { dragging = true },
                        onDragEnd = { dragging = false },
                        onDragCancel = { dragging = false },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            val cssPx = amount / density / 0.6f
                            offset = (offset - cssPx).coerceIn(control.min, control.max)
                            latestAction(control.id, round(offset).toString(), 0.0)
                        },
                    )
                },
            ) {}
        }
        "text" -> {
            // The field keeps its own TextFieldValue so the caret and selection survive between
            // compositions, and it is reset for each new control id.
            var text by remember(control.id) { mutableStateOf(TextFieldValue(control.value)) }
            var focused by remember(control.id) { mutableStateOf(false) }
            val focus = LocalFocusManager.current
            // While the field is unfocused, an outside value replaces the text, and the old caret
            // position is clamped to the new length, so a caret at 8 moves to 3 when the value
            // becomes "abc".
            LaunchedEffect(control.value, focused) {
                if (!focused && text.text != control.value) {
                    text = TextFieldValue(
                        control.value,
                        TextRange(text.selection.start.coerceAtMost(control.value.length)),
                    )
                }
            }
            // Each edit reports phase 0. Done reports phase 5 and then clears focus, and losing
            // focus reports phase 4 through onFocusChanged. The padding below indexes 0 to 3
            // directly, so control.padding must hold at least four entries here.
            BasicTextField(
                value = text,
                onValueChange = { next ->
                    text = next
                    latestAction(control.id, next.text, 0.0)
                },
                enabled = !control.disabled,
                textStyle = TextStyle(color = ink, fontSize = control.font.sp),
                visualTransformation = if (control.inputType == "password") {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (control.inputType) {
                        "url" -> KeyboardType.Uri
                        "email" -> KeyboardType.Email
                        "password" -> KeyboardType.Password
                        "number" -> KeyboardType.Decimal
                        else -> KeyboardType.Text
                    },
                    imeAction = if (control.multiline) ImeAction.Default else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        latestAction(control.id, text.text, 5.0)
                        focus.clearFocus()
                    },
                ),
                singleLine = !control.multiline,
                cursorBrush = SolidColor(pageAccent),
                modifier = modifier
                    .onFocusChanged { focusState ->
                        if (focused != focusState.isFocused) {
                            // The guard reports only real focus changes, phase 3 on gain and 4 on
                            // loss, carrying the current text.
                            focused = focusState.isFocused
                            latestAction(
                                control.id,
                                text.text,
                                if (focused) 3.0 else 4.0,
                            )
                        }
                    }
                    .padding(
                        start = control.padding[0].dp,
                        top = control.padding[1].dp,
                        end = control.padding[2].dp,
                        bottom = control.padding[3].dp,
                    ),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder appears while the text is empty or whitespace, drawn
                        // beneath the inner field in the same box.
                        if (text.text.isBlank()) {
                            Text(
                                control.placeholder,
                                color = ink.copy(alpha = .5f),
                                fontSize = control.font.sp,
                            )
                        }
                        inner()
                    }
                },
            )
        }
        else -> Unit
    }
}

/**
 * Input types drawn as a fillable box with a check mark rather than as a color swatch.
 */
private val CHECKLIKE_INPUTS = setOf("checkbox", "radio")
