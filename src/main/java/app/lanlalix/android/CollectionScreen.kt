/*
 * Loads a paged mix of spots and photos through model.repo.page and lays them out in one adaptive
 * grid, with spots as full-width cards and photos as square tiles under the optional header rows.
 * All state is remembered against the query parameters, so changing any of them resets the lists
 * and the cursor. A LaunchedEffect on that key and model.revision loads the first page, and
 * load(true) appends the next page using the stored cursor. The last row shows loading, a retry,
 * an empty state or a load-more button, depending on that shared state.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A paged collection from the content endpoints (repo.page): a profile's notes, saved or liked
 * items, a user's spots ([owner]) or a city's spots ([requestedCity]). [own] reads the signed-in
 * account's own content. Spots open "spot", photos open "photo". [header] and [sectionContent]
 * scroll with the collection.
 */
@Composable
fun CollectionScreen(
    model: LanlaLixModel,
    own: Boolean = false,
    section: String = "notes",
    kind: String = "photo",
    owner: String? = null,
    requestedCity: String = "",
    header: (@Composable () -> Unit)? = null,
    sectionContent: (@Composable () -> Unit)? = null,
    onOpen: (String, JSONObject) -> Unit,
) {
    // Every remember below uses this key, so a different own flag, section, kind, owner or city
    // starts again from empty lists, an empty cursor and loading true.
    val key = listOf(own, section, kind, owner, requestedCity)
    var spots by remember(key) { mutableStateOf(listOf<JSONObject>()) }
    var photos by remember(key) { mutableStateOf(listOf<JSONObject>()) }
    var cursor by remember(key) { mutableStateOf("") }
    // Starting true makes the first frame show the loading panel, because the when below checks
    // loading before the empty state.
    var loading by remember(key) { mutableStateOf(true) }
    var failed by remember(key) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun load(more: Boolean) {
        loading = true
        failed = false
        try {
            // A first load passes a null cursor, and only load(true) sends the stored one.
            val page = model.repo.page(kind, section, cursor = cursor.takeIf { more }, userId = owner, own = own, city = requestedCity)
            // Pages may overlap; the first copy of an id stays.
            spots = ((if (more) spots else emptyList()) + page.contentSpots()).distinctBy { it.str("id") }
            // With more false the earlier list is dropped, so a reload replaces the items instead
            // of appending to them.
            photos = ((if (more) photos else emptyList()) + page.objects("photos")).distinctBy { it.str("id") }
            // A blank cursor means there is no further page, and the load-more row appears only
            // while it is not blank.
            cursor = page.str("next_cursor")
        } catch (cancel: CancellationException) {
            // Rethrown so that leaving composition or a key change cancels the load instead of
            // marking it failed.
            throw cancel
        } catch (_: Exception) {
            failed = true
        } finally {
            loading = false
        }
    }
    // Keying on model.revision makes any change to it reload the first page.
    LaunchedEffect(key, model.revision) { load(false) }
    LazyVerticalGrid(
        GridCells.Adaptive(104.dp),
        Modifier.fillMaxSize().testTag("collection"),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The header and section content each take a whole grid line.
        header?.let { line { it() } }
        sectionContent?.let { line { it() } }
        // The prefixes keep a spot and a photo with the same id from clashing as lazy keys.
        items(spots, key = { "spot-" + it.str("id") }, span = { GridItemSpan(maxLineSpan) }) { spot ->
            StudioListCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("collection-spot"), { onOpen("spot", spot) }) {
                spot.optJSONObject("cover")?.let { cover ->
                    AsyncImage(model.repo.image(cover), null, Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
                }
                Text(spot.str("name"), style = MaterialTheme.typography.titleMedium)
                spotPlace(spot).takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            }
        }
        items(photos, key = { "photo-" + it.str("id") }) { photo ->
            Surface({ onOpen("photo", photo) }, Modifier.aspectRatio(1f).testTag("collection-photo"), shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                AsyncImage(model.repo.image(photo), photo.str("caption"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        when {
            loading -> line { StudioLoadingPanel() }
            // Retry appends from the kept cursor when anything is already shown, and otherwise
            // reloads the first page.
            failed -> line { StudioSecondaryButton({ scope.launch { load(spots.isNotEmpty() || photos.isNotEmpty()) } }, Modifier.padding(16.dp)) { Text(t("review.refresh")) } }
            // The empty message depends on kind, so spot lists and profile content read
            // differently.
            spots.isEmpty() && photos.isEmpty() -> line { StudioEmptyState(if (kind == "spot") "spotDirectory.empty" else "profile.empty") }
            cursor.isNotBlank() -> line { StudioSecondaryButton({ scope.launch { load(true) } }, Modifier.padding(16.dp).testTag("collection-more")) { Text(t("collection.loadMore")) } }
        }
    }
}

/**
 * Wraps content in one item that spans every column of the current line.
 */
private fun LazyGridScope.line(content: @Composable () -> Unit) = item(span = { GridItemSpan(maxLineSpan) }) { content() }
