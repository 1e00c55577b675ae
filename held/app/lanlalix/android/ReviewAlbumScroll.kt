/*
 * Suspending action that jumps the given pager directly to one fixed page index.
 */
package app.lanlalix.android

import androidx.compose.foundation.pager.PagerState

private class ReviewAlbumScroll(
    private val pager: PagerState,
    private val index: Int
) {
    suspend operator fun invoke() {
        pager.scrollToPage(index)
    }
}
