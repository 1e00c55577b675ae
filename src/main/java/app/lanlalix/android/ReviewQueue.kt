/*
 * Lists the photos or proposed spots awaiting a staff decision, and a tapped row opens the
 * "reviewWork" route. The screen keeps busy, page and failed as remembered MutableStates. It hands
 * them to reviewPageLoad when the revision or the spots flag changes, and to reloadPage on
 * refresh. load in this file fills those same three states from one request, and on the moderation
 * queue with markSeen it marks the shown rows as seen. The spot approve and reject requests used
 * by ReviewWorkPage are also defined here.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A staff decision on a proposed spot; the spot becomes public or stays hidden. */
suspend fun LanlaLixRepository.approveSpot(id: String): JSONObject = api.request("/api/moderation/spots/${segment(id)}/approve", "POST")
/**
 * The id goes through segment before it enters the path, and both decisions are POSTs without a
 * body.
 */
suspend fun LanlaLixRepository.rejectSpot(id: String): JSONObject = api.request("/api/moderation/spots/${segment(id)}/reject", "POST")

/**
 * Loads a review page into [page]. When [markSeen] is set on the moderation queue ([review]), the
 * rows shown count as seen for the hub's notice.
 */
internal suspend fun load(
    model: LanlaLixModel,
    path: String,
    review: Boolean,
    busy: MutableState<Boolean>,
    page: MutableState<JSONObject?>,
    failed: MutableState<Boolean>,
    markSeen: Boolean = false,
) {
    busy.value = true
    try {
        val value = model.repo.api.request(path)
        // The page is replaced only after a successful request; a failure keeps the previous page
        // and sets failed instead.
        page.value = value
        failed.value = false
        // Runs after page is set. An error thrown here lands in the catch below, so failed becomes
        // true while the new page is kept.
        if (review && markSeen) markReviewItemsSeen(model, value)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        failed.value = true
    } finally {
        // Clears busy on success, failure and cancellation alike.
        busy.value = false
    }
}

/** The queue of photos, or with [spots] of proposed spots, waiting for a staff decision. */
@Composable
fun ReviewQueue(model: LanlaLixModel, spots: Boolean, open: (String, JSONObject) -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf<JSONObject?>(null) }
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Asks for up to 50 rows of one kind; for example, spots=false gives kind=photo.
    val path = "/api/moderation/page?limit=50&kind=${if (spots) "spot" else "photo"}"
    LaunchedEffect(model.revision, spots) { reviewPageLoad(model, path, true, busy, page, failed) }
    val rows = page.value?.objects("items").orEmpty()
    LazyColumn(Modifier.fillMaxSize().testTag("review-queue"), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { StudioTitle(if (spots) "review.spotQueue" else "review.queue", if (spots) "review.spotQueueHint" else "review.chooseWork") }
        // Rows are keyed by id, which must be unique within the page. A photo row's title falls
        // back to spot_name when its caption is blank.
        items(rows, key = { it.str("id") }) { row ->
            val title = if (spots) row.str("name") else row.str("caption").ifBlank { row.str("spot_name") }
            StudioNavigationRow(title, if (spots) row.str("city_name") else row.str("author"),
                { open("reviewWork", row) }, true, Modifier.testTag("review-row"))
        }
        if (busy.value) item { StudioLoadingPanel() }
        if (failed.value) item { StudioNotice(t("review.error")) }
        // The empty state needs a finished, successful load that returned no rows.
        if (!busy.value && !failed.value && page.value != null && rows.isEmpty()) item { StudioEmptyState(if (spots) "review.spotEmpty" else "review.empty") }
        item {
            // Refresh is disabled while a load is busy and runs in the composition's coroutine
            // scope.
            StudioSecondaryButton({ scope.launch { reloadPage(model, path, true, busy, page, failed) } }, Modifier.fillMaxWidth(), !busy.value) { Text(t("review.refreshList")) }
        }
    }
}
