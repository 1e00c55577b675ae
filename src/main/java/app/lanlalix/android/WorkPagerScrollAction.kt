package app.lanlalix.android

import androidx.compose.foundation.pager.PagerState

/** Scrolls the pager to the page of the chosen scope. */
class WorkPagerScrollAction(private val pager: PagerState, private val scopeIndex: Int) {
    /**
     * Jumps straight to the page without animation, unlike animateScrollToPage.
     */
    suspend operator fun invoke() = pager.scrollToPage(scopeIndex)
}
