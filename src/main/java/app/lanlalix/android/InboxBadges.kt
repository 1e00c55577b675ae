/*
 * Shows a circular count badge and works out moderation inbox counts from a summary JSON object.
 * refreshManagementSummary fetches the summary and adds content and location totals when the user
 * has the matching permissions. managementPendingCount adds up that summary's counts.
 * unseenReviewCount checks the summary's pending_versions against a per-user set stored under
 * "review-notices". markReviewItemsSeen adds the displayed items to that set and drops any entry
 * that is no longer pending.
 */
package app.lanlalix.android

import android.app.Application
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun InboxCountBadge(count: Int, tag: String = "inbox-count", health: Boolean = false) {
    // Nothing is drawn for a zero or negative count unless health is set, in which case the badge
    // shows "!".
    if (count <= 0 && !health) return
    val label = when {
        // For example, 150 shows as "99+" and 7 shows as "7".
        count > 99 -> "99+"
        count > 0 -> count.toString()
        else -> "!"
    }
    Text(
        label,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .padding(horizontal = 6.dp, vertical = 3.dp)
            .testTag(tag),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
    )
}

/**
 * Missing keys count as zero through optInt. For example, reports 2, content 3 and no other keys
 * give 5.
 */
fun managementPendingCount(summary: JSONObject): Int = listOf("reports", "profiles", "content", "locations", "overdue_extra", "city_applications").sumOf { summary.optInt(it) }

suspend fun refreshManagementSummary(model: LanlaLixModel): JSONObject {
    val permissions = model.user?.strings("permissions").orEmpty()
    val result = model.repo.api.request("/api/moderation/summary")
    // Content totals are fetched only with either content permission, and all_total is preferred
    // over total.
    if ("review_content" in permissions || "review_city_content" in permissions) {
        val content = model.repo.api.request("/api/moderation/page?limit=1")
        result.put("content", content.optInt("all_total", content.optInt("total"))).put("work_total", content.optInt("work_total")).put("spot_total", content.optInt("spot_total")).put("pending_versions", content.optJSONArray("pending_versions"))
    }
    // Location issues are counted only for review_content, not for review_city_content.
    if ("review_content" in permissions) result.put("locations", model.repo.api.request("/api/my/location-issues?review=true&limit=1").optInt("total"))
    return result
}

fun unseenReviewCount(model: LanlaLixModel, summary: JSONObject): Int {
    val seen = model.getApplication<Application>().getSharedPreferences("review-notices", Context.MODE_PRIVATE).getStringSet("seen.${model.user?.str("id")}", emptySet()).orEmpty()
    return summary.strings("pending_versions").count { it !in seen }
}

fun markReviewItemsSeen(model: LanlaLixModel, page: JSONObject) {
    val preferences = model.getApplication<Application>().getSharedPreferences("review-notices", Context.MODE_PRIVATE)
    val key = "seen.${model.user?.str("id")}"; val valid = page.strings("pending_versions").toSet(); val displayed = page.objects("items").map { "${it.str("id")}/${it.optInt("version")}" }
    // The stored set is the old set plus the displayed items, kept only where they are still
    // pending. For example, stored {a/1}, displayed {b/2} and pending {b/2, c/1} store {b/2}.
    preferences.edit().putStringSet(key, (preferences.getStringSet(key, emptySet()).orEmpty() + displayed).intersect(valid)).apply()
}
