/*
 * A bottom sheet for the play queue, built with Jetpack Compose, whose height follows vertical
 * drags on its grab bar and title row; handleSheetDragEnd then closes, expands or collapses it. A
 * long press on a row's text or drag handle lifts that row for reordering. The sheet holds the
 * transient drag state, dropTargetIndex maps the row's centre to a list index, and an effect
 * scrolls the list when the row nears an edge. onReorder is called once, on release, with queue
 * indices. Play and remove callbacks return Boolean, and on success the sheet marks the song
 * pending or the row removing until the queue catches up.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.gartarix.tingyu.chrome.InterfacePalette
import io.github.gartarix.tingyu.chrome.LocalInterfacePalette
import io.github.gartarix.tingyu.chrome.LocalLiquidReduced
import io.github.gartarix.tingyu.chrome.liquidPanel
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.MinimalQueueItem
import kotlinx.coroutines.delay

/**
 * Index arguments passed to onPlay, onRemove and onReorder are positions in queue.items, not in
 * the reordered preview shown while dragging; a true result from onPlay or onRemove is what
 * triggers the local pending or removing mark.
 */
@Composable
fun MinimalQueueSheet(
    queue: MinimalQueue,
    light: Boolean,
    mode: String,
    onClose: () -> Unit,
    onPlay: (Int) -> Boolean,
    onRemove: (Int) -> Boolean,
    onReorder: (Int, Int) -> Boolean,
    onToggleMode: () -> Boolean,
    /** 列表滚动状态；可由外部传入以共享滚动位置，默认自管。 */
    listState: LazyListState = rememberLazyListState(),
) {
    // When reduced effects are on, every spring in the sheet is replaced by snap().
    val liquidReduced = LocalLiquidReduced.current
    val theme = queueTheme(light)
    val density = LocalDensity.current
    // False means the collapsed HEIGHT_HALF height, true the HEIGHT_FULL height; only
    // handleSheetDragEnd changes it.
    val sheetFull = remember { mutableStateOf(false) }
    // Vertical pixels accumulated by the current sheet drag, positive downward; it is reset to 0
    // on release or cancel, which is what lets the height spring back to a resting value.
    val dragOffset = remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, with maxHeight 800dp the sheet rests at 460dp collapsed or 700dp full, and
        // a drag can stretch it only within 280dp to 760dp.
        val collapsedHeight = maxHeight * HEIGHT_HALF
        val fullHeight = maxHeight * HEIGHT_FULL
        val baseHeight = if (sheetFull.value) fullHeight else collapsedHeight
        // 跟随拖动：往下（offset>0）即收起；往上（offset<0）即展开。
        val followed = (baseHeight - with(density) { dragOffset.floatValue.toDp() })
            .coerceIn(maxHeight * 0.35f, maxHeight * 0.95f)
        // While a drag is active the target is the finger-following height and snap() keeps it
        // from lagging; once dragOffset returns to 0 the target becomes the resting height and a
        // spring of stiffness 380 settles it.
        val height by animateDpAsState(
            targetValue = if (dragOffset.floatValue != 0f) followed else baseHeight,
            animationSpec = if (!liquidReduced && dragOffset.floatValue == 0f) {
                spring(stiffness = 380f)
            } else {
                snap()
            },
            label = "queue-height",
        )

        // The system back action closes the sheet through the same onClose as the close button.
        BackHandler(onBack = onClose)
        // 打开时滚动到当前曲目。
        LaunchedEffect(Unit) {
            // Runs once when the sheet enters composition; the first entry whose songKey matches
            // currentKey is scrolled to the top, and nothing scrolls if none matches.
            val index = queue.items.indexOfFirst { it.songKey == queue.currentKey }
            if (index >= 0) listState.scrollToItem(index)
        }

        // 拖拽排序的瞬时状态。
        val dragUid = remember { mutableStateOf<String?>(null) }
        // Index in queue.items where the drag began; -1 when no drag is active.
        val dragFromIndex = remember { mutableIntStateOf(-1) }
        // Index the lifted row would land at; it starts equal to dragFromIndex and drives the
        // preview order in items.
        val dragToIndex = remember { mutableIntStateOf(-1) }
        // Total finger travel plus any auto-scroll consumption, in pixels.
        val dragRowOffset = remember { mutableFloatStateOf(0f) }
        // Sum of the heights of rows the lifted row has passed, signed by direction, subtracted
        // from dragRowOffset to cancel the jump in layout position after each reorder.
        val dragRowShift = remember { mutableFloatStateOf(0f) }
        // Estimated centre of the lifted row in viewport pixels, used for hit testing; -1 when
        // idle.
        val dragCenter = remember { mutableFloatStateOf(-1f) }

        // 正在移除的条目，以及已点播、等待切换的条目。
        val keySet = remember { mutableStateOf<Set<String>>(emptySet()) }
        // songKey of a song whose onPlay succeeded but which is not yet current; the two effects
        // below clear it.
        val lastKey = remember { mutableStateOf<String?>(null) }
        // Any change of queue.version drops every removing mark, so rows faded after onRemove stop
        // being faded.
        LaunchedEffect(queue.version) {
            keySet.value = emptySet()
        }
        // The pending mark ends as soon as the queue reports that song as current.
        LaunchedEffect(queue.currentKey, lastKey.value) {
            if (lastKey.value != null && lastKey.value == queue.currentKey) lastKey.value = null
        }
        // If the switch never happens, the pending mark expires after 3 seconds; a new key
        // restarts the effect and so the timer.
        LaunchedEffect(lastKey.value) {
            if (lastKey.value != null) {
                delay(3_000)
                lastKey.value = null
            }
        }

        // 拖到列表上下边缘时自动滚动。
        LaunchedEffect(dragUid.value) {
            // Edge zone of 48dp at each end of the viewport, scrolled 6dp per frame.
            val edge = with(density) { 48.dp.toPx() }
            val step = with(density) { 6.dp.toPx() }
            // Keyed on dragUid, so the loop starts with a drag and exits on the first frame after
            // dragUid returns to null.
            while (dragUid.value != null) {
                val center = dragCenter.floatValue
                val viewportEnd = listState.layoutInfo.viewportEndOffset
                val consumed = when {
                    // The range starts at 0, so a centre dragged above the viewport top (negative)
                    // falls to the else branch and does not scroll.
                    center in 0f..edge -> listState.scrollBy(-step)
                    center > viewportEnd - edge -> listState.scrollBy(step)
                    else -> 0f
                }
                val uid = dragUid.value
                if (consumed != 0f && uid != null) {
                    // scrollBy moves the content by the consumed amount, and adding it to the row
                    // offset keeps the lifted row under the finger; dragCenter is left alone
                    // because the finger has not moved in viewport terms.
                    dragRowOffset.floatValue += consumed
                    val target = dropTargetIndex(listState, uid, dragCenter.floatValue)
                    val passed = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == target }
                    if (target != null && target < queue.items.size && target != dragToIndex.intValue && passed != null) {
                        // Same target and shift bookkeeping as the row's drag callback, needed
                        // because scrolling can carry other rows under a stationary finger.
                        dragRowShift.floatValue += if (target > dragToIndex.intValue) passed.size else -passed.size
                        dragToIndex.intValue = target
                    }
                }
                // Suspends until the next frame, so at most one step scrolls per frame.
                withFrameNanos { }
            }
        }

        val fromIdx = dragFromIndex.intValue
        val toIdx = dragToIndex.intValue
        // Requires both indices set, so the preview reorder never starts from a half-initialised
        // drag.
        val isDragging = dragUid.value != null && fromIdx >= 0 && toIdx >= 0
        val rawItems = queue.items
        // 拖动中：把被拖条目移到目标位置，其余条目保持原顺序。
        val items = remember(rawItems, isDragging, fromIdx, toIdx) {
            if (!isDragging || fromIdx >= rawItems.size || toIdx >= rawItems.size) rawItems
            else rawItems.filterIndexed { index, _ -> index != fromIdx }
                .toMutableList()
                .apply { add(toIdx, rawItems[fromIdx]) }
        }

        val sheetShape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
        // BottomCenter alignment pins the sheet to the bottom, so changes in height grow it
        // upward.
        Column(
            Modifier
                .fillMaxWidth()
                .height(height)
                .liquidPanel("sheet")
                .clip(sheetShape)
                .background(theme.surface)
                .pointerInput(Unit) {}
                .align(Alignment.BottomCenter),
        ) {
            // The header and title-row modifiers both add vertical drag deltas to dragOffset;
            // consuming each change keeps the movement from reaching other handlers.
            val headerDragModifier = remember(density, onClose) {
                Modifier.pointerInput(Unit) {
                    detectDragGestures(
                        onDragEnd = { handleSheetDragEnd(density, onClose, dragOffset, sheetFull) },
                        onDragCancel = { dragOffset.floatValue = 0f },
                    ) { change, dragAmount ->
                        change.consume()
                        dragOffset.floatValue += dragAmount.y
                    }
                }
            }
            // Same sheet-drag handling for the title row, which makes the whole header area
            // draggable, not just the grab bar.
            val contentDragModifier = remember(density, onClose) {
                Modifier.pointerInput(Unit) {
                    detectDragGestures(
                        onDragEnd = { handleSheetDragEnd(density, onClose, dragOffset, sheetFull) },
                        onDragCancel = { dragOffset.floatValue = 0f },
                    ) { change, dragAmount ->
                        change.consume()
                        dragOffset.floatValue += dragAmount.y
                    }
                }
            }

            // A 28dp strip around the grab bar that gives a larger drag target.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .then(headerDragModifier),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .width(38.dp)
                        .height(4.dp)
                        .background(theme.muted.copy(alpha = 0.35f), RoundedCornerShape(999.dp)),
                )
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .then(contentDragModifier)
                    .padding(top = 2.dp, bottom = 10.dp, start = 22.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("播放队列", color = theme.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                // The count shown comes from queue.total, not from the size of items.
                Text("${queue.total} 首", color = theme.muted, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))

                // The return value of onToggleMode is not used here; the label updates only when a
                // new mode is passed in.
                QueueModeButton(
                    theme = theme,
                    mode = mode,
                    light = light,
                    onClick = { onToggleMode() },
                )
                Spacer(Modifier.width(6.dp))

                // indication = null removes the press ripple from the close button.
                val closeInteraction = remember { MutableInteractionSource() }
                Box(
                    Modifier
                        .size(40.dp)
                        .semantics { contentDescription = "关闭" }
                        .clickable(interactionSource = closeInteraction, indication = null, onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    // A cross drawn on a 17-unit grid scaled by u, so the icon scales with the
                    // canvas size.
                    Canvas(Modifier.size(17.dp)) {
                        val u = size.minDimension / 17f
                        drawLine(theme.text, Offset(3f * u, 3f * u), Offset(14f * u, 14f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                        drawLine(theme.text, Offset(14f * u, 3f * u), Offset(3f * u, 14f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                    }
                }
            }

            // An empty queue shows a 160dp placeholder instead of the list.
            if (queue.isEmpty) {
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    Text("队列是空的", color = theme.muted, fontSize = 13.sp)
                }
            } else {
                LazyColumn(Modifier.fillMaxWidth(), state = listState) {
                    // Keys are uids, so the same song can appear more than once and rows keep
                    // their state when the preview reorders; pos is the index in the displayed
                    // order, so numbering follows the preview during a drag.
                    itemsIndexed(items, key = { _, it -> it.uid }) { pos, item ->
                        val lifted = dragUid.value == item.uid
                        val locked = dragUid.value != null && !lifted
                        // Position of this entry in the real queue, which every callback receives;
                        // -1 skips play, remove and drag.
                        val sourceIndex = queue.items.indexOfFirst { it.uid == item.uid }
                        // The lifted row snaps to offset minus shift to track the finger. Other
                        // rows animate to 0 with a spring, and a released row springs back from
                        // its last translation.
                        val rowTranslation by animateFloatAsState(
                            targetValue = if (lifted) dragRowOffset.floatValue - dragRowShift.floatValue else 0f,
                            animationSpec = if (lifted || liquidReduced) snap() else spring(),
                            label = "row-drag",
                        )
                        // A drag starts only when none is active and the row is visible, because
                        // its initial centre comes from the row's current layout offset and size.
                        val startDrag: () -> Unit = {
                            if (dragUid.value == null && sourceIndex >= 0) {
                                listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == item.uid }?.let { info ->
                                    dragUid.value = item.uid
                                    dragFromIndex.intValue = sourceIndex
                                    dragToIndex.intValue = sourceIndex
                                    dragRowOffset.floatValue = 0f
                                    dragRowShift.floatValue = 0f
                                    dragCenter.floatValue = info.offset + info.size / 2f
                                }
                            }
                        }
                        // Only the lifted row's callback acts. Example with 60px rows: a 70px move
                        // down brings the centre into the next row, the shift becomes 60 and the
                        // translation 10, while the reorder moves the row 60px down in layout, so
                        // the row appears 70px lower.
                        val drag: (Float) -> Unit = { delta ->
                            val uid = dragUid.value
                            if (uid != null && uid == item.uid) {
                                dragRowOffset.floatValue += delta
                                dragCenter.floatValue += delta
                                val target = dropTargetIndex(listState, uid, dragCenter.floatValue)
                                val passed = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == target }
                                // target must be below items.size because the trailing spacer item
                                // also has an index and must never become a drop target.
                                if (target != null && target < items.size && target != dragToIndex.intValue && passed != null) {
                                    // 被拖行换位后布局位置会跳动，用位移抵消。
                                    dragRowShift.floatValue += if (target > dragToIndex.intValue) passed.size else -passed.size
                                    dragToIndex.intValue = target
                                }
                            }
                        }
                        // Release and cancel both come here; the state returns to idle whether or
                        // not the order changed.
                        val endDrag: () -> Unit = {
                            if (dragUid.value == item.uid) {
                                val from = dragFromIndex.intValue
                                val to = dragToIndex.intValue
                                // from and to use remove-then-insert semantics, matching the
                                // preview, and onReorder is skipped when the row ends where it
                                // started.
                                if (from >= 0 && to >= 0 && from != to) onReorder(from, to)
                                dragUid.value = null
                                dragFromIndex.intValue = -1
                                dragToIndex.intValue = -1
                                dragRowOffset.floatValue = 0f
                                dragRowShift.floatValue = 0f
                                dragCenter.floatValue = -1f
                            }
                        }
                        QueueRow(
                            item = item,
                            position = pos + 1,
                            current = item.songKey == queue.currentKey,
                            pending = item.songKey == lastKey.value,
                            removing = item.uid in keySet.value,
                            lifted = lifted,
                            locked = locked,
                            rowTranslationY = rowTranslation,
                            theme = theme,
                            onPlay = { if (sourceIndex >= 0 && onPlay(sourceIndex)) lastKey.value = item.songKey },
                            onRemove = { if (sourceIndex >= 0 && onRemove(sourceIndex)) keySet.value = keySet.value + item.uid },
                            onRowDragStart = startDrag,
                            onRowDrag = drag,
                            onRowDragEnd = endDrag,
                            dragHandle = {
                                QueueDragHandle(theme, enabled = !locked, onStart = startDrag, onDrag = drag, onEnd = endDrag)
                            },
                        )
                    }
                    // A trailing spacer so the last row clears the navigation bar.
                    item {
                        Spacer(Modifier.navigationBarsPadding().height(8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Fractions of the sheet container's height for the collapsed and full resting states.
 */
private const val HEIGHT_HALF = 0.575f
private const val HEIGHT_FULL = 0.875f

/**
 * Resolves a finished sheet drag in order: down past 110dp closes; up past 56dp expands; down past
 * 56dp while full collapses; anything else keeps the current state. At density 2 the thresholds
 * are 220px and 112px, so a drag of +150px collapses a full sheet but leaves a collapsed one as it
 * is. The offset is zeroed in every case so the height animates to its resting value.
 */
internal fun handleSheetDragEnd(
    density: Density,
    onClose: () -> Unit,
    dragOffset: MutableFloatState,
    sheetFull: MutableState<Boolean>,
) {
    val collapseThreshold = with(density) { 110.dp.toPx() }
    val expandThreshold = with(density) { 56.dp.toPx() }
    when {
        // 往下拖超过阈值：收起（关闭）
        dragOffset.floatValue > collapseThreshold -> onClose()
        // 往上拖超过阈值：展开
        dragOffset.floatValue < -expandThreshold -> sheetFull.value = true
        // 往下拖超过展开阈值但没到关闭阈值：如果原本是 full，回到 collapsed
        dragOffset.floatValue > expandThreshold && sheetFull.value -> sheetFull.value = false
    }
    dragOffset.floatValue = 0f
}

/** 根据拖拽中行的中心落点，计算落入此位置应当所处的 index。
 *  返回 null 表示无效（没有其他可见项，或落点不在任何项上）。 */
internal fun dropTargetIndex(
    listState: LazyListState,
    dragUid: String,
    center: Float,
): Int? {
    // The lifted row is excluded; the returned indices are LazyColumn indices, so during a drag
    // they refer to the preview order and can include the trailing spacer.
    val infos = listState.layoutInfo.visibleItemsInfo.filter { it.key != dragUid }
    if (infos.isEmpty()) return null
    // Returns the first visible row whose vertical span, with a half-open end, contains the
    // centre.
    infos.forEach { item ->
        val offset = item.offset.toFloat()
        val size = item.size.toFloat()
        if (center >= offset && center < offset + size) return item.index
    }
    // 落点在首个可见项之上 → 取首项；在末项之下 → 取末项。
    return when {
        // A centre above the first row or below the last row clamps to that row; a centre in a
        // gap, such as the slot left by the excluded lifted row, gives null and the caller keeps
        // its current target.
        center < infos.first().offset -> infos.first().index
        center >= infos.last().offset + infos.last().size -> infos.last().index
        else -> null
    }
}

// ── 播放模式按钮 ───────────────────────────────────────────────────
@Composable
private fun QueueModeButton(
    theme: QueueTheme,
    mode: String,
    light: Boolean,
    onClick: () -> Unit,
) {
    // While pressed the button is dimmed to alpha 0.72 instead of showing a ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(theme.highlight)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .graphicsLayer { alpha = if (pressed) 0.72f else 1f },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the mintActive colour when modeIsActive(mode) returns true, otherwise the
        // normal text colour.
        PlaybackModeIcon(
            mode,
            if (modeIsActive(mode)) mintActive(light) else theme.text,
            Modifier.size(15.dp),
        )
        // Any mode string other than the three known ones is labelled as sequential play.
        Text(
            when (mode) {
                "shuffle" -> "随机播放"
                "one" -> "单曲循环"
                "all" -> "列表循环"
                else -> "顺序播放"
            },
            color = theme.text,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

// ── 拖动手柄 ───────────────────────────────────────────────────────
@Composable
internal fun QueueDragHandle(
    theme: QueueTheme,
    enabled: Boolean,
    onStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onEnd: () -> Unit,
) {
    // pointerInput(Unit) starts its gesture coroutine only once, so callbacks and the enabled flag
    // are read through updated state to always use the latest values without restarting the
    // gesture.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnEnd by rememberUpdatedState(onEnd)
    val currentEnabled by rememberUpdatedState(enabled)
    Box(
        Modifier
            .size(44.dp)
            .semantics { contentDescription = "长按拖动排序" }
            .pointerInput(Unit) {
                // Dragging begins only after a long press; a cancel is treated like an end so the
                // sheet's drag state is reset.
                detectDragGesturesAfterLongPress(
                    onDragStart = { if (currentEnabled) currentOnStart() },
                    onDragEnd = { if (currentEnabled) currentOnEnd() },
                    onDragCancel = { if (currentEnabled) currentOnEnd() },
                ) { change, dragAmount ->
                    change.consume()
                    if (currentEnabled) currentOnDrag(dragAmount.y)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Three horizontal bars on an 18-unit grid scaled by u.
        Canvas(Modifier.size(18.dp)) {
            val u = size.minDimension / 18f
            listOf(5.5f, 9f, 12.5f).forEach { y ->
                drawLine(
                    theme.muted,
                    Offset(4.5f * u, y * u),
                    Offset(13.5f * u, y * u),
                    strokeWidth = 1.6f * u,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

// ── 主题 ───────────────────────────────────────────────────────────
@Composable
private fun queueTheme(light: Boolean): QueueTheme {
    // Colours come from an InterfacePalette built for the light flag and the current palette's
    // style; the scrim alpha is 0.28 when light and 0.55 when dark.
    val ctx = LocalInterfacePalette.current
    val style = ctx.style
    val interfacePalette = InterfacePalette(light, style)
    return QueueTheme(
        surface = interfacePalette.panelSurface,
        text = interfacePalette.panelInk,
        muted = interfacePalette.panelMuted,
        accent = interfacePalette.panelAccent,
        highlight = interfacePalette.queueHighlight,
        scrim = if (light) 0.28f else 0.55f,
    )
}

/**
 * 队列中的一行。
 *
 *  - [rowTranslationY]：行的 graphicsLayer Y 偏移。
 *  - [lifted]：被拖起的项，放大 1.02 并加浅底与阴影。
 *  - [removing]：正在移除的项，半透明显示。
 *  - [removing]、[lifted]、[locked] 都会禁用点击与移除；[locked] 同时禁用长按拖动。
 */
@Composable
private fun QueueRow(
    modifier: Modifier = Modifier,
    item: MinimalQueueItem,
    position: Int,
    current: Boolean,
    pending: Boolean,
    removing: Boolean,
    lifted: Boolean,
    locked: Boolean,
    rowTranslationY: Float,
    theme: QueueTheme,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    onRowDragStart: () -> Unit,
    onRowDrag: (Float) -> Unit,
    onRowDragEnd: () -> Unit,
    dragHandle: @Composable () -> Unit,
) {
    // The scale is 1.02 for a lifted row, 0.985 while pressed, and otherwise 1.
    val rowInteraction = remember { MutableInteractionSource() }
    val pressed by rowInteraction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = when {
            lifted -> 1.02f
            pressed -> 0.985f
            else -> 1f
        },
        animationSpec = spring(stiffness = 600f),
        label = "row-scale",
    )
    // Read through updated state for the same reason as in QueueDragHandle: the long-press gesture
    // coroutine below is started only once.
    val rowStart by rememberUpdatedState(onRowDragStart)
    val rowDrag by rememberUpdatedState(onRowDrag)
    val rowEnd by rememberUpdatedState(onRowDragEnd)
    val rowEnabled by rememberUpdatedState(!locked)
    // graphicsLayer comes before background, so the tint moves and scales with the row; clicks are
    // disabled while removing, lifted or locked.
    Row(
        modifier
            .fillMaxWidth()
            .graphicsLayer {
                translationY = rowTranslationY
                scaleX = pressScale
                scaleY = pressScale
                shadowElevation = if (lifted) 18f else 0f
                alpha = if (removing) 0.35f else 1f
            }
            .background(
                when {
                    lifted -> theme.accent.copy(alpha = 0.06f)
                    current -> theme.highlight
                    pending -> theme.accent.copy(alpha = 0.10f)
                    else -> Color.Transparent
                },
            )
            .clickable(
                interactionSource = rowInteraction,
                indication = null,
                enabled = !removing && !lifted && !locked,
                onClick = onPlay,
            )
            .padding(start = 22.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Positions are padded to two digits, so 3 shows as 03, while 123 stays 123.
        Text(
            position.toString().padStart(2, '0'),
            Modifier.width(24.dp),
            color = theme.muted.copy(alpha = 0.6f),
            fontSize = 11.sp,
        )
        // A long press on the title area starts the same row drag as the handle does.
        Column(
            Modifier
                .weight(1f)
                .pointerInput(Unit) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = { if (rowEnabled) rowStart() },
                        onDragEnd = { if (rowEnabled) rowEnd() },
                        onDragCancel = { if (rowEnabled) rowEnd() },
                    ) { change, dragAmount ->
                        change.consume()
                        if (rowEnabled) rowDrag(dragAmount.y)
                    }
                },
        ) {
            // A blank title falls back to a placeholder label.
            Text(
                text = item.title.ifBlank { "未知曲目" },
                color = if (current || pending) theme.accent else theme.text,
                fontSize = 14.5.sp,
                fontWeight = if (current || pending) FontWeight.Medium else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle line, including the pending text, appears only for items with a
            // non-blank artist.
            if (item.artist.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = if (pending) "正在切换…" else item.artist,
                    color = theme.muted,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Remove button without a ripple, disabled under the same conditions as the row click.
        val removeInteraction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .size(40.dp)
                .semantics { contentDescription = "从队列移除" }
                .clickable(
                    interactionSource = removeInteraction,
                    indication = null,
                    enabled = !removing && !lifted && !locked,
                    onClick = onRemove,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A cross drawn on a 15-unit grid in the muted colour.
            Canvas(Modifier.size(15.dp)) {
                val u = size.minDimension / 15f
                drawLine(theme.muted, Offset(3.5f * u, 3.5f * u), Offset(11.5f * u, 11.5f * u), strokeWidth = 1.7f * u, cap = StrokeCap.Round)
                drawLine(theme.muted, Offset(11.5f * u, 3.5f * u), Offset(3.5f * u, 11.5f * u), strokeWidth = 1.7f * u, cap = StrokeCap.Round)
            }
        }
        // The handle slot is placed last, at the row's trailing edge.
        dragHandle()
    }
}
