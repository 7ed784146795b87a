/*
 * Runs a one-shot handoff from the stage to the settings page, calling onComplete once that page
 * is presented, accepted and drawn. accepts checks the page against the shell's selectedTab,
 * pageTarget and navigation, plus nativePageReady. pageDrawn then queues completion through the
 * caller's post function, and complete makes sure onComplete runs at most once. The top-level
 * helpers decide whether a handoff is needed at all.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

internal class StageSettingsHandoff(
    val shell: JSONObject,
    private val onComplete: (() -> Unit)?,
) {
    private var completed = false
    /**
     * Keeps repeated draws from queuing more than one completion before the posted one runs.
     */
    private var drawPosted = false

    fun accepts(page: NativePage, packetNavigation: String): Boolean {
        val selectedTab = shell.optInt("selectedTab")
        val pageTarget = shell.optString("pageTarget")
        val navigation = shell.optString("navigation")
        return pageBelongsToRoute(
            page,
            "settings",
            selectedTab,
            pageTarget,
            packetNavigation,
            navigation,
        ) && nativePageReady(page)
    }

    fun pageDrawn(
        page: NativePage,
        presented: NativePage?,
        packetNavigation: String,
        post: (() -> Unit) -> Unit,
    ) {
        // Uses a reference check, so only the exact instance currently presented counts.
        if (page !== presented || !accepts(page, packetNavigation)) return
        afterDraw(post)
    }

    fun afterDraw(post: (() -> Unit) -> Unit) {
        if (completed || drawPosted) return
        drawPosted = true
        post { complete() }
    }

    fun complete() {
        if (completed) return
        completed = true
        onComplete?.invoke()
    }
}

/**
 * An explicit stageVisible flag wins; without it, the stage counts as visible unless
 * playerPresentation is minimal.
 */
internal fun shellStageVisible(shell: JSONObject): Boolean =
    shell.optBoolean("stageVisible", shell.optString("playerPresentation") != "minimal")

/**
 * True only when heading to settings, either from a visible stage or while a draw is still
 * awaited.
 */
internal fun needsStageSettingsHandoff(
    route: String,
    stageVisible: Boolean,
    next: String,
    awaitingDraw: Boolean,
): Boolean = next == "settings" && (
    route == "stage" && stageVisible || awaitingDraw
)
