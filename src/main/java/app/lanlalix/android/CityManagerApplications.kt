/*
 * Shows a page where a user applies to manage a city and sees their past applications or, when
 * review is set, a moderator's queue of applications. The local load function fetches one page
 * from the endpoint that review selects, either replacing the list or appending to it, and the
 * LazyColumn draws the form, notices and rows from that state. Approve and reject buttons receive
 * the item together with the decision, note and deciding holders. A non-null deciding value opens
 * the dialog at the end, and its confirm button passes those same holders to submitDecision.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CityManagerApplicationsPage(model: LanlaLixModel, city: String = "", review: Boolean = false) {
    // The city argument only seeds the first composition; later picks survive recreation, and the
    // holder itself is handed to submitRequest.
    val chosenCity = rememberSaveable { mutableStateOf(city) }; var selectedCity by chosenCity
    val reasonState = rememberSaveable { mutableStateOf("") }; var reason by reasonState
    // The id is created once and kept across recreation, so repeated submits from this form carry
    // the same id unless submitRequest changes the holder.
    val requestIdState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Page data and the flags below are not saveable, so they start empty and are fetched again.
    var page by remember { mutableStateOf(JSONObject()) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    val decidingState = remember { mutableStateOf<JSONObject?>(null) }; var deciding by decidingState
    val decisionState = remember { mutableStateOf("approved") }; var decision by decisionState
    val noteState = rememberSaveable { mutableStateOf("") }; var note by noteState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val path = if (review) "/api/moderation/city-manager-applications" else "/api/my/city-manager-applications"

    suspend fun load(more: Boolean = false) {
        // The guard drops overlapping calls, so a load-more or retry tap during a running fetch
        // does nothing.
        if (busy) return
        busy = true
        try {
            // The first page sends a null cursor; loading more sends the next_cursor of the
            // current page.
            val next = model.repo.api.request(model.repo.path(path, "cursor" to if (more) page.str("next_cursor") else null))
            // The new response becomes the page, so its next_cursor replaces the old one, while
            // items are concatenated and deduplicated by id with the first copy kept: existing a,b
            // plus incoming b,c gives a,b,c.
            page = if (more) next.put("items", listJson((page.objects("items") + next.objects("items")).distinctBy { it.str("id") })) else next
            failed = false
            if (!review) {
                // Answered applications are marked as read
                val ids = next.objects("items").filter { it.str("state") != "pending" }.map { it.str("id") }
                if (ids.isNotEmpty()) {
                    model.repo.api.request("/api/my/city-manager-applications/read", "POST", json("ids" to listJson(ids)))
                    // Activity is copied through its string form and a new object is assigned,
                    // rather than the existing one being edited in place.
                    model.activity = JSONObject(model.activity.toString()).put("city_application_unread", 0)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the page is not reported as a failed load.
            throw error
        } catch (_: Exception) {
            failed = true
        } finally {
            busy = false
        }
    }

    // A change in model.revision reloads the first page, which replaces any pages appended
    // earlier.
    LaunchedEffect(Unit, model.revision) { load() }

    LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        item { StudioFieldHeader(if (review) "cityManager.queue" else "cityManager.apply", "cityManager.subtitle", false) }
        if (!review && (model.user?.str("role") == "owner" || (model.user?.strings("permissions") ?: emptyList()).any { it == "review_content" || it == "review_city_content" })) {
            item { StudioNotice(t("cityManager.applesHint")) }
        }
        item { StudioNotice(t("cityManager.capabilities")) }
        // The form appears only outside review, for a user who is not an owner, has neither review
        // permission and has no pending application among the loaded items.
        if (!review && model.user?.str("role") != "owner" && (model.user?.strings("permissions") ?: emptyList()).none { it == "review_content" || it == "review_city_content" } && page.objects("items").none { it.str("state") == "pending" }) {
            item {
                StudioSecondaryButton({ picker = true }, Modifier.fillMaxWidth()) {
                    Text(t("staff.city"))
                    Spacer(Modifier.weight(1f))
                    Text(if (selectedCity.isBlank()) t("city.choose") else Cities.name(context, selectedCity))
                }
            }
            item {
                // Input beyond 1000 characters is cut off as it is typed.
                StudioField(reason, { reason = it.take(1000) }, "cityManager.reason", lines = 4)
                Text(t("cityManager.reasonHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            item {
                // Submitting needs a chosen city and a trimmed reason of at least 10 characters; "
                // too short " trims to 9 and stays disabled.
                StudioPrimaryButton({ model.action { submitRequest(model, path, requestIdState, chosenCity, reasonState) } }, Modifier.fillMaxWidth(), !busy && !model.busy && selectedCity.isNotBlank() && reason.trim().length >= 10) { Text(t("cityManager.submit")) }
                HorizontalDivider(Modifier.padding(top = 22.dp))
            }
        }
        if (busy) item { StudioSkeleton(4) }
        // Retry reloads the first page, replacing the list.
        if (failed) item { StudioNotice(t("cityManager.error"));StudioSecondaryButton({scope.launch{load()}}){Text(t("retry"))} }
        if (page.objects("items").isNotEmpty()) item { Text(t(if (review) "cityManager.queue" else "cityManager.history"), style = MaterialTheme.typography.titleMedium) }
        // Ids serve as keys, and the deduplication in load keeps them unique after appending.
        items(page.objects("items"), key = { it.str("id") }) { item ->
                    StudioContentRow(false) {
                        StudioFieldHeader(item.str("city"), context.dateText(item.str("created_at")))
                        // The expiry part is added only when expires_at is not blank.
                        StudioBadge(t(item.str("state"))).also { Text("${t("cityManager.source")}: ${t(item.str("source"))} ${if (item.str("expires_at").isBlank()) "" else "${t("cityManager.expires")}: ${context.dateText(item.str("expires_at"))}"}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        if (item.str("reason").isNotBlank()) Text(item.str("reason"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (item.str("review_reason").isNotBlank()) Text(item.str("review_reason"))
                        Text((item["user"] as? JSONObject)?.str("username") ?: "")
                        // Approval is offered only for pending items, while rejection also applies
                        // to approved ones.
                        if (review && item.str("state") == "pending") StudioPrimaryButton(ApproveAction(item, decisionState, noteState, decidingState), Modifier.fillMaxWidth()) { Text(t("actions.approve")) }
                        if (review && (item.str("state") == "pending" || item.str("state") == "approved")) StudioSecondaryButton(RejectAction(item, decisionState, noteState, decidingState), Modifier.fillMaxWidth()) { Text(t("actions.reject")) }
                    }
        }
        // The empty state is shown only in review mode and only after a fetch succeeded.
        if (review && !busy && !failed && page.objects("items").isEmpty()) item { StudioEmptyState("cityManager.empty") }
        // The button stays while the server returns a non-blank cursor and is disabled during a
        // fetch.
        if (page.str("next_cursor").isNotBlank()) item { StudioSecondaryButton({ scope.launch { load(true) } }, Modifier.fillMaxWidth(), !busy) { Text(t("collection.loadMore")) } }
    }

    // Only the chosen city's key is stored; the label is resolved through Cities.name when drawn.
    if (picker) CitySelector({ selectedCity = it.str("key"); picker = false }, { picker = false })
    // Confirm is always enabled for approval, but rejection needs a note that is not blank after
    // trimming; dismissing clears deciding and closes the dialog.
    deciding?.let { item ->
        AlertDialog(onDismissRequest = { deciding = null }, confirmButton = {
            TextButton(onClick = { model.action { submitDecision(model, item, decisionState, noteState, decidingState) } }, enabled = !model.busy && (decision == "approved" || note.trim().isNotEmpty())) { Text(t("actions.confirm")) }
        }, dismissButton = { TextButton({ deciding = null }) { Text(t("actions.cancel")) } }, title = { Text(t(if (decision == "approved") "cityManager.confirmApprove" else "cityManager.reject")) }, text = {
            if (decision == "approved") {
                // Approval shows the capabilities text; rejection instead shows a note field
                // capped at 500 characters.
                Text(t("cityManager.capabilities"))
            } else StudioField(note, { note = it.take(500) }, "review.reason", lines = 3)
        })
    }
}
