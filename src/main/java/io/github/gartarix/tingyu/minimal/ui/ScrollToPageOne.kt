/*
 * Animates the pager to page index 1 and suspends until the animation ends.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToPageOne() {
    animateScrollToPage(1)
}
