/*
 * Shows one album page in a pager. The page's asset image fills the box, and tapping it sets
 * fullScreenOpen. Once the image loads, its width-to-height ratio is stored in ratios under the
 * asset id. The box's test tag reads the same map, so it flips from pending to ready after that
 * load. A photo-kind badge sits over the top-left corner.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

@Composable
private fun PagerScope.mediaPage(
    ratios: SnapshotStateMap<String, Float>,
    assets: List<JSONObject>,
    model: LanlaLixModel,
    work: JSONObject,
    fullScreenOpen: MutableState<Boolean>,
    pageIndex: Int
) {
    // pageIndex must lie within assets, or this indexing throws.
    val asset = assets[pageIndex]
    val assetId = asset.str("id")
    // Reading ratios during composition subscribes this page to the snapshot map, so the tag
    // recomposes when the ratio arrives.
    Box(
        modifier = Modifier
            .testTag(if (ratios.containsKey(assetId)) "album-ready-$pageIndex" else "album-pending-$pageIndex"),
        contentAlignment = Alignment.TopStart
    ) {
        // The height check skips zero-height results and so avoids dividing by zero; a 1200 by 800
        // image stores 1.5.
        AsyncImage(
            model = model.repo.image(work, if (work.objects("assets").isEmpty()) null else asset),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .testTag("album-photo-$pageIndex")
                .clickable { fullScreenOpen.value = true },
            contentScale = ContentScale.Fit,
            onSuccess = { success ->
                val height = success.result.image.height
                if (height > 0) {
                    // Remember the loaded image's aspect ratio for this asset
                    ratios[assets[pageIndex].str("id")] = success.result.image.width.toFloat() / height.toFloat()
                }
            }
        )
        PhotoKindBadge(
            assets.size,
            Modifier
                .align(Alignment.TopStart)
                .padding(10.dp)
        )
    }
}

/** The pager's page [page]: [mediaPage] for the work the holder has now. */
@Composable
internal fun workPageMediaPage(
    ratios: SnapshotStateMap<String, Float>,
    assets: List<JSONObject>,
    model: LanlaLixModel,
    workState: MutableState<JSONObject>,
    fullState: MutableState<Boolean>,
    scope: PagerScope,
    page: Int,
) = scope.mediaPage(ratios, assets, model, workState.value, fullState, page)
