/*
 * Fetches a country's directory page by page into shared Compose states and draws a button that
 * asks for more. Each click launches a coroutine that runs the suspending loader. The loader
 * writes page, loaded, busy and failed, and busy also disables the button.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun loadDirectoryPage(
    scope: CoroutineScope,
    failed: MutableState<Boolean>,
    model: LanlaLixModel,
    country: String,
    busy: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    loaded: MutableState<Boolean>,
) {
    scope.launch {
        // more is the inverse of failed, so a click after a failed request reloads the first page
        // instead of appending.
        directoryPageLoad(model, country, busy, failed, page, loaded, more = !failed.value)
    }
}

// Appends the next page to the current items (deduplicated by country and city) when [more] is set,
// otherwise replaces the page with the first one.
suspend fun directoryPageLoad(
    model: LanlaLixModel,
    country: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    loaded: MutableState<Boolean>,
    more: Boolean = false,
) {
    // Returns early while a load is running, so overlapping calls send only one request.
    if (busy.value) return
    busy.value = true
    failed.value = false
    try {
        // next_cursor is sent only when appending; a first-page load passes null.
        val next = model.repo.directory(country, if (more) page.value.str("next_cursor") else null)
        if (more) {
            // distinctBy keeps the first occurrence, so an item already shown beats a later one
            // with the same country_code plus city_key.
            val nextItems = (page.value.objects("items") + next.objects("items")).distinctBy { it.str("country_code") + it.str("city_key") }
            next.put("items", listJson(nextItems))
        }
        page.value = next
        loaded.value = true
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine rather than being marked as a failed load.
        throw e
    } catch (_: Exception) {
        failed.value = true
    } finally {
        // Runs after success, failure and cancellation, so the button is always enabled again.
        busy.value = false
    }
}

@Composable
private fun LazyItemScope.loadMoreItem(
    scope: CoroutineScope,
    model: LanlaLixModel,
    country: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    loaded: MutableState<Boolean>,
) {
    StudioSecondaryButton(
        onClick = remember(scope, model, country) { { loadDirectoryPage(scope, failed, model, country, busy, page, loaded) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) {
        // After a failure the label shows the refresh text, because the next click reloads from
        // the first page.
        Text(t(if (failed.value) "review.refresh" else "collection.loadMore"))
    }
}
