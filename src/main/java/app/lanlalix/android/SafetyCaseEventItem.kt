/*
 * Shows one safety case as a scrolling page: a header with target, reason and phase, then a
 * timeline of its events. SafetyCasePage first draws the summary item it was given, then fetches
 * the full case whenever the id or model.revision changes. The fetched case replaces the summary
 * in the header and supplies the events. SafetyCaseEventItem draws each event row. Staff with
 * manage_reports also get decision buttons that post to the moderation endpoint and then call
 * model.changed().
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Returns the itemContent lambda for LazyColumn, which draws items[index]; index stays in range
 * because the caller passes items.size as the count.
 */
private fun SafetyCaseEventItem(
    items: List<JSONObject>,
    locale: Locale?,
    deviceContext: Context,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val event = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // The kind label takes all leftover width through weight, so the side label keeps its
            // natural size at the row's end.
            Text(
                text = t("safety.event.${event.str("kind")}"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = t("safety.role.${event.str("side")}"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        SelectionContainer { SafetyCaseDetail(event) }
        // optLong gives 0 for a missing or non-numeric created_at, so such events show no date;
        // locale is only forced non-null inside this branch.
        if (event.optLong("created_at") > 0) {
            // Only the local calendar day of the event is shown.
            val date = json("capture_local" to Instant.ofEpochSecond(event.getLong("created_at")).atZone(ZoneId.systemDefault()).toLocalDate().toString() + "T00:00:00")
            // The date uses the device zone and is padded to midnight, so in UTC a created_at of
            // 86400 becomes capture_local 1970-01-02T00:00:00.
            Text(captureDateText(date, locale = locale!!), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // A blank or schemeless url parses with a null scheme and shows no link; the match is
        // case-sensitive, so only lowercase http or https passes.
        if (Uri.parse(event.str("url")).scheme in listOf("https", "http")) {
            TextButton(onClick = { openSafetyLink(deviceContext, event) }) { Text(t("safety.visitSource")) }
            Text(event.str("url"), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** What an event says, as the one who added it wrote it. */
@Composable
private fun SafetyCaseDetail(event: JSONObject) {
    // A blank or missing detail draws nothing at all.
    if (event.str("detail").isNotBlank()) Text(event.str("detail"), style = MaterialTheme.typography.bodyMedium)
}

/** Opens an event's source link outside the app. */
fun openSafetyLink(context: Context, event: JSONObject) = external(context, event.str("url"))

/**
 * One safety case: what was reported and why, its phase and the timeline of its events. Opening
 * it marks it read, which lowers the unread count at once. [open] (none on the suspended screen)
 * lets the reported item be viewed.
 */
@Composable
fun SafetyCasePage(model: LanlaLixModel, item: JSONObject, open: ((String, JSONObject) -> Unit)? = null, close: () -> Unit) {
    // Stays null until a fetch succeeds, so the page falls back to the passed item meanwhile.
    var case by remember { mutableStateOf<JSONObject?>(null) }
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // A change of id or revision cancels the running request and starts a new one.
    LaunchedEffect(item.str("id"), model.revision) {
        try {
            val value = model.repo.api.request("/api/my/safety-cases/${model.repo.segment(item.str("id"))}")
            // Works on a copy of activity rather than mutating it, and clamps at zero: a
            // case_unread of 3 becomes 2, while 0 stays 0.
            if (value.optBoolean("unread")) model.activity = JSONObject(model.activity.toString()).put("case_unread", (model.activity.optInt("case_unread") - 1).coerceAtLeast(0))
            case = value
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the page or changing a key does not set an
            // error and close the page.
            throw e
        } catch (e: Exception) {
            // Any other failure records an error key and leaves the page.
            model.error = errorKey(e)
            close()
        }
    }
    val shown = case ?: item
    // Empty until the case is fetched, since the summary item's events are never read.
    val events = case?.objects("events").orEmpty()
    LazyColumn(
        Modifier.fillMaxSize().testTag("safety-case"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${t("safety.target.${shown.str("target_kind")}")} · ${t("safety.reason.${shown.str("reason")}")}", style = MaterialTheme.typography.titleMedium)
                Text(t("safety.phase.${shown.str("phase")}"), color = MaterialTheme.colorScheme.primary)
                Text(t("safety.casePrivacy"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Target kinds outside these three give no route, so no view button appears.
                val route = mapOf("photo" to "photo", "spot" to "spot", "user" to "profile")[shown.str("target_kind")]
                // Prefers the embedded target object and falls back to an object holding only
                // target_id.
                if (open != null && route != null) TextButton({ open(route, shown.optJSONObject("target") ?: json("id" to shown.str("target_id"))) }) { Text(t("safety.viewTarget")) }
                // Decisions need both a non-null open and the manage_reports permission.
                if (open != null && staffCan(model.user, "manage_reports")) SafetyDecisions(model, shown)
            }
        }
        item { Text(t("safety.timeline"), style = MaterialTheme.typography.titleSmall) }
        items(events.size, itemContent = SafetyCaseEventItem(events, locale, context))
    }
}

/** A report manager's decisions on a case, fitting what was reported; a saved one reloads the case. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SafetyDecisions(model: LanlaLixModel, case: JSONObject) {
    var saved by remember { mutableStateOf(false) }
    // Always four choices; the second is hideProfile for user targets and hide for every other
    // kind.
    val decisions = listOf("dismiss", if (case.str("target_kind") == "user") "hideProfile" else "hide", "restore", "suspend")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        decisions.forEach { decision ->
            OutlinedButton({
                // saved and model.changed() run only after the request returns; a throwing request
                // skips both.
                model.action {
                    model.repo.api.request("/api/moderation/reports/${model.repo.segment(case.str("id"))}/decision", "POST", json("decision" to decision))
                    saved = true
                    model.changed()
                }
            }, enabled = !model.busy) { Text(t("safety.decision.$decision")) }
        }
    }
    // saved is never reset, so the message stays while this composable remains in composition.
    if (saved) Text(t("safety.decisionSaved"), color = MaterialTheme.colorScheme.primary)
}
