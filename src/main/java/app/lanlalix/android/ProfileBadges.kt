package app.lanlalix.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Contribution badges; a click opens the badge screen with a copy of the profile tagged with the badge kind.
@Composable
internal fun FlowRowScope.ProfileBadges(open: (String, JSONObject) -> Unit, profile: MutableState<JSONObject>) {
    // A missing or zero count hides its badge.
    val current = profile.value
    // Clicks copy the current profile through its JSON string, so adding "kind" never alters the
    // shared state object.
    if (current.optInt("pioneer_city_count") > 0) ProfileContributionBadge(
        kind = "city", count = current.optInt("pioneer_city_count"),
        onClick = remember(open, profile) { { open("badges", JSONObject(profile.value.toString()).put("kind", "city")) } },
    )
    if (current.optInt("spot_count") > 0) ProfileContributionBadge(
        kind = "spot", count = current.optInt("spot_count"),
        onClick = remember(open, profile) { { open("badges", JSONObject(profile.value.toString()).put("kind", "spot")) } },
    )
}
