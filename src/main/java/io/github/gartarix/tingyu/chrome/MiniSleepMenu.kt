/*
 * Renders the sleep-timer controls: a bottom-bar button that reflects the current timer, and a
 * bottom sheet for starting, changing or cancelling it. Both read a snapshot from MiniSleepUi and
 * build SleepMenuColors from the current palette. The sheet changes timer state only through
 * ui.start and ui.cancel, and it closes itself when either call returns true. It keeps its own
 * saveable draft (page, stop mode, hours, minutes), seeded once from the snapshot, and it shows
 * ui.error, which it clears on entry, on exit and on page or mode changes.
 */
package io.github.gartarix.tingyu.chrome

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws an alarm-clock icon on a 24×24 unit grid scaled to the canvas, so the same coordinates
 * work at any size.
 */
@Composable
internal fun SleepAlarm(color: Color, modifier: Modifier = Modifier) =
    Canvas(modifier.size(22.dp)) {
        // One grid unit in pixels, taken from the shorter side so the icon stays square; at the
        // default 22dp one unit is about 0.92dp.
        val s = size.minDimension / 24f
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round)
        // The clock face has a radius of 8 units and is centred at (12, 13), one unit below the
        // middle, to leave room for the bells above.
        drawCircle(color, 8f * s, Offset(12f * s, 13f * s), style = stroke)
        val path = Path().apply {
            // Each moveTo starts a separate stroke: first the two hands meeting at the centre,
            // then the two bells, then the two feet.
            moveTo(12f * s, 8f * s); lineTo(12f * s, 13f * s); lineTo(15f * s, 15f * s)
            moveTo(3f * s, 5f * s); lineTo(6f * s, 2f * s)
            moveTo(18f * s, 2f * s); lineTo(21f * s, 5f * s)
            moveTo(6f * s, 20f * s); lineTo(4f * s, 22f * s)
            moveTo(18f * s, 20f * s); lineTo(20f * s, 22f * s)
        }
        drawPath(path, color, style = stroke)
    }

/** 底栏“定时关闭”按钮：未启用时显示闹钟图标；启用时高亮并显示剩余分钟数。 */
@Composable
internal fun MiniSleepButton(
    ui: MiniSleepUi,
    light: Boolean,
    width: Float,
    reduced: Boolean,
    action: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every label, colour and size below is derived from this one snapshot, so the button changes
    // only when a new snapshot arrives.
    val s = ui.snapshot
    val rendering = LocalChromeRendering.current
    val now = sleepDisplayNow(s, rendering, false)
    val palette = LocalInterfacePalette.current
    val colors = remember(palette) { SleepMenuColors(palette) }
    // The accent colour marks a running timer; otherwise the ink colour is dimmed to 85% alpha.
    val color = if (s.active) colors.accent else colors.ink.copy(alpha = .85f)
    // The spoken label gives the stop time, or says the timer waits for the end of the track, so
    // the state can be read without the visual minute count.
    val desc = if (s.active) {
        "定时关闭：${if (s.waiting) "本曲结束" else s.clockAt(now)}，点击修改或取消"
    } else "定时关闭"
    ChromeButton(
        label = desc, modifier = modifier, size = width.dp,
        reduced = reduced, onClick = action,
    ) {
        Column(
            Modifier
                .background(
                    if (s.active) colors.accent.copy(alpha = .10f) else Color.Transparent,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            // The icon shrinks from 21dp to 17dp only when the minute text is shown underneath,
            // which keeps the column inside the button.
            SleepAlarm(color, Modifier.size(if (s.active && !s.waiting) 17.dp else 21.dp))
            if (s.active && !s.waiting)
                Text(
                    s.minutesAt(now), color = color, fontSize = 8.sp, lineHeight = 10.sp,
                    maxLines = 1,
                )
        }
    }
}

/** 定时关闭底部面板：无全屏遮罩；内容超高时内部滚动。 */
@Composable
internal fun MiniSleepMenu(
    ui: MiniSleepUi,
    /** 顶部避让；面板最大高度 = maxHeight − 此值。 */
    safeTop: Float,
    safeBottom: Float,
    light: Boolean,
    preferredMinutes: Int = 30,
    reduced: Boolean = false,
    onDismiss: () -> Unit,
) {
    val palette = LocalInterfacePalette.current
    val sleepColors = remember(palette) { SleepMenuColors(palette) }
    val colors = TyPanelTheme.from(palette)
    val s = ui.snapshot
    val baseline = sleepDisplayNow(s, LocalChromeRendering.current, true)
    // 面板内导航与草稿状态
    var showMore by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable seeds the draft only on first composition; later snapshot changes do not
    // reset what the user is editing.
    var draftMode by rememberSaveable { mutableStateOf(s.mode) }
    // 已启用时沿用当前时长，否则取偏好时长（1..1440 分钟之外回退为 30）
    val initialMinutes = if (s.active && s.duration > 0L) (s.duration / 60_000).toInt()
    else preferredMinutes.takeIf { it in 1..1440 } ?: 30
    // The total is split into hours and minutes, e.g. a running 90-minute timer (5,400,000 ms /
    // 60,000 = 90) gives 1 h 30 min.
    var hours by rememberSaveable { mutableIntStateOf(initialMinutes / 60) }
    var minutes by rememberSaveable { mutableIntStateOf(initialMinutes % 60) }
    val scroll = rememberScrollState()

    // 出现错误时滚动到面板底部，保证错误可见。
    LaunchedEffect(ui.error) {
        // A blank error triggers the effect but returns at once, so clearing an error never
        // scrolls.
        if (ui.error.isBlank()) return@LaunchedEffect
        // Waiting one frame lets the error text be laid out first, so maxValue includes its
        // height.
        withFrameNanos {}
        // With reduced set, the panel jumps to the bottom instead of animating.
        if (reduced) scroll.scrollTo(scroll.maxValue)
        else scroll.animateScrollTo(scroll.maxValue)
    }

    // The system back action closes the sheet instead of leaving the screen.
    BackHandler { onDismiss() }
    // 文本与错误属于面板运行态；关闭即丢弃。
    DisposableEffect(ui) { ui.clearError(); onDispose { ui.clearError() } }

    // 向下拖动超过 56dp 时关闭面板
    val density = LocalDensity.current
    // pointerInput(Unit) never restarts its gesture block, so the latest onDismiss is read through
    // this state rather than captured once.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    var dragAmount by remember { mutableFloatStateOf(0f) }
    // Drag deltas are positive downward; only a net downward drag over 56dp dismisses, e.g. at
    // density 3 that is more than 168px. Upward movement subtracts from the total.
    val grabPolicy = Modifier.pointerInput(Unit) {
        detectVerticalDragGestures(
            onDragStart = { dragAmount = 0f },
            onVerticalDrag = { change, delta -> change.consume(); dragAmount += delta },
            onDragEnd = {
                if (dragAmount > with(density) { 56.dp.toPx() }) currentOnDismiss()
                dragAmount = 0f
            },
            onDragCancel = { dragAmount = 0f },
        )
    }
    // The box fills the screen only to measure it; the sheet is aligned to the bottom and no scrim
    // is drawn.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sheet may grow up to the screen height minus the top inset, e.g. 800dp − 40dp =
        // 760dp, and never below zero.
        val sheetCap = (maxHeight - safeTop.dp).coerceAtLeast(0.dp)
        // An empty tap detector claims taps on the sheet background, so they are handled here and
        // not by content underneath.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = sheetCap)
                .liquidPanel("sheet")
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(colors.surface)
                .pointerInput(Unit) { detectTapGestures { } }
                // 面板无障碍标题
                .semantics { paneTitle = "定时关闭" },
        ) {
            // The drag handle and the title row below both carry grabPolicy, so a drag starting on
            // either can dismiss the sheet.
            Box(
                Modifier.fillMaxWidth().height(28.dp).then(grabPolicy),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .background(
                            colors.muted.copy(alpha = .35f),
                            RoundedCornerShape(99.dp),
                        ),
                )
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).then(grabPolicy),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SleepAlarm(sleepColors.ink, Modifier.size(22.dp))
                Text(
                    "定时关闭", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                )
                // 关闭按钮使用 44dp 触达区
                ChromeButton("关闭定时菜单", size = 44.dp, onClick = onDismiss) {
                    // Draws an X on a 22-unit grid: two diagonals from unit 5 to unit 17.
                    Canvas(Modifier.size(22.dp)) {
                        val u = size.minDimension / 22f
                        val a = u * 5f
                        val b = u * 17f
                        val w = 1.8f * u
                        drawLine(colors.text, Offset(a, a), Offset(b, b), w, StrokeCap.Round)
                        drawLine(colors.text, Offset(b, a), Offset(a, b), w, StrokeCap.Round)
                    }
                }
            }

            // weight with fill = false lets this body take only the height it needs, up to the
            // space left under the header. Only the body scrolls; the header stays in place.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(scroll)
                    // 底部避让系统手势区
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = maxOf(safeBottom, 22f).dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The back arrow appears only on the more-options page; it returns to the
                    // quick presets and clears any error.
                    if (showMore) ChromeButton(
                        label = "返回快捷定时",
                        size = 32.dp,
                        onClick = { showMore = false; ui.clearError() },
                    ) { PageIcon("chevron-left", sleepColors.ink, Modifier.size(20.dp)) }
                    Text(
                        if (showMore) "更多选项" else "快捷定时",
                        modifier = Modifier.weight(1f), color = sleepColors.muted,
                        fontSize = 13.sp,
                    )
                    if (!showMore)
                        SleepMenuAction("更多选项 ›", sleepColors, Modifier.widthIn(min = 88.dp), small = true) {
                            showMore = true; ui.clearError()
                        }
                }

                // The current timer summary shows only while a timer is active, on both pages.
                if (s.active) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The clock text is computed from baseline, which sleepDisplayNow gets
                            // with true here, while the bar button passes false.
                            Text(
                                if (s.waiting) "本曲结束暂停" else s.clockAt(baseline),
                                color = sleepColors.accent, fontSize = if (s.waiting) 17.sp else 26.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                when {
                                    s.waiting -> "等待当前歌曲自然结束"
                                    s.mode == "deadline_track" -> "时间结束后播完当前歌曲再暂停"
                                    else -> "时间结束立即暂停"
                                },
                                color = sleepColors.muted, fontSize = 10.sp, lineHeight = 15.sp,
                            )
                        }
                        // "修改" opens the more-options page with the draft values, so it is hidden
                        // when that page is already showing.
                        if (!showMore) SleepMenuAction("修改", sleepColors, small = true) {
                            showMore = true; ui.clearError()
                        }
                        SleepMenuAction("取消定时", sleepColors, small = true) {
                            // The sheet closes only when the cancel succeeds; on false it stays
                            // open.
                            if (ui.cancel()) onDismiss()
                        }
                    }
                }

                if (!showMore) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A preset is marked selected only for a deadline timer whose duration
                        // matches it exactly, e.g. 30 → 1,800,000 ms.
                        listOf(15, 30, 60).forEach { minute ->
                            SleepMenuAction(
                                "$minute 分钟", sleepColors, Modifier.weight(1f),
                                selected = s.active && s.mode == "deadline" && s.duration == minute * 60_000L,
                            ) { if (ui.start("deadline", minute * 60_000L)) onDismiss() }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The end-of-track preset passes a duration of 0; it is highlighted
                        // whenever the active mode is "track".
                        SleepMenuAction(
                            "本曲结束", sleepColors, Modifier.weight(1f),
                            selected = s.active && s.mode == "track",
                        ) { if (ui.start("track", 0L)) onDismiss() }
                        SleepMenuAction("自定义", sleepColors, Modifier.weight(1f)) {
                            // The custom button switches a "track" draft to "deadline", because
                            // the duration steppers are hidden for "track".
                            if (draftMode == "track") draftMode = "deadline"
                            showMore = true; ui.clearError()
                        }
                    }
                } else {
                    Text("停止方式", color = sleepColors.muted, fontSize = 12.sp)
                    Column(
                        Modifier.fillMaxWidth().background(sleepColors.control, RoundedCornerShape(20.dp)),
                    ) {
                        // Each entry pairs the mode string given to ui.start with its on-screen
                        // label; the three strings match the modes checked elsewhere in this
                        // sheet.
                        listOf(
                            "deadline" to "时间结束立即暂停",
                            "track" to "当前歌曲播放完暂停",
                            "deadline_track" to "时间结束后播完当前歌曲再暂停",
                        ).forEach { (value, label) ->
                            val selected = draftMode == value
                            // Each row acts as a radio button for accessibility; choosing it
                            // updates only the draft and clears the error, and nothing starts
                            // until the start button is pressed.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .background(
                                        if (selected) sleepColors.selected else Color.Transparent,
                                        RoundedCornerShape(20.dp),
                                    )
                                    .border(
                                        if (selected) 1.dp else 0.dp,
                                        if (selected) sleepColors.accent.copy(alpha = .45f) else Color.Transparent,
                                        RoundedCornerShape(20.dp),
                                    )
                                    .selectable(selected, role = Role.RadioButton) { draftMode = value; ui.clearError() }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The ring uses the canvas default radius, half of 16dp (8dp); the
                                // filled 4dp dot is drawn only for the selected row.
                                Canvas(Modifier.size(16.dp)) {
                                    drawCircle(
                                        if (selected) sleepColors.accent else sleepColors.muted.copy(alpha = .70f),
                                        style = Stroke(1.5.dp.toPx()),
                                    )
                                    if (selected) drawCircle(sleepColors.accent, radius = 4.dp.toPx())
                                }
                                Text(label, color = sleepColors.ink, fontSize = 12.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                    // The duration steppers show only for modes that have a deadline.
                    if (draftMode != "track") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(0.7.dp)
                                .background(sleepColors.accent.copy(alpha = .14f)),
                        )
                        Text("自定义时长", color = sleepColors.muted, fontSize = 12.sp)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Hours run 0..24. Reaching 24 forces minutes to 0, and the minute
                            // stepper's max then drops to 0, so the total never exceeds 1440
                            // minutes.
                            SleepDurationPart("小时", hours, 0, 24, sleepColors, Modifier.weight(1f)) {
                                hours = it
                                if (hours == 24) minutes = 0
                            }
                            SleepDurationPart("分钟", minutes, 0, if (hours == 24) 0 else 59, sleepColors, Modifier.weight(1f)) {
                                minutes = it
                            }
                        }
                    }
                    // "track" can always start; the other modes need a total of at least one
                    // minute.
                    SleepMenuAction(
                        "开始定时", sleepColors, Modifier.fillMaxWidth(), primary = true,
                        enabled = draftMode == "track" || hours * 60 + minutes > 0,
                    ) {
                        // The duration is built from the steppers for every mode, e.g. 1 h 30 min
                        // → 90 × 60,000 = 5,400,000 ms.
                        val duration = (hours * 60 + minutes) * 60_000L
                        if (ui.start(draftMode, duration)) onDismiss()
                    }
                }

                // The error shows below the body's other content, which is where the
                // LaunchedEffect above scrolls to.
                if (ui.error.isNotBlank())
                    Text(
                        ui.error,
                        modifier = Modifier.semantics {
                            // Screen readers hear the error with a "setting failed" prefix, while
                            // the visible text shows the message alone.
                            contentDescription = "定时设置失败：${ui.error}"
                        },
                        color = LocalInterfacePalette.current.sleepError,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
            }
        }
    }
}

/**
 * Pill-shaped text button used for presets, page links and the start action.
 */
@Composable
private fun SleepMenuAction(
    label: String,
    colors: SleepMenuColors,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    primary: Boolean = false,
    enabled: Boolean = true,
    small: Boolean = false,
    onClick: () -> Unit,
) {
    // Primary and selected buttons share the highlighted background, the thicker accent border and
    // semibold accent text.
    val background = when {
        primary -> colors.selected
        selected -> colors.selected
        else -> colors.control
    }
    val border = if (primary || selected) 1.dp else 0.7.dp
    Box(
        modifier
            .heightIn(min = 44.dp)
            .background(background, RoundedCornerShape(999.dp))
            .border(
                border,
                if (primary || selected) colors.accent.copy(alpha = .40f)
                else colors.line.copy(alpha = .14f),
                RoundedCornerShape(999.dp),
            )
            .chromeClickable(enabled, Role.Button, 999.dp, onClick = onClick)
            .padding(horizontal = if (small) 10.dp else 6.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button is dimmed to 40% text alpha only; whether it responds is left to
        // chromeClickable's enabled flag.
        Text(
            label,
            color = (if (primary || selected) colors.accent else colors.ink).copy(alpha = if (enabled) 1f else .40f),
            fontSize = if (small) 11.sp else 13.sp,
            fontWeight = if (primary || selected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Stepper for one time unit: the minus and plus areas change the value by exactly 1 through
 * onValue, and the caller stores the new value.
 */
@Composable
private fun SleepDurationPart(
    unit: String,
    value: Int,
    min: Int,
    max: Int,
    colors: SleepMenuColors,
    modifier: Modifier,
    onValue: (Int) -> Unit,
) {
    Row(
        modifier
            .heightIn(min = 44.dp)
            .background(colors.control, RoundedCornerShape(999.dp))
            .padding(horizontal = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tap area is 32×44dp, and it is disabled and dimmed once the value reaches the bound
        // on its side.
        Box(
            Modifier.width(32.dp).height(44.dp).semantics {
                contentDescription = "减少$unit"
            }.chromeClickable(value > min, Role.Button, 10.dp) { onValue(value - 1) },
            contentAlignment = Alignment.Center,
        ) {
            Text("−", color = colors.muted.copy(alpha = if (value > min) 1f else .35f), fontSize = 18.sp)
        }
        // The value is padded to two digits, e.g. 5 hours shows as "05 小时".
        Text(
            String.format("%02d $unit", value),
            color = colors.ink, fontSize = 12.sp,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Box(
            Modifier.width(32.dp).height(44.dp).semantics {
                contentDescription = "增加$unit"
            }.chromeClickable(value < max, Role.Button, 10.dp) { onValue(value + 1) },
            contentAlignment = Alignment.Center,
        ) {
            Text("+", color = colors.muted.copy(alpha = if (value < max) 1f else .35f), fontSize = 18.sp)
        }
    }
}
