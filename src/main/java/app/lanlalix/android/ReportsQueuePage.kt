/*
 * Wraps ServerListPage for the moderation reports endpoint. Each row's title and phase line come
 * from localized keys built from target_kind, reason and phase, and a tapped row opens the "case"
 * route.
 */
package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

/** Pending reports, for staff who manage them; a row opens its case. */
@Composable
fun ReportsQueuePage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    ServerListPage(
        model,
        "/api/moderation/reports",
        itemTitle = { "${copy(context, "safety.target.${it.str("target_kind")}")} · ${copy(context, "safety.reason.${it.str("reason")}")}" },
        secondary = { copy(context, "safety.phase.${it.str("phase")}") },
        header = { StudioTitle("safety.reports") },
        empty = "safety.none",
    ) { open("case", it) }
}
