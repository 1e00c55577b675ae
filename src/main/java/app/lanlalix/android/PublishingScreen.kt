/*
 * Builds the Publish tab as one lazy column over four pieces of local state, all reloaded by one
 * effect each time model.revision changes. The drafts list is read first, outside the try. Then
 * the submissions page and the "created" and "works" personal map lists are read from the
 * repository in that order, and a failure in any of those three sets failed. Every row only calls
 * open with a route kind and a JSON item, so navigation is left to the caller. Both start rows
 * open the "draft" route with a fresh newDraft().
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.AddLocationAlt
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The Publish tab: start a photo draft or a spot proposal, the drafts kept on this device, the
 * latest submissions and the user's map (spots created, spots with the user's photos).
 */
@Composable
fun PublishingScreen(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    var drafts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var submissions by remember { mutableStateOf<JSONObject?>(null) }
    var created by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var works by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Only drives the load-failed notice. A failure leaves drafts, submissions, created and works
    // as they were, and the next successful run sets it back to false.
    var failed by remember { mutableStateOf(false) }
    // Keyed on the revision, so each model change starts the whole load again in a new run.
    LaunchedEffect(model.revision) {
        drafts = model.repo.drafts.list()
        try {
            submissions = model.repo.submissions()
            // The calls run one after another. If personalMap fails here, submissions already
            // holds the new page while created and works keep their earlier lists.
            created = model.repo.personalMap("created")
            works = model.repo.personalMap("works")
            failed = false
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled run, when the revision changes again or the screen
            // leaves, is not shown as a load failure.
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    val context = LocalContext.current
    LazyColumn(
        Modifier.fillMaxSize().testTag("publishing"),
        contentPadding = PaddingValues(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 22.dp + LocalStudioBottomInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { StudioFieldHeader("publish.intro", "publish.eyebrow") }
        item { StudioRow(t("publish.photo"), t("publish.photoHint"), Icons.Outlined.AddAPhoto) { open("draft", newDraft()) } }
        // A spot proposal uses the same draft route and differs only by its empty "new_spot"
        // object.
        item { StudioRow(t("publish.spot"), t("publish.spotHint"), Icons.Outlined.AddLocationAlt) { open("draft", newDraft().put("new_spot", JSONObject())) } }
        if (drafts.isNotEmpty()) item { StudioFieldHeader("drafts.notice", "submissions.draft") }
        items(drafts) { draft ->
            val count = objects(draft, "photos").size
            // The title falls back from caption to spot_name to the localized "drafts.photo". The
            // subtitle starts with the photo count, so a draft with two photos shows "2 · "
            // followed by the local label.
            StudioRow(draft.str("caption").ifBlank { draft.str("spot_name").ifBlank { copy(context, "drafts.photo") } }, "$count · ${copy(context, "drafts.local")}", Icons.Outlined.EditNote) { open("draft", draft) }
        }
        item { StudioFieldHeader("review.mySubmissions", "publish.eyebrow") }
        if (failed) item { StudioNotice(t("submissions.loadFailed")) }
        // Only the first three submission items appear here; the "submissions.all" row below leads
        // to the rest.
        val latest = objects(submissions, "items").take(3)
        // The empty state needs a loaded response. While submissions is still null, before any
        // successful load, neither rows nor the empty state show.
        if (submissions != null && latest.isEmpty()) item { StudioEmptyState("publish.noSubmissions") }
        items(latest) { work ->
            StudioRow(work.str("caption").ifBlank { work.str("spot_name") }, t("review.status.${work.str("approval")}"), Icons.Outlined.PhotoLibrary) { open("submission", work) }
        }
        if (latest.isNotEmpty()) item { StudioRow(t("submissions.all"), "", Icons.Outlined.Collections) { open("submissions", JSONObject()) } }
        // The proposals list puts back its view when a spot opened from it closes.
        item { StudioRow(t("spot.myProposals"), "", Icons.Outlined.Place) { open("proposals", json("view" to "")) } }
        item { StudioSection("publish.map.created") { if (created.isEmpty()) StudioEmptyState("publish.map.createdEmpty") } }
        // A blank moderation_state reads as approved, so such a spot gets the label for
        // "spot.state.approved".
        items(created) { spot -> StudioRow(spot.str("name"), t("spot.state.${spot.str("moderation_state").ifBlank { "approved" }}"), Icons.Outlined.Place) { open("spot", spot) } }
        item { StudioSection("publish.map.works") { if (works.isEmpty()) StudioEmptyState("publish.map.worksEmpty") } }
        items(works) { spot -> StudioRow(spot.str("name"), "", Icons.Outlined.PhotoLibrary) { open("personalWorks", spot) } }
    }
}
