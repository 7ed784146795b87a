/*
 * Builds the quality, effects, lyrics and script-source sheets, which all render through
 * ToolsSheet. ToolsSheet derives a QueueTheme from the interface palette and passes it both to
 * each sheet's header controls and to its lazy list content. Each sheet reads one section of
 * MinimalTools and reports choices through BridgeToolActions.send, or through the player commands
 * for the lyrics header buttons. The sheets keep only transient UI state of their own, such as
 * slider and fader positions while dragging and the sheet's height, and what they show comes back
 * from tools on the next recomposition.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.gartarix.tingyu.chrome.InterfacePalette
import io.github.gartarix.tingyu.chrome.LocalInterfacePalette
import io.github.gartarix.tingyu.chrome.liquidPanel
import io.github.gartarix.tingyu.minimal.BridgeToolActions
import io.github.gartarix.tingyu.minimal.MinimalActions
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands
import io.github.gartarix.tingyu.minimal.MinimalTools
import kotlin.math.roundToInt

/*
 * The four tools sheets. Each choice leaves through [BridgeToolActions.send] as one action and a
 * number: qualityPick = QualityLevel ordinal; effectsToggle = 1/0; effectsBand = band × 100 +
 * gain + 12 (gain −12…12); effectsParam = EFFECT_KEYS index × 1000 + value × 100 (value 0…1);
 * lyricsSource / lxActivate / lxTest / lxRemove = list index; lyricsOffset = the new offset in ms;
 * the rest send 0.
 */

private val QUALITY_NAMES = mapOf(
    QualityLevel.STANDARD to "标准", QualityLevel.HQ to "高品质", QualityLevel.FLAC to "无损",
    QualityLevel.HIRES to "Hi-Res", QualityLevel.MASTER to "母带", QualityLevel.SPATIAL to "空间音频",
)

@Composable
fun MinimalQualitySheet(
    tools: MinimalTools,
    expanded: Boolean,
    actions: BridgeToolActions,
    onClose: () -> Unit,
    onOpenEffects: () -> Unit,
    onOpenLx: () -> Unit,
) {
    val q = tools.quality
    // The current level is parsed from its wire form, and a row is drawn as selected when its
    // level equals this value.
    val current = QualityLevel.fromWire(q.current)
    ToolsSheet("音质", expanded, onClose, {
        SheetChip("音效", it) { onOpenEffects() }
        SheetChip("音源", it) { onOpenLx() }
    }) { theme ->
        val note = when {
            q.local -> "本地文件不能切换音质"
            q.switching -> "正在切换…"
            q.error.isNotEmpty() -> q.error
            q.actual.isNotEmpty() && q.actual != q.current -> "实际播放：${q.actual}"
            else -> ""
        }
        if (note.isNotEmpty()) item { SheetNote(note, theme) }
        // Every QualityLevel gets a row, and picking one sends its ordinal; rows are disabled for
        // local files and while a switch is running.
        itemsIndexed(QualityLevel.entries) { _, level ->
            SheetRow(theme, level == current, enabled = !q.local && !q.switching,
                onClick = { actions.send(MinimalActions.QUALITY_PICK, level.ordinal.toDouble()) }) {
                MinimalQualityBadge(level, QualityBadgeSize.COMPACT)
                Spacer(Modifier.width(10.dp))
                SheetLabel(QUALITY_NAMES.getValue(level), theme, level == current)
            }
        }
    }
}

@Composable
fun MinimalEffectsSheet(
    tools: MinimalTools,
    expanded: Boolean,
    actions: BridgeToolActions,
    onClose: () -> Unit,
) {
    val fx = tools.effects
    ToolsSheet("音效", expanded, onClose, {
        SheetChip(if (fx.enabled) "已开启" else "已关闭", it, fx.enabled) {
            // Sends the opposite of the current state, 0 to turn off and 1 to turn on.
            actions.send(MinimalActions.EFFECTS_TOGGLE, if (fx.enabled) 0.0 else 1.0)
        }
    }) { theme ->
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp)) {
                SheetLabel("均衡 · ${fx.preset}", theme, false, Modifier.weight(1f))
                SheetChip("复位", theme) { actions.send(MinimalActions.EFFECTS_RESET_CUSTOM, 0.0) }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // One fader per entry in gains; band index and gain are packed into one number,
                // for example band 3 at −4 dB sends 3 × 100 − 4 + 12 = 308.
                fx.gains.forEachIndexed { band, gain ->
                    BandFader(gain, theme, fx.enabled) { actions.send(MinimalActions.EFFECTS_BAND, band * 100.0 + it + 12) }
                }
            }
        }
        itemsIndexed(MinimalTools.EFFECT_KEYS.toList()) { index, key ->
            val value = fx.effectValues.getOrElse(index) { 0f }
            // Keyed on the incoming value, so a new value from tools resets the slider, while
            // dragging only moves this local copy.
            val shown = remember(value) { mutableFloatStateOf(value) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                SheetLabel(key, theme, false, Modifier.width(76.dp))
                Slider(
                    value = shown.floatValue.coerceIn(0f, 1f),
                    onValueChange = { shown.floatValue = it },
                    onValueChangeFinished = {
                        actions.send(MinimalActions.EFFECTS_PARAM, index * 1000.0 + (shown.floatValue * 100f).roundToInt())
                    },
                    enabled = fx.enabled,
                    colors = SliderDefaults.colors(thumbColor = theme.accent, activeTrackColor = theme.accent),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun BandFader(gain: Int, theme: QueueTheme, enabled: Boolean, onChange: (Int) -> Unit) {
    // Holds the fader's displayed gain, so dragging can move it before tools reports a new value.
    val shown = remember { mutableIntStateOf(gain) }
    val dragging = remember { mutableStateOf(false) }
    // An incoming gain replaces the shown one only while not dragging, so a value arriving
    // mid-drag does not make the fader jump.
    LaunchedEffect(gain) { if (!dragging.value) shown.intValue = gain }
    val trackPx = with(LocalDensity.current) { 130.dp.toPx() }
    // The drag handler gets the track length in pixels along with the shown state and the change
    // callback; it is rebuilt only when that length changes.
    val handler = remember(trackPx) {
        BandFaderDragHandler({ dragging.value = true }, trackPx, onChange, shown) { dragging.value = false }
    }
    Box(
        Modifier.width(24.dp).height(130.dp).then(if (enabled) Modifier.pointerInput(trackPx, handler) else Modifier),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(Modifier.width(3.dp).height(130.dp).background(theme.muted.copy(alpha = 0.25f), RoundedCornerShape(2.dp)))
        // The fill height maps the −12…12 gain range onto the 130 dp track: −12 gives 0 dp, 0
        // gives 65 dp and 12 gives the full 130 dp.
        Box(
            Modifier.width(if (dragging.value) 6.dp else 4.dp)
                .height((130f * (shown.intValue + 12) / 24f).dp)
                .background(if (enabled) theme.accent else theme.muted, RoundedCornerShape(2.dp)),
        )
    }
}

@Composable
fun MinimalLyricsToolsSheet(
    tools: MinimalTools,
    expanded: Boolean,
    actions: BridgeToolActions,
    commands: MinimalPlayerCommands,
    mode: String,
    playing: Boolean,
    onClose: () -> Unit,
    onOpenQueue: () -> Unit,
) {
    val ly = tools.lyrics
    ToolsSheet("歌词", expanded, onClose, { theme ->
        TransportButton("播放模式", commands.available, sheetInk(theme), 36.dp, { commands.cycleMode() }) {
            PlaybackModeIcon(mode, theme.text, Modifier.size(18.dp))
        }
        TransportButton(if (playing) "暂停" else "播放", commands.available, sheetInk(theme), 36.dp, { commands.toggle() }) {
            PlayerControlIcon(if (playing) "pause" else "play", theme.text, Modifier.size(18.dp))
        }
        SheetChip("队列", theme) { onOpenQueue() }
    }) { theme ->
        item {
            // Blank title or artist parts are dropped, so the joiner appears only between two
            // present values.
            val head = listOf(ly.title, ly.artist).filter { it.isNotBlank() }.joinToString(" · ")
            // Busy shows the matching note; otherwise a non-empty message wins over the title
            // line.
            SheetNote(if (ly.busy) "正在匹配…" else ly.message.ifEmpty { head }, theme)
        }
        // Selection compares each source id with selectedSource, but the pick is sent as the list
        // index; rows are disabled while busy.
        itemsIndexed(ly.sources) { index, (id, label) ->
            SheetRow(theme, id == ly.selectedSource, enabled = !ly.busy,
                onClick = { actions.send(MinimalActions.LYRICS_SOURCE, index.toDouble()) }) {
                // A blank label falls back to the source id.
                SheetLabel(label.ifBlank { id }, theme, id == ly.selectedSource)
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the offset in seconds with a sign and one decimal, for example −1500 ms
                // shows as −1.5.
                SheetLabel("偏移 %+.1f 秒".format(ly.offsetMs / 1000f), theme, false, Modifier.weight(1f))
                // Each step sends the full new offset rather than a difference, for example 1200
                // ms − 500 sends 700.
                SheetChip("−0.5", theme) { actions.send(MinimalActions.LYRICS_OFFSET, ly.offsetMs - 500.0) }
                SheetChip("+0.5", theme) { actions.send(MinimalActions.LYRICS_OFFSET, ly.offsetMs + 500.0) }
                SheetChip("归零", theme) { actions.send(MinimalActions.LYRICS_OFFSET, 0.0) }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rematching is offered only for lyrics that are not local, and clearing only when
                // an online override exists.
                if (!ly.local) SheetChip("重新匹配", theme) { actions.send(MinimalActions.LYRICS_MATCH, 0.0) }
                SheetChip("导入", theme) { actions.send(MinimalActions.LYRICS_IMPORT, 0.0) }
                if (ly.hasOnlineOverride) SheetChip("清除在线歌词", theme) { actions.send(MinimalActions.LYRICS_CLEAR_ONLINE, 0.0) }
                SheetChip("歌词面板", theme) { actions.send(MinimalActions.LYRICS_PANEL, 0.0) }
            }
        }
    }
}

@Composable
fun MinimalLxSheet(
    tools: MinimalTools,
    expanded: Boolean,
    actions: BridgeToolActions,
    onClose: () -> Unit,
) {
    val lx = tools.lx
    ToolsSheet("音源", expanded, onClose, {
        SheetChip("导入脚本", it) { actions.send(MinimalActions.LX_IMPORT, 0.0) }
    }) { theme ->
        item { SheetNote(if (lx.busy) "处理中…" else lx.message.ifEmpty { "当前：${lx.activeName}" }, theme, lx.failed) }
        item {
            // The platform-source row counts as selected exactly when no script is active, and
            // picking it sends LX_RESTORE.
            SheetRow(theme, lx.scripts.none { it.active }, enabled = !lx.busy,
                onClick = { actions.send(MinimalActions.LX_RESTORE, 0.0) }) {
                SheetLabel("平台原音源", theme, lx.scripts.none { it.active })
            }
        }
        itemsIndexed(lx.scripts) { index, script ->
            SheetRow(theme, script.active, enabled = !lx.busy,
                onClick = { actions.send(MinimalActions.LX_ACTIVATE, index.toDouble()) }) {
                Column(Modifier.weight(1f)) {
                    SheetLabel(script.name.ifBlank { script.id }, theme, script.active)
                    // Each capability is shown as its name, followed by its quality text when that
                    // text is not empty.
                    val caps = script.caps.joinToString(" · ") { (name, q) -> if (q.isEmpty()) name else "$name $q" }
                    // Script meta and capabilities each take their own line when not blank, up to
                    // three lines with an ellipsis.
                    val meta = listOf(script.meta, caps).filter { it.isNotBlank() }.joinToString("\n")
                    if (meta.isNotEmpty()) Text(meta, color = theme.muted, fontSize = 11.5.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                // Test and remove carry the script's list index, as activate does.
                SheetChip("测试", theme) { actions.send(MinimalActions.LX_TEST, index.toDouble()) }
                Spacer(Modifier.width(6.dp))
                SheetChip("移除", theme) { actions.send(MinimalActions.LX_REMOVE, index.toDouble()) }
            }
        }
    }
}

/** Bottom sheet in the queue sheet's form: drag the header to expand or close, back closes. */
@Composable
private fun ToolsSheet(
    title: String,
    expanded: Boolean,
    onClose: () -> Unit,
    trailing: @Composable RowScope.(QueueTheme) -> Unit,
    content: LazyListScope.(QueueTheme) -> Unit,
) {
    // The panel colors come from a palette rebuilt from the current light flag and style.
    val palette = LocalInterfacePalette.current
    val p = InterfacePalette(palette.light, palette.style)
    val theme = QueueTheme(p.panelSurface, p.panelInk, p.panelMuted, p.panelAccent, p.queueHighlight, if (palette.light) 0.28f else 0.55f)
    val density = LocalDensity.current
    // Expansion restarts from the caller's expanded value whenever that value changes; in between,
    // the header's drag handler can change it locally.
    val full = remember(expanded) { mutableStateOf(expanded) }
    val drag = remember { mutableFloatStateOf(0f) }
    // Back closes the sheet the same way the close chip does.
    BackHandler(onBack = onClose)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val base = maxHeight * if (full.value) 0.875f else 0.575f
        // The height is the base fraction of the space minus the header drag, which is converted
        // from pixels to dp and clamped to 35–95 % before animating. For example, with 800 dp of
        // space, collapsed (460 dp) and a 100 px drag at density 2, the result is 410 dp, inside
        // the 280–760 dp range.
        val height by animateDpAsState((base - with(density) { drag.floatValue.toDp() }).coerceIn(maxHeight * 0.35f, maxHeight * 0.95f), label = "tools-height")
        Column(
            Modifier.fillMaxWidth().height(height).align(Alignment.BottomCenter)
                .liquidPanel("sheet")
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(theme.surface),
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .pointerInput(full, SheetDragHandler(density, onClose, drag, full))
                    .padding(start = 22.dp, end = 14.dp, top = 18.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(title, color = theme.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                trailing(theme)
                SheetChip("关闭", theme) { onClose() }
            }
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                content(theme)
                // A fixed spacer item closes every list, so the last row is not flush against the
                // sheet's bottom edge.
                item(content = ComposableSingletonsMinimalQueueSheetKt.spacerItem18)
            }
        }
    }
}

/**
 * Adapts the sheet theme to the ink that TransportButton expects, so the lyrics header buttons
 * take the sheet's colors instead of the player's.
 */
private fun sheetInk(t: QueueTheme) =
    MinimalInk(t.text, t.text, t.muted, t.muted.copy(alpha = 0.2f), t.accent, t.muted.copy(alpha = 0.3f), Color.Black.copy(alpha = 0.2f))

@Composable
private fun SheetRow(theme: QueueTheme, selected: Boolean, enabled: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) theme.highlight else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun SheetLabel(text: String, theme: QueueTheme, selected: Boolean, modifier: Modifier = Modifier) {
    Text(text, modifier, color = if (selected) theme.accent else theme.text, fontSize = 14.5.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun SheetNote(text: String, theme: QueueTheme, error: Boolean = false) {
    // Blank text renders nothing, so an empty note takes no space in the list.
    if (text.isBlank()) return
    Text(text, Modifier.padding(horizontal = 22.dp, vertical = 6.dp), color = if (error) Color(0xFFD9534F) else theme.muted, fontSize = 12.sp)
}

@Composable
private fun SheetChip(text: String, theme: QueueTheme, active: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(if (active) theme.accent.copy(alpha = 0.18f) else theme.highlight)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (active) theme.accent else theme.text,
        fontSize = 12.sp,
        maxLines = 1,
    )
}
