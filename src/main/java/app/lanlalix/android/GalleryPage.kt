/*
 * Shows a spot's gallery as a header and an adaptive grid of items. The header holds the spot's
 * name or a fallback title, a total count and a sort menu. The page, sort order, menu and busy and
 * failure flags are held as remembered state and shared by the loading effect and the grid
 * builder. The sort order is saveable and so survives recreation, while the other state starts
 * over when the screen re-enters composition.
 */
package app.lanlalix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun GalleryPage(model: LanlaLixModel, spot: JSONObject, open: (String, JSONObject) -> Unit, personal: Boolean = false) {
    val page = remember { mutableStateOf(JSONObject()) }
    // The default "newest" matches the first menu entry, so a fresh screen begins on that sort.
    val ordering = rememberSaveable { mutableStateOf("newest") }
    val menu = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // optBoolean gives false when "notes" is absent, so such spots use the gallery titles.
    val notes = spot.optBoolean("notes")
    // Both loading and grid building receive this same key, so they agree on which field to use.
    val key = if (personal) "photos" else "items"
    // Reload whenever the sort order or the model revision changes
    LaunchedEffect(orderingOf(ordering), model.revision) {
        // A change to either effect key cancels the running load and starts a new one.
        galleryPageLoad(personal, model, spot, notes, key, busy, ordering, page, failed)
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // ifBlank also covers names that are only whitespace.
                val title = str(spot, "name").ifBlank { t(if (notes) "spot.notes.all" else "gallery.all") }
                Text(title, style = MaterialTheme.typography.titleLarge)
                // The page starts as an empty JSONObject, so optInt shows 0 until a loaded page
                // supplies "total".
                Text(pageOf(page).optInt("total").toString(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton({ setMenuOpen(menu, true) }) { Icon(Icons.Outlined.Sort, "Sort", modifier = Modifier.size(21.dp)) }
                DropdownMenu(menuOpen(menu), onDismissRequest = { setMenuOpen(menu, false) }) {
                    // Each sort name doubles as a translation key suffix, e.g. "mostLiked" becomes
                    // "profile.sort.mostLiked".
                    listOf("newest", "mostLiked", "mostSaved", "mostViewed").forEach { sort -> DropdownMenuItem({ Text(t("profile.sort." + sort)) }, onClick = { selectSort(sort, menu, ordering) }) }
                }
            }
        }
        // Columns are at least 160dp wide. On 400dp, the 44dp of padding leaves 356dp, and
        // (356+14)/(160+14) rounds down to 2 columns.
        LazyVerticalGrid(
            GridCells.Adaptive(160.dp),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            galleryPageItems(key, page, notes, model, open, busy, failed, scope, personal, spot, ordering)
        }
    }
}

private fun pageOf(page: MutableState<JSONObject>) = page.value

private fun orderingOf(ordering: MutableState<String>) = ordering.value

private fun menuOpen(menu: MutableState<Boolean>) = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}
