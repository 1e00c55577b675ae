package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/** The best times of day a spot can have, each with a "spot.bestTime.<name>" text. */
val bestTimes = listOf("sunrise", "morning", "daytime", "sunset", "blue_hour", "night")

/** Best times and best season, edited as the "best_times" and "best_season" of [timing]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpotTimingFields(timing: JSONObject, onChange: (JSONObject) -> Unit) {
    fun changed(key: String, value: Any?) = onChange(JSONObject(timing.toString()).put(key, value ?: JSONObject.NULL).apply { if (value == null) remove(key) })
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(t("spot.bestTime.title"), style = MaterialTheme.typography.titleSmall)
        Text(t("spot.bestTime.hint"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val chosen = strings(timing, "best_times")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            bestTimes.forEach { time ->
                FilterChip(time in chosen, { changed("best_times", JSONArray(if (time in chosen) chosen - time else chosen + time)) }, { Text(t("spot.bestTime.$time")) }, Modifier.testTag("best-time-$time"))
            }
        }
        Text(t("spot.season.title"), style = MaterialTheme.typography.titleSmall)
        val season = timing.optJSONObject("best_season")
        FilterChip(season != null, {
            changed("best_season", if (season != null) null else json("start_month" to 1, "start_day" to 1, "end_month" to 12, "end_day" to 31))
        }, { Text(t("spot.season.enabled")) }, Modifier.testTag("best-season"))
        if (season != null) listOf("start" to "spot.season.from", "end" to "spot.season.to").forEach { (part, label) ->
            StudioField(season.optInt("${part}_month").toString(), { text ->
                text.toIntOrNull()?.takeIf { it in 1..12 }?.let { changed("best_season", JSONObject(season.toString()).put("${part}_month", it)) }
            }, label, hint = "spot.season.month")
            StudioField(season.optInt("${part}_day").toString(), { text ->
                text.toIntOrNull()?.takeIf { it in 1..31 }?.let { changed("best_season", JSONObject(season.toString()).put("${part}_day", it)) }
            }, "spot.season.day")
        }
    }
}
