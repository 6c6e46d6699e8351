/*
 * Suspends while animating the given pager one page past its current one.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState) {
    val nextPage = pagerState.currentPage + 1
    pagerState.animateScrollToPage(nextPage)
}
