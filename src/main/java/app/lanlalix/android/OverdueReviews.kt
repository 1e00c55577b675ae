/*
 * Shows the overdue moderation queue as a paged list and opens a detail screen for a chosen entry.
 * OverdueReviewsPage keeps the last server response in state and reloads it whenever the model
 * revision or a retry counter changes, either from the start or by appending the next offset.
 * Tapping a row passes the row's JSON to the open callback, and OverdueReviewDestination then
 * fetches that entry's details and forwards them to a route chosen by its kind.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun OverdueReviewsPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    var page by remember { mutableStateOf(JSONObject()) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Set only by the load-more button, so the next effect run appends instead of restarting at
    // offset 0.
    var more by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(model.revision, retry) {
        loading = true
        try {
            val next = model.repo.api.request("/api/moderation/overdue?offset=${if (more) page.optInt("next_offset") else 0}")
            // When loading more, append the new page and drop entries already listed.
            if (more) {
                // distinctBy keeps the first occurrence, so earlier rows win: A,B plus B,C gives
                // A,B,C, and queue_id keys stay unique for the list.
                next.put("items", listJson(objects(page, "items").plus(objects(next, "items")).distinctBy { str(it, "queue_id") }))
            }
            page = next
            failed = false
        } catch (e: CancellationException) { throw e } catch (_: Exception) { failed = true } finally { loading = false; more = false }
    }
    LazyColumn(Modifier.fillMaxSize().testTag("overdue-review-queue"), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item {
            StudioFieldHeader("review.overdue", "review.title", false)
            Text(t("review.overdueHint"), style = MaterialTheme.typography.bodySmall)
            Text(page.optInt("total").toString(), color = MaterialTheme.colorScheme.primary)
        }
        items(objects(page, "items"), key = { str(it, "queue_id") }) { item ->
            StudioNavigationRow(title = str(item, "title"), subtitle = "${str(item, "kind")} · ${str(item, "due_at")}", onClick = { open("overdueDetail", item) }, active = true, modifier = Modifier.testTag("overdue-review-item"))
        }
        if (!loading && !failed && objects(page, "items").isEmpty()) item { StudioEmpty(title = "review.empty") }
        if (loading) item { Text(t("common.loading"), Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
        if (failed) item { Text(t("review.overdueChanged"), color = MaterialTheme.colorScheme.error) }
        // After a failure the click leaves more false, so the retry reloads page one; otherwise it
        // appends from next_offset. The button is disabled while a request runs.
        if (failed || !page.isNull("next_offset")) item { StudioSecondaryButton(enabled = !loading, onClick = { more = !failed; retry++ }) { Text(t(if (failed) "review.refresh" else "collection.loadMore")) } }
    }
}

@Composable
fun OverdueReviewDestination(model: LanlaLixModel, item: JSONObject, open: (String, JSONObject) -> Unit) {
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(str(item, "queue_id")) {
        // City applications skip the fetch and open the manager review with an empty object.
        if (str(item, "kind") == "city_application") { open("cityManagerReview", JSONObject()); return@LaunchedEffect }
        try {
            val value = model.repo.api.request("/api/moderation/overdue/${str(item, "kind")}/${model.repo.segment(str(item, "id"))}")
            // Any kind not listed falls through to the generic case route, which gets a _review
            // flag.
            val route = when (str(item, "kind")) { "spot", "photo" -> "reviewWork"; "profile" -> "reviewProfile"; "contribution" -> "contributionDetail"; "location" -> "locationIssue"; else -> "case" }
            if (route == "case") value.put("_review", true)
            open(route, value)
        } catch (e: CancellationException) { throw e } catch (_: Exception) { failed = true }
    }
    Box(Modifier.fillMaxSize().padding(22.dp), contentAlignment = Alignment.TopStart) {
        // The spinner stays until open navigates away; a failure shows a message with no retry.
        if (failed) Text(t("review.overdueChanged")) else CircularProgressIndicator()
    }
}
