package io.github.gartarix.tingyu.chrome

import android.webkit.WebView
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import io.github.gartarix.tingyu.minimal.BridgeMinimalCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.ui.MinimalQueueSheet

class ComposeChromeHost {
    // Drops the pending stage entry when this request is still the current one and the stage was not reached.
    internal fun clearStageEntry(request: Long) {
        if (request == stageEntryRequest && destination != "stage") pendingStageEntry = false
    }

    private val web: WebView
    private var listener: ChromeActionListener
    val minimal: MinimalPlayerRuntime
    private val minimalCommands: BridgeMinimalCommands
    private val queueCommands: BridgeMinimalCommands
    private var minimalSleepAnchor: Rect? = null
    private val minimalCoverStack: CoverStackState
    private val minimalCoverArtwork: CoverStackArtwork
    private val queueListState: LazyListState
    private var stageEntryRequest = 0L

    internal fun applyTranslation(expanded: Boolean, offset: Float, density: Density, progressState: State<Number>, graphicsLayer: GraphicsLayerScope) {
        // When expanded, the offset is scaled by screen density and progress, so 12 at density
        // 2.75 and progress 0.5 gives 16.5 px. When collapsed it is always 0, whatever the
        // progress.
        graphicsLayer.translationY = if (expanded) offset * density.density * progressState.value.toFloat() else 0f
    }

    @Composable
    internal fun AnimatedVisibilityScope.sleepTimerContent(
        ui: MiniSleepUi,
        sharedArtworkAnchor: PlayerArtworkAnchor,
        surfaceVisible: Boolean,
        surfaceOffsetY: Float,
        surfaceHeight: Float,
        minimalQueue: State<MinimalQueue>,
    ) {
        // The current page is recorded on every callback, but "pageChanged" reaches the listener
        // only when the page differs from the last one reported. Repeated callbacks for the same
        // page send nothing.
        MinimalPlayerSurface(
            runtime = minimal,
            commands = minimalCommands,
            queue = minimalQueue.value,
            onOpenQueue = { openNativeQueue() },
            onOpenSharedSearch = { openNativeTools(it) },
            sleepActive = ui.snapshot.active,
            sleepRemaining = if (!ui.snapshot.active) "定时关闭" else if (ui.snapshot.waiting) "本曲结束暂停，点击修改或取消" else "定时已开启，点击修改或取消",
            onOpenSleepTimer = { if (!openSleepTimer(minimalSleepAnchor)) Toast.makeText(web.context,"原生定时面板暂不可用，请稍后重试",Toast.LENGTH_SHORT).show() },
            onSleepAnchor = { minimalSleepAnchor = it },
            generation = 0,
            sessionToken = minimalSessionToken,
            coverStack = minimalCoverStack,
            coverArtwork = minimalCoverArtwork,
            onPage = { page -> minimalCurrentPage = page; if (minimalLastPage != page) { minimalLastPage = page; listener.onAction("minimal",minimal.session(),"pageChanged",page) } },
            sheetExpanded = surfaceVisible,
            sheetOffset = surfaceOffsetY,
            sheetHeight = surfaceHeight,
            onCollapse = { minimalCommands.collapse() },
            onFullPlayer = { minimalCommands.openStage() },
            modifier = Modifier.fillMaxSize().onGloballyPositioned { sharedArtworkAnchor.canvas(it) },
        )
    }

    @Composable
    internal fun queueSheet(
        show: Boolean,
        queueState: State<MinimalQueue>,
        presentationState: State<PlayerHostPresentation>,
    ) {
        // An empty queue mode falls back to the presentation mode.
        MinimalQueueSheet(
            queue = queueState.value,
            visible = show,
            mode = queueState.value.mode.ifEmpty { presentationState.value.mode },
            onClose = { queueOpen = false; queueCommands.closeQueue() },
            onPlay = { queueCommands.queuePlay(it) },
            onRemove = { queueCommands.queueRemove(it) },
            onReorder = { from, to -> queueCommands.queueReorder(from, to, queueState.value.version) },
            onToggleMode = { queueCommands.togglePlaybackMode() },
            listState = queueListState,
        )
    }

    private fun readText(state: MutableState<String>): String = state.value
}
