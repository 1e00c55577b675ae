package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A list read page by page from a server endpoint: the rows stand in the response under [key]
 * ("items" when null) and the next page is asked for with the response's next_cursor. A row shows
 * [itemTitle] and [secondary] with [action] at its end, or, when [leading] is given, that content
 * alone; tapping a row hands it to [onOpen]. [header] sits above the rows, and [empty] is the key
 * of the text shown when there are none. The list reloads from the start when the model changes.
 */
@Composable
fun ServerListPage(
    model: LanlaLixModel,
    path: String,
    key: String? = null,
    itemTitle: (JSONObject) -> String = { it.str("name") },
    secondary: ((JSONObject) -> String)? = null,
    leading: (@Composable (JSONObject) -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    empty: String = "safety.none",
    emptyIcon: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    onOpen: (JSONObject) -> Unit,
) {
    val field = key ?: "items"
    val busy = remember(path) { mutableStateOf(false) }
    val page = remember(path) { mutableStateOf(JSONObject()) }
    val failed = remember(path) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val load = remember(path) { ServerListLoadAction(model, path, emptyList(), field, busy, page, failed) }
    LaunchedEffect(path, model.revision) { load(this) }
    val rows = objects(page.value, field)
    LazyColumn(
        Modifier.fillMaxSize().testTag("server-list"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (header != null) item { header() }
        items(rows.size, contentType = ServerListItemContentType(rows, DefaultContentType)) { index ->
            val row = rows[index]
            val select = ServerEntrySelectAction(onOpen, row)
            if (leading != null) leading(row) else Column {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = LanlaLixTheme.Layout.TouchTarget).clickable(onClick = select)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(itemTitle(row), style = MaterialTheme.typography.bodyLarge)
                        secondary?.let { Text(it(row), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    }
                    if (action != null) TextButton(select, content = { action() })
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
        when {
            busy.value -> item { StudioLoadingPanel() }
            // A failed load keeps the rows it had; retrying continues where it failed.
            failed.value -> item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    StudioNotice(t("android.network_error"))
                    StudioSecondaryButton({ scope.launch { load(this) } }) { Text(t("common.retry")) }
                }
            }
            page.value.has(field) && rows.isEmpty() -> item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    emptyIcon?.invoke()
                    StudioEmptyState(empty)
                }
            }
            page.value.str("next_cursor").isNotBlank() -> item {
                StudioSecondaryButton({
                    scope.launch { serverListPageLoad(model, path, emptyList(), field, busy, page, failed, reset = false) }
                }, Modifier.fillMaxWidth().testTag("server-list-more")) { Text(t("collection.loadMore")) }
            }
        }
    }
}

/**
 * Loads a page of [path] into [page]: from the start when [reset], otherwise the page after the
 * current one, its rows added under [key] after those already shown. A call for the next page
 * while a load runs does nothing; a load from the start goes ahead, as the one it replaces may be
 * cancelled before it sets the page.
 */
internal suspend fun serverListPageLoad(
    model: LanlaLixModel,
    path: String,
    query: List<Pair<String, Any>>,
    key: String,
    busy: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    failed: MutableState<Boolean>,
    reset: Boolean,
) {
    if (busy.value && !reset) return
    busy.value = true
    try {
        val cursor = if (reset) null else page.value.str("next_cursor")
        val next = model.repo.api.request(model.repo.path(path, *query.toTypedArray(), "cursor" to cursor))
        if (!reset) next.put(key, listJson(objects(page.value, key) + objects(next, key)))
        page.value = next
        failed.value = false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
