/*
 * Shows, lists, adds and reviews user contributions to a spot as Compose screens built from server
 * JSON. SpotContributionSection previews up to three contributions and, through the named routes
 * passed to open, leads to the list, the editor, a profile or the inbox. SpotContributionEditor
 * sends topics, timing and a body through the repository. SpotContributionsPage lists one spot's
 * contributions, or the user's inbox when no spot_id is given. SpotContributionDetail marks an
 * entry read, refreshes the unread badge and sends review decisions. ContributionSummary draws one
 * contribution for both the section and the detail screen.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Previews a spot's contributions. The open callback takes a route name and a JSON argument.
 */
@Composable
fun SpotContributionSection(model: LanlaLixModel, spot: JSONObject, open: (String, JSONObject) -> Unit) {
    val spotId = str(spot, "id")
    // Keyed on spotId, so moving to another spot starts from an empty page. A failed load keeps
    // the previous page, so older rows stay under the retry button.
    var page by remember(spotId) { mutableStateOf(JSONObject()) }
    var failed by remember { mutableStateOf(false) }
    // Only used as an effect key. Each tap on retry bumps it and runs the request again.
    var retry by remember { mutableIntStateOf(0) }
    // Reloads when the spot, the model revision or the retry counter changes.
    // CancellationException is rethrown so that leaving the screen cancels the request and does
    // not show the retry state. Any other error sets failed.
    LaunchedEffect(spotId, model.revision, retry) {
        try { page = model.repo.api.request("/api/public/spots/${model.repo.segment(str(spot, "id"))}/contributions?limit=3"); failed = false } catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
    }
    Column(Modifier.fillMaxWidth().testTag("spot-contributions"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(t("contribution.title"), style = MaterialTheme.typography.titleMedium)
        Text(t("contribution.hint"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The empty text shows only after a load that did not fail. While failed is true, only the
        // retry button shows.
        if (failed) TextButton({ retry += 1 }) { Text(t("form.retry")) } else if (objects(page, "items").isEmpty()) Text(t("contribution.empty"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        objects(page, "items").forEach { row -> ContributionSummary(model, row, open); HorizontalDivider() }
        // The spot's creator, matched by user id, gets a single inbox button. An empty argument
        // makes SpotContributionsPage load the user's own contributions instead of this spot's.
        if (str(spot, "created_by") == model.user?.let { str(it, "id") }) StudioSecondaryButton({ open("contributions", JSONObject()) }, Modifier.fillMaxWidth()) { Text(t("contribution.inbox")) }
        else {
            // The preview asks for limit=3, so the full-list button appears only when the server's
            // total is higher than what is shown.
            if (page.optInt("total") > 3) StudioSecondaryButton({ open("contributions", json("spot_id" to str(spot, "id"))) }, Modifier.fillMaxWidth()) { Text(t("contribution.openList")) }
            StudioSecondaryButton({ open("contributionAdd", spot) }, Modifier.fillMaxWidth().testTag("contribution-add")) { Text(t("contribution.add")) }
        }
    }
}

/**
 * Draws one contribution: a header row linking to the author's profile, then optional details,
 * then the body text.
 */
@Composable
private fun ContributionSummary(model: LanlaLixModel, contribution: JSONObject, open: (String, JSONObject) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth().clickable { open("profile", json("id" to str(contribution, "author_id"), "display_name" to str(contribution, "author_name"))) }, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PersonThumbnail(model, str(contribution, "author_id"), str(contribution, "author_name"), 30)
            Text(str(contribution, "author_name"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // created_at is read as epoch seconds and shown as a local date in the device zone. In
            // a UTC zone, 86400 shows as 1970-01-02. A missing value reads as 0 and shows the
            // epoch date.
            Text(Instant.ofEpochSecond(contribution.optLong("created_at")).atZone(ZoneId.systemDefault()).toLocalDate().toString(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val details = contribution.optJSONObject("details")
        if (details != null) {
            // Topic codes become translation keys joined by " · ". For example, codes a and b
            // render t("topic.a") · t("topic.b").
            if (strings(details, "topics").isNotEmpty()) Text(strings(details, "topics").map { t("topic.$it") }.joinToString(" · "), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            if (strings(details, "best_times").isNotEmpty()) Text(strings(details, "best_times").map { t("spot.bestTime.$it") }.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
            // The season is shown as month/day pairs, so start 4/1 and end 6/30 render "4/1 –
            // 6/30". Fields that are absent read as 0.
            details.optJSONObject("best_season")?.let { Text("${it.optInt("start_month")}/${it.optInt("start_day")} – ${it.optInt("end_month")}/${it.optInt("end_day")}", style = MaterialTheme.typography.bodyMedium) }
        }
        Text(str(contribution, "body"), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Form for a new contribution. Only body and ident survive recreation, because topics and timing
 * use plain remember.
 */
@Composable
fun SpotContributionEditor(model: LanlaLixModel, spot: JSONObject, onClose: () -> Unit) {
    var topics by remember { mutableStateOf(emptyList<String>()) }
    var timing by remember { mutableStateOf(JSONObject()) }
    var body by rememberSaveable { mutableStateOf("") }
    // Generated once per editor and saved, so every send from this editor passes the same ident to
    // createSpotContribution.
    val ident = rememberSaveable { UUID.randomUUID().toString() }
    var sent by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().imePadding().testTag("contribution-editor"), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(24.dp), content = {
        item { StudioTitle("contribution.add", "spot.topicsHint") }
        item { Text(str(spot, "name"), style = MaterialTheme.typography.titleMedium) }
        item { HorizontalDivider() }
        item { StudioDisclosure("form.spotTopicsOptional") { TopicPicker(topics, { topics = it }, "spot.topicTitle", "spot.topicHint", false) } }
        item { SpotTimingFields(timing) { timing = it } }
        item { StudioDisclosure("form.captionOptional") { StudioField(body, { body = it.take(2_000) }, "photos.caption", minLines = 4, placeholder = "form.captionExample", required = false) } }
        item {
            // Without a body, sending needs a change to the spot's topics, best times or season.
            val changed = topics.isNotEmpty() && topics != strings(spot, "topics") || strings(timing, "best_times").isNotEmpty() && strings(timing, "best_times") != strings(spot, "best_times") || timing.optJSONObject("best_season") != null && timing.optJSONObject("best_season").toString() != spot.optJSONObject("best_season")?.toString()
            // Sending needs an idle model, a body that is blank or at least 5 characters after
            // trimming, and either a body or a change. A body of "ok!" trims to 3 characters and
            // keeps the button disabled. Topics are compared as ordered lists, so reordering
            // counts as a change. The season is compared as JSON text. sent is set only after
            // createSpotContribution returns inside model.action.
            StudioPrimaryButton({ model.action { model.repo.createSpotContribution(str(spot, "id"), ident, body, topics, timing); sent = true } }, Modifier.fillMaxWidth().testTag("contribution-send"), !model.busy && (body.isBlank() || body.trim().length >= 5) && (body.isNotBlank() || changed)) { Text(t("contribution.send")) }
        }
    })
    // Both dismissing the dialog and pressing done close the editor.
    if (sent) AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClose) { Text(t("form.done")) } }, text = { Text(t("contribution.sentBody")) })
}

/**
 * Paged list of contributions. A blank spot_id in source switches both the endpoint and the header
 * to the user's own inbox.
 */
@Composable
fun SpotContributionsPage(model: LanlaLixModel, source: JSONObject, open: (String, JSONObject) -> Unit) {
    val spotID = str(source, "spot_id")
    ServerListPage(model, if (spotID.isBlank()) "/api/my/spot-contributions" else "/api/public/spots/${model.repo.segment(spotID)}/contributions", null, { str(it, "spot_name") }, null, { contribution ->
        Column(Modifier.fillMaxWidth().clickable { open("contributionDetail", contribution) }.padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(str(contribution, "spot_name"), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val details = contribution.optJSONObject("details")
            if (details != null) {
                if (strings(details, "topics").isNotEmpty()) Text(strings(details, "topics").map { t("topic.$it") }.joinToString(" · "), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                if (strings(details, "best_times").isNotEmpty()) Text(strings(details, "best_times").map { t("spot.bestTime.$it") }.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
                details.optJSONObject("best_season")?.let { Text("${it.optInt("start_month")}/${it.optInt("start_day")} – ${it.optInt("end_month")}/${it.optInt("end_day")}", style = MaterialTheme.typography.bodyMedium) }
            }
            Text(str(contribution, "body"), style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The state field picks the label key contribution.<state>.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { Text(str(contribution, "author_name"), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall); Text(t("contribution.${str(contribution, "state")}"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall) }
            HorizontalDivider(Modifier.padding(top = 14.dp))
        }
    }, {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            StudioFieldHeader(if (spotID.isBlank()) "contribution.inbox" else "contribution.title", "detail.location", false)
            Text(t(if (spotID.isBlank()) "contribution.reviewHint" else "contribution.hint"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }, "contribution.empty") { open("contributionDetail", it) }
}

/**
 * Detail and review screen. The can_review, can_remove and can_withdraw flags from the server
 * decide which actions appear.
 */
@Composable
fun SpotContributionDetail(model: LanlaLixModel, note: JSONObject, open: (String, JSONObject) -> Unit, onClose: () -> Unit) {
    val id = str(note, "id")
    var reason by rememberSaveable { mutableStateOf("") }
    var action by remember { mutableStateOf("") }
    // Runs once per id. It posts a read marker, then fetches one item only to read badge_count.
    // activity is rebuilt as a parsed copy, so a new object is assigned instead of the current one
    // being changed. runCatching drops any failure from either request.
    LaunchedEffect(id) { runCatching { model.repo.api.request("/api/spot-contributions/${model.repo.segment(str(note, "id"))}/read", "POST"); val previous = JSONObject(model.activity.toString()); model.activity = previous.put("contribution_unread", model.repo.api.request("/api/my/spot-contributions?limit=1").optInt("badge_count")) } }
    LazyColumn(Modifier.fillMaxSize().imePadding().testTag("contribution-detail"), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(24.dp), content = {
        item { StudioTitle("contribution.title") }
        item { TextButton({ model.action { open("spot", model.repo.spot(str(note, "spot_id"))) } }) { Text(str(note, "spot_name"), style = MaterialTheme.typography.titleMedium) } }
        item { Text(t("contribution.${str(note, "state")}"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
        item { ContributionSummary(model, note, open) }
        if (str(note, "reason").isNotBlank()) item { StudioNotice(str(note, "reason")) }
        if (note.optBoolean("can_review") || note.optBoolean("can_remove")) {
            // The reason is cut to 500 characters and is sent with whichever decision is
            // confirmed.
            item { StudioField(reason, { reason = it.take(500) }, "contribution.reason", minLines = 3, placeholder = "contribution.reasonHint") }
            if (note.optBoolean("can_review")) {
                item { StudioPrimaryButton({ action = "approve" }, Modifier.fillMaxWidth().testTag("contribution-approve"), !model.busy) { Text(t("contribution.approve")) } }
                // Rejecting needs a reason, while approving does not.
                item { StudioSecondaryButton({ action = "reject" }, Modifier.fillMaxWidth().testTag("contribution-reject"), !model.busy && reason.trim().isNotEmpty()) { Text(t("contribution.reject")) } }
            }
            // Removing also needs a non-blank reason. Withdrawing, below, needs none.
            if (note.optBoolean("can_remove")) item { StudioSecondaryButton({ action = "remove" }, Modifier.fillMaxWidth(), !model.busy && reason.trim().isNotEmpty()) { Text(t("contribution.remove")) } }
        }
        if (note.optBoolean("can_withdraw")) item { StudioSecondaryButton({ action = "withdraw" }, Modifier.fillMaxWidth(), !model.busy) { Text(t("contribution.withdraw")) } }
    })
    // A chosen action opens a confirmation, and cancelling clears it. On confirm the action is
    // copied to decision before being cleared, which hides the dialog, so the request still
    // carries the chosen value. The screen closes only after reviewSpotContribution returns.
    if (action.isNotBlank()) ConfirmAction("contribution.confirm", t("contribution.$action"), { action = "" }) { val decision = action; action = ""; model.action { model.repo.reviewSpotContribution(str(note, "id"), decision, reason); onClose() } }
}
