/*
 * Loads the user's activity page from the server each time the model's revision changes and lists
 * it under a fixed title and a link to location issues. A failed load only adds a notice, and the
 * last loaded page stays on screen. Marking all read posts to the server, then zeroes the unread
 * count held by the model.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The activity inbox: who liked or saved the user's photos and spots. Opening an entry opens
 * what it is about; "mark all read" clears the bell's count. My location issues open from here.
 */
@Composable
fun ActivityPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    // Null until the first load succeeds, so the empty message and the mark-read button wait for
    // real data.
    var page by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on the revision, so each change cancels a running load and starts a new one.
    LaunchedEffect(model.revision) {
        try {
            page = model.repo.api.request("/api/my/activity?limit=50")
            failed = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // page is left as it was, so rows from an earlier load stay visible under the notice.
            failed = true
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("activity-page"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(t("activity.title"), style = MaterialTheme.typography.headlineMedium) }
        item { StudioSettingRow("locationIssue.inbox", Icons.Outlined.Place) { open("locationIssues", JSONObject()) } }
        if (failed) item { StudioNotice(t("activity.unavailable")) }
        val rows = page?.objects("items").orEmpty()
        if (page != null && rows.isEmpty()) item { Text(t("activity.empty"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The elvis binds before the comparison, so with no page the count is 0 and the button is
        // hidden.
        if (page?.optInt("unread_count") ?: 0 > 0) item {
            StudioSecondaryButton({
                model.action {
                    model.repo.api.request("/api/my/activity/read", "POST")
                    // The activity is copied through its JSON text and the copy is changed, so the
                    // model gets a new object rather than a mutated one.
                    model.activity = JSONObject(model.activity.toString()).put("unread_count", 0)
                    model.changed()
                }
            }, Modifier.testTag("activity-mark-read"), enabled = !model.busy) { Text(t("activity.markAllRead")) }
        }
        items(rows) { row ->
            // Photos open as photos, everything else as spots, like the kinds the server names.
            val photo = row.str("kind").endsWith("photo")
            // Without a "target" object, the screen gets a new object holding only "id", taken
            // from "target_id".
            Column(
                Modifier.fillMaxWidth().clickable { open(if (photo) "photo" else "spot", row.optJSONObject("target") ?: json("id" to row.str("target_id"))) }
                    .padding(vertical = 6.dp).testTag("activity-row"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The verb is looked up under "activity." plus the kind. A row with no "read" flag
                // counts as unread and is drawn bold.
                Text(
                    "${row.str("actor_name")} ${t("activity.${row.str("kind")}")}",
                    fontWeight = if (row.optBoolean("read")) FontWeight.Normal else FontWeight.SemiBold,
                )
                AuthoredText(row.str("target_title"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider()
        }
    }
}
