/*
 * Packs every argument PlayerScreenSheetContent needs into one object, so the sheet content can be
 * passed wherever a composable lambda is expected. The constructor captures the values once.
 * Invoking the object calls PlayerScreenSheetContent with each field passed through unchanged,
 * adding no logic of its own. Plain fields keep their construction-time values, while the State,
 * MutableState and PagerState fields let the content read and write live state.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import io.github.gartarix.tingyu.minimal.MinimalArtwork
import io.github.gartarix.tingyu.minimal.MinimalPalette
import io.github.gartarix.tingyu.minimal.MinimalPlayback
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackController
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.cover.SkipTransaction
import kotlinx.coroutines.CoroutineScope

/**
 * Plain fields such as expanded, page, sheetOffset and title are snapshots, so showing newer
 * values needs a new instance. progressState, dragState and pendingPage are shared holders, and
 * their current values are read when the content runs.
 */
class PlayerScreenSheetLambda(
    private val modifier: Modifier,
    private val playerState: MinimalPlayerState,
    private val peekHeight: Float,
    private val palette: MinimalPalette,
    private val expanded: Boolean,
    private val playback: MinimalPlayback,
    private val isArtworkVisible: Boolean,
    private val isSheetOpen: Boolean,
    private val sheetOffset: Float,
    private val onSheetClose: () -> Unit,
    private val sheetCommands: MinimalPlayerSheetCommands,
    private val commands: MinimalPlayerCommands,
    private val ink: MinimalInk,
    private val page: Int,
    private val onOpenQueue: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val coverState: CoverStackState,
    private val pagerState: PagerState,
    private val progressState: State<Float>,
    private val onBack: () -> Unit,
    private val isLoading: Boolean,
    private val title: String,
    private val onSeek: (Long) -> Unit,
    private val coverController: CoverStackController,
    private val artwork: MinimalArtwork?,
    private val coverArtwork: CoverStackArtwork,
    private val skipTransaction: SkipTransaction,
    private val scope: CoroutineScope,
    private val onPageChanged: (Int) -> Unit,
    private val dragState: MutableState<Int?>,
    private val pendingPage: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Named arguments keep the many same-typed parameters, such as the Booleans, Floats and ()
        // -> Unit callbacks, bound to the right slots even if the callee's parameter order
        // changes.
        PlayerScreenSheetContent(
            modifier = modifier,
            playerState = playerState,
            peekHeight = peekHeight,
            palette = palette,
            expanded = expanded,
            playback = playback,
            isArtworkVisible = isArtworkVisible,
            isSheetOpen = isSheetOpen,
            sheetOffset = sheetOffset,
            onSheetClose = onSheetClose,
            sheetCommands = sheetCommands,
            commands = commands,
            ink = ink,
            page = page,
            onOpenQueue = onOpenQueue,
            onOpenSettings = onOpenSettings,
            coverState = coverState,
            pagerState = pagerState,
            progressState = progressState,
            onBack = onBack,
            isLoading = isLoading,
            title = title,
            onSeek = onSeek,
            coverController = coverController,
            artwork = artwork,
            coverArtwork = coverArtwork,
            skipTransaction = skipTransaction,
            scope = scope,
            onPageChanged = onPageChanged,
            dragState = dragState,
            pendingPage = pendingPage,
        )
    }
}
