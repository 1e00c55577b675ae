/*
 * Suspends while animating an advertisement pager to the given page index.
 */
package app.lanlalix.android

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToAdvertisement(pager: PagerState, index: Int) {
    pager.animateScrollToPage(index)
}
