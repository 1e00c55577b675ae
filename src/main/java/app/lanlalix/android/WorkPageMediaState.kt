/*
 * Renders a detail screen's media area: a horizontal pager of assets whose height follows a
 * clamped aspect ratio, with a row of page dots below it when there is more than one asset. Small
 * private getters and setters read and write the shared MutableState holders for the current work,
 * the full flag and the withdraw flag. These holders are passed down to each pager
 * page and to the picked-URI handler. A picked URI becomes a download action, which is handed to
 * the model together with the same assets, pager and work holder.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Reads the holder's current value; readers inside a composition recompose when the matching
 * setter writes a new value.
 */
private fun workPageWork(state: MutableState<JSONObject?>): JSONObject? =
    state.value

private fun setWorkPageWork(
    state: MutableState<JSONObject?>,
    value: JSONObject?,
) {
    state.value = value
}

private fun workPageFull(state: MutableState<Boolean>): Boolean =
    state.value

private fun setWorkPageFull(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun workPageWithdraw(state: MutableState<Boolean>): Boolean =
    state.value

private fun setWorkPageWithdraw(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun onWorkUriPicked(
    model: LanlaLixModel,
    assets: List<JSONObject>,
    pager: PagerState,
    context: Context,
    workState: MutableState<JSONObject>,
    uri: Uri?,
) {
    // A null uri dispatches no action and leaves every state holder unchanged.
    if (uri != null) {
        model.action(
            workPageDownloadAction(
                assets,
                pager,
                model,
                uri,
                context,
                workState
            )
        )
    }
}

@Composable
internal fun workPageMedia(
    ratio: Float,
    pager: PagerState,
    assets: List<JSONObject>,
    ratios: SnapshotStateMap<String, Float>,
    model: LanlaLixModel,
    workState: MutableState<JSONObject>,
    fullState: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The ratio is clamped to 0.35–3.0, so 5.0 becomes 3.0 and 0.1 becomes 0.35.
        // beyondViewportPageCount of 1 keeps one neighbouring page composed on each side. Asset
        // ids must be distinct, because the pager requires unique keys.
        HorizontalPager(
            pager,
            Modifier
                .fillMaxWidth()
                .aspectRatio(ratio.coerceIn(0.35f, 3.0f)),
            beyondViewportPageCount = 1,
            // Pages are keyed by the asset id.
            key = { assets[it].str("id") }
        ) { page: Int ->
            workPageMediaPage(
                ratios,
                assets,
                model,
                workState,
                fullState,
                this,
                page
            )
        }
        // The dots appear only for two or more assets, so a single asset shows no indicator.
        if (assets.size > 1) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                Arrangement.Center,
                Alignment.Top
            ) {
                // There is one dot per asset, and reading pager.currentPage makes the row
                // recompose when the page changes. With 3 assets on page 1, only the middle dot
                // uses the primary colour.
                assets.forEachIndexed { index, _ ->
                    Box(
                        Modifier
                            .padding(4.dp)
                            .size(6.dp)
                            .background(
                                color =
                                    if (index == pager.currentPage) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline,
                                shape = CircleShape
                            )
                    )
                }
            }
        }
    }
}
