package app.lanlalix.android

import androidx.compose.foundation.pager.PagerState

/** Scrolls the pager to [page]. */
class WorkPagerScrollAction(private val pager: PagerState, private val page: Int) {
    /**
     * Jumps straight to the page without animation, unlike animateScrollToPage.
     */
    suspend operator fun invoke() = pager.scrollToPage(page)
}
