package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

/** Location issues: mine and those on my spots, or with [review] all open ones for content staff. */
@Composable
fun LocationIssuesPage(model: LanlaLixModel, review: Boolean, open: (String, JSONObject) -> Unit) {
    val context = LocalContext.current
    ServerListPage(
        model,
        if (review) "/api/my/location-issues?review=true" else "/api/my/location-issues",
        itemTitle = { it.str("spot_name") },
        secondary = { copy(context, "locationIssue.state.${it.str("status")}") + " · " + it.str("reason") },
        header = { StudioTitle(if (review) "locationIssue.review" else "locationIssue.inbox") },
        empty = "locationIssue.empty",
    ) { open("locationIssue", it) }
}
