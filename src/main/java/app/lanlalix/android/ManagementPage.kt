/*
 * Decides which staff pages an account may open and lists them with pending counts. staffCan
 * grants every permission to owners and otherwise looks in the account's permissions array.
 * managementEntries turns those permissions into ManagementEntry rows. ManagementPage refreshes
 * model.queue, reads each entry's count from it by key, and adds notices above the list from the
 * summary's issues field and from unseenReviewCount.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Owners hold every staff permission; other accounts hold the ones /api/me lists. */
fun staffCan(user: JSONObject?, permission: String): Boolean =
    user.str("role") == "owner" || permission in strings(user, "permissions")

/**
 * The pages of the management hub a staff account may open, as (route kind, item, title key,
 * summary count key); a blank count key shows no count.
 */
fun managementEntries(user: JSONObject?): List<ManagementEntry> {
    // Either content permission opens both review queues. The location-issue entry below requires
    // review_content itself, so a city-only reviewer does not see it.
    val content = staffCan(user, "review_content") || staffCan(user, "review_city_content")
    val owner = user.str("role") == "owner"
    // listOfNotNull drops every entry whose takeIf condition is false. The overdue entry has no
    // condition, so every account reaching this list gets it.
    return listOfNotNull(
        ManagementEntry("reviewWorks", json("spots" to false), "review.queue", "work_total").takeIf { content },
        ManagementEntry("reviewWorks", json("spots" to true), "review.spotQueue", "spot_total").takeIf { content },
        ManagementEntry("reviewProfiles", JSONObject(), "profile.review.queue", "profiles").takeIf { staffCan(user, "review_profiles") },
        ManagementEntry("reports", JSONObject(), "safety.reports", "reports").takeIf { staffCan(user, "manage_reports") },
        ManagementEntry("locationIssues", json("review" to true), "locationIssue.inbox", "locations").takeIf { staffCan(user, "review_content") },
        ManagementEntry("overdue", JSONObject(), "review.overdue", "overdue_extra"),
        ManagementEntry("cityManagerReview", JSONObject(), "cityManager.queue", "city_applications").takeIf { staffCan(user, "review_city_applications") },
        ManagementEntry("operations", JSONObject(), "ops.title", "").takeIf { staffCan(user, "view_operations") },
        ManagementEntry("users", JSONObject(), "directory.title", "").takeIf { owner },
        ManagementEntry("ads", JSONObject(), "ads.management", "").takeIf { owner },
    )
}

/**
 * count is a key into the summary object, not a number; a blank key means the row shows no count.
 */
data class ManagementEntry(val kind: String, val item: JSONObject, val title: String, val count: String)

/** The staff hub: each page the account may open, with what waits in its queue. */
@Composable
fun ManagementPage(model: LanlaLixModel, open: (String, JSONObject) -> Unit) {
    /**
     * Reruns on each change of model.revision; a failed refresh leaves the previous model.queue in
     * place.
     */
    LaunchedEffect(model.revision) {
        try {
            model.queue = refreshManagementSummary(model)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving the page or a new revision ends the refresh
            // without being swallowed as a failure.
            throw e
        } catch (_: Exception) {
            // The hub still opens its pages; the counts come with the next refresh.
        }
    }
    val summary = model.queue
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp).testTag("management-page"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StudioTitle("review.title")
        if (summary.optInt("issues") > 0) StudioNotice(t("management.healthAlert"))
        if (unseenReviewCount(model, summary) > 0) StudioNotice(t("review.newPending"))
        for (entry in managementEntries(model.user)) {
            // optInt gives 0 for a missing key, so a count key the summary lacks shows nothing,
            // just like a blank key.
            val count = if (entry.count.isBlank()) 0 else summary.optInt(entry.count)
            // A positive count replaces %lld in the pending format, for example 3 gives the text
            // with 3; 0 shows no subtitle. The item is copied through its text for each open. The
            // -spots tag suffix separates the two reviewWorks entries.
            StudioNavigationRow(
                t(entry.title),
                if (count > 0) t("management.pendingFormat").replace("%lld", count.toString()) else "",
                { open(entry.kind, JSONObject(entry.item.toString())) },
                true,
                Modifier.testTag("management-${entry.kind}${if (entry.item.optBoolean("spots")) "-spots" else ""}"),
            )
            HorizontalDivider()
        }
    }
}
