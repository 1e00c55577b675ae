/*
 * Adds one page of a spot's gallery to a lazy grid, as full-width note rows or as photo tiles,
 * followed by rows for loading, for refresh or load more, and for an empty page. The page, busy,
 * failed and ordering values are shared Compose state: the button row launches galleryPageLoad on
 * the given scope and hands it these same states.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun LazyGridScope.galleryPageItems(
    key: String,
    page: androidx.compose.runtime.MutableState<JSONObject>,
    notes: Boolean,
    model: LanlaLixModel,
    open: (String, JSONObject) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    failed: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    personal: Boolean,
    spot: JSONObject,
    ordering: androidx.compose.runtime.MutableState<String>,
) {
    objects(page.value, key).forEach { entry ->
        item(key = entry.str("id"), span = { GridItemSpan(if (notes) maxLineSpan else 1) }) {
            if (notes) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ShootingNoteRow(model, entry, open)
                    HorizontalDivider()
                }
            } else {
                // The tile is shown without the spot name, since the page already belongs to the spot.
                val tileJson = JSONObject(entry.toString()).apply { remove("spot_name") }
                // The lambda is keyed on open and entry, so it keeps its identity across
                // recompositions until either of them changes.
                val openPhoto = remember(open, entry) { { open("photo", entry) } }
                WorkTile(model, tileJson, true, openPhoto)
            }
        }
    }
    if (busy.value) {
        item(span = { GridItemSpan(maxLineSpan) }) { StudioLoadingBlock() }
    }
    // The button appears after a failure or while next_cursor is non-blank, and the failure label
    // wins when both hold.
    if (failed.value || page.value.str("next_cursor").isNotBlank()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            val refresh = remember(scope, personal, model, spot, ordering, notes, key) {
                { refreshGallery(scope, failed, personal, model, spot, notes, key, busy, ordering, page) }
            }
            StudioSecondaryButton(onClick = refresh) {
                Text(t(if (failed.value) "review.refresh" else "gallery.loadMore"))
            }
        }
    }
    // An empty page that failed to load shows only the refresh button, not the empty notice.
    if (!busy.value && !failed.value && objects(page.value, key).isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            StudioNotice(t(if (notes) "spot.notes.empty" else "photos.empty"))
        }
    }
}

private fun refreshGallery(
    scope: kotlinx.coroutines.CoroutineScope,
    failed: androidx.compose.runtime.MutableState<Boolean>,
    personal: Boolean,
    model: LanlaLixModel,
    spot: JSONObject,
    notes: Boolean,
    key: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    ordering: androidx.compose.runtime.MutableState<String>,
    page: androidx.compose.runtime.MutableState<JSONObject>,
) {
    // Nothing is returned from the launch, and results reach the grid only through the state
    // objects passed in.
    scope.launch {
        GalleryLoadAction(failed, personal, model, spot, notes, key, busy, ordering, page)()
    }
}
