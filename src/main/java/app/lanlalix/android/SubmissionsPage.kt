package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

/** All of the user's submissions, newest first, with their review status; a row opens the submission. */
@Composable
fun SubmissionsPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    ServerListPage(
        model,
        "/api/my/submissions",
        itemTitle = { it.str("caption").ifBlank { it.str("spot_name") } },
        secondary = { "${it.str("spot_name")} · ${copy(context, "review.status.${it.str("approval")}")}" },
        empty = "publish.noSubmissions",
    ) { open("submission", it) }
}
