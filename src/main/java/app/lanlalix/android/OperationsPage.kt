/*
 * Fetches the server's operations report and shows it in a scrolling column: an intro, a notice if
 * a fetch failed, then either a loading panel or the report's issues, disk space, backup time and
 * check time. The fetched JSON and the failure flag are local remembered state. A new model
 * revision refetches, and the previous report stays on screen until the new one arrives.
 */
package app.lanlalix.android

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
 * Service health for staff who may view operations: each problem the server found (its code
 * names the text), free disk space, the last backup and when the server last checked.
 */
@Composable
fun OperationsPage(model: LanlaLixModel) {
    var health by remember { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on model.revision, so a revision change cancels any request in flight and starts a
    // fresh one. Cancellation is rethrown so a cancelled effect is never recorded as a failure.
    LaunchedEffect(model.revision) {
        try {
            health = model.repo.api.request("/api/admin/operations")
            failed = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("operations-page"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(t("ops.intro"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        val value = health
        if (failed) StudioNotice(t("ops.health_unavailable"))
        // With no report yet, a failure shows only the notice above, and otherwise the loading
        // panel shows. Either way, nothing below is drawn.
        if (value == null) { if (!failed) StudioLoadingPanel(); return@Column }
        val issues = value.strings("issues")
        if (issues.isEmpty()) StudioNotice(t("ops.ok"))
        // Each issue code is turned into a translation key, so an issue "x" is shown as the text
        // for "ops.x".
        issues.forEach { Text(t("ops.$it"), color = MaterialTheme.colorScheme.error) }
        StudioSection("ops.free") {
            // optLong gives 0 for a missing field, so an absent free or total size shows as zero
            // bytes rather than failing.
            Text(Formatter.formatShortFileSize(context, value.optLong("disk_free")) + " / " + Formatter.formatShortFileSize(context, value.optLong("disk_total")))
        }
        // A blank formatted backup date becomes a dash, while the checked time below has no such
        // fallback.
        StudioSection("ops.backup") { Text(context.dateText(value.str("backup_at")).ifBlank { "—" }) }
        StudioSection("ops.checked") { Text(context.dateText(value.str("checked_at"))) }
    }
}
