package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** The spot's sun times and moon for today, worked out on the device from its position. */
@Composable
fun TimingSection(spot: JSONObject, repo: LanlaLixRepository) {
    val context = LocalContext.current
    val date = remember { mutableStateOf(LocalDate.now()) }
    val sky = remember(spot.optDouble("latitude"), spot.optDouble("longitude"), date.value) { skyResultForSpot(context, spot, date) }
    Column(Modifier.fillMaxWidth().testTag("spot-timing"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(t("sky.sun") + " · " + t("sky.today"), style = MaterialTheme.typography.titleMedium)
        if (sky == null) {
            Text(t("sky.unavailable"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        if (sky.polar != null) Text(t("sky.${sky.polar}"))
        else {
            TimingRow(t("sky.sunrise"), clock(sky.sunrise))
            TimingRow(t("sky.sunset"), clock(sky.sunset))
            TimingRow(t("sky.golden"), "${clock(sky.sunrise)}–${clock(sky.morningGoldenEnd)} · ${clock(sky.eveningGoldenStart)}–${clock(sky.sunset)}")
            TimingRow(t("sky.blue"), "${clock(sky.morningBlueStart)}–${clock(sky.sunrise)} · ${clock(sky.sunset)}–${clock(sky.eveningBlueEnd)}")
        }
        TimingRow(t("sky.moonIllumination"), "${(sky.moonIllumination * 100).toInt()}%")
        Text(t("sky.zoneEstimated") + " (UTC${sky.zone.id.removePrefix("Z")})", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(t("sky.method"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun TimingRow(label: String, value: String) = Row(Modifier.fillMaxWidth()) {
    Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    Text(value, style = MaterialTheme.typography.bodyMedium)
}

/** A time of day as 24-hour "HH:mm"; "–" when there is none. */
internal fun clock(time: ZonedDateTime?) = time?.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)) ?: "–"

/** The spot's chosen best times and best season. */
@Composable
fun BestTimeSummary(spot: JSONObject) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().testTag("spot-best-time"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("spot.bestTime.title"), style = MaterialTheme.typography.titleMedium)
        val times = strings(spot, "best_times")
        Text(if (times.isEmpty()) t("spot.bestTime.unset") else times.joinToString(" · ") { copy(context, "spot.bestTime.$it") }, style = MaterialTheme.typography.bodyMedium)
        Text(t("spot.season.title"), style = MaterialTheme.typography.titleMedium)
        Text(seasonText(spot.optJSONObject("best_season")) ?: t("spot.season.unset"), style = MaterialTheme.typography.bodyMedium)
    }
}

/** "3/15 – 5/1" for a season, with "(next year)" when it runs past the year's end; null without one. */
@Composable
private fun seasonText(season: JSONObject?): String? {
    season ?: return null
    val (from, to) = listOf("start", "end").map { "${season.optInt("${it}_month")}/${season.optInt("${it}_day")}" }
    val wraps = season.optInt("start_month") * 100 + season.optInt("start_day") > season.optInt("end_month") * 100 + season.optInt("end_day")
    return LocalContext.current.getString(if (wraps) R.string.copy_spot_season_crossyearformat else R.string.copy_spot_season_rangeformat, from, to)
}
