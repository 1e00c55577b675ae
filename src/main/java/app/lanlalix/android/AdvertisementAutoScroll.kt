/*
 * Every seven seconds, moves an advertisement pager to the next page, wrapping around; the loop
 * ends only when the calling coroutine is cancelled.
 */
package app.lanlalix.android

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay
import org.json.JSONObject

private suspend fun autoScrollAdvertisements(context: Context, pager: PagerState, ads: List<JSONObject>) {
    while (true) {
        delay(7000)
        // Skip auto-scrolling when system animations are turned off
        val motion = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) > 0f
        // Skipped while animations are off, while a scroll is already running, or when there is
        // one ad or none.
        if (motion && !pager.isScrollInProgress && ads.size > 1) {
            // With 3 ads on page 2, (2 + 1) % 3 = 0 returns to the first ad.
            val next = (pager.currentPage + 1) % ads.size
            pager.animateScrollToPage(next)
        }
    }
}
