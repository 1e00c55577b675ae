/*
 * Shows one person's contribution page in one of two modes chosen by the profile's "kind": a city
 * pioneer list or a spot milestone grid followed by that user's spots. On entry, and whenever the
 * id or mode changes, load refetches the compact profile and the first page of rows; later calls
 * append further pages by cursor. The states profile, rows, total and cursor feed the LazyColumn,
 * while busy, failed and failedMore decide whether it shows the loading panel, the empty notice
 * and the load-more or retry button.
 */
package app.lanlalix.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.NumberFormat

/**
 * Ascending thresholds; a tile counts as earned once the spot total reaches its value, so a total
 * of 30 earns 1, 5, 10 and 25.
 */
val spotMilestones = listOf(1, 5, 10, 25, 50, 100, 250, 500, 1000)

@Composable
internal fun ContributionBadges(
    model: LanlaLixModel,
    person: JSONObject,
    open: (String, JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val scope = rememberCoroutineScope()
    // City mode only when "kind" is exactly "city"; any other value, missing included, gives the
    // spot milestone page.
    val city = str(person, "kind") == "city"
    val id = str(person, "id")
    // Starts from the passed profile so the name and totals show before the network answers; a
    // fresh load replaces it.
    val profile = remember(id) { mutableStateOf(person) }
    // Keyed by id and mode, so switching either starts from an empty list, the initial total and
    // no cursor.
    val rows = remember(id, city) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val total = remember(id, city) {
        // The initial total comes from whichever counter matches the mode, until the first page
        // arrives.
        mutableIntStateOf(if (city) person.optInt("pioneer_city_count") else person.optInt("spot_count"))
    }
    val cursor = remember(id, city) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val failedMore = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Any failure sets failed; failedMore records whether that attempt was a next-page load, so
    // the retry button repeats the same kind of load.
    suspend fun load(more: Boolean) {
        busy.value = true
        failed.value = false
        failedMore.value = more
        try {
            // Only a fresh load refetches the profile; next-page loads keep the last one.
            if (!more) profile.value = model.repo.api.request("/api/public/users/${model.repo.segment(id)}?compact=true")
            val page = if (!city) {
                // A null cursor asks for the first page; a next-page load passes the stored
                // cursor.
                model.repo.page("spot", cursor = if (more) cursor.value else null, userId = id)
            } else {
                // Pioneer cities come in pages of 20 from the user's pioneer-cities endpoint, with
                // the same cursor rule as spots.
                model.repo.api.request(
                    model.repo.path(
                        "/api/public/users/${model.repo.segment(id)}/pioneer-cities",
                        "limit" to 20,
                        "cursor" to if (more) cursor.value else null,
                    ),
                )
            }
            val next = if (city) page.objects("items") else page.contentSpots()
            // Next-page results are appended and deduplicated by city_key or id, keeping the
            // earlier copy: rows [a, b] plus a page [b, c] gives [a, b, c]. This also keeps the
            // LazyColumn item keys unique.
            rows.value = if (more) {
                val fields = if (city) { item: JSONObject -> str(item, "city_key") } else { item: JSONObject -> str(item, "id") }
                (rows.value + next).distinctBy(fields)
            } else next
            // City mode takes the page's "total", falling back to the number of rows loaded; spot
            // mode takes spot_count from the profile.
            total.intValue = if (city) page.optInt("total", rows.value.size) else profile.value.optInt("spot_count")
            // A blank next_cursor means there are no further pages and hides the load-more button.
            cursor.value = str(page, "next_cursor")
        } catch (error: CancellationException) { throw error } catch (_: Exception) { failed.value = true } finally { busy.value = false }
    }
    // Runs a fresh load on entry and again when id or mode changes; the effect for the previous
    // key is cancelled.
    LaunchedEffect(id, city) { load(false) }
    LazyColumn(Modifier.fillMaxSize().testTag(if (city) "city-pioneer-page" else "spot-milestone-page"), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(if (city) 18.dp else 22.dp)) {
        item { StudioFieldHeader(if (city) "pioneer.title" else "milestone.title", if (city) "pioneer.eyebrow" else "milestone.eyebrow", false) }
        item { Text(str(profile.value, "display_name"), style = MaterialTheme.typography.titleMedium) ; Text(t(if (city) "pioneer.rule" else "milestone.rule"), Modifier.padding(top = 14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
        // The localized text carries a "%lld" placeholder, which is replaced with the total
        // formatted for the current locale.
        item { Text(t(if (city) "pioneer.cityCount" else "milestone.count").replace("%lld", NumberFormat.getIntegerInstance(locale).format(total.intValue)), Modifier.testTag("contribution-total"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium) }
        if (!city) {
            item {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // As many 106dp tiles as fit with 16dp gaps, at least one.
                    val columns = ((maxWidth + 16.dp) / 106.dp).toInt().coerceAtLeast(1)
                    // Splits the leftover width evenly: at 360dp, 376 / 106 gives 3 columns, each
                    // (360 − 32) / 3 ≈ 109.3dp wide.
                    val width = (maxWidth - 16.dp * (columns - 1)) / columns
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        spotMilestones.forEach { milestone ->
                            val earned = total.intValue >= milestone
                            Column(Modifier.width(width).padding(vertical = 12.dp).testTag("milestone-$milestone"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(Modifier.size(32.dp).background(if (earned) ProfileCityGold else Color.Transparent, CircleShape).border(1.5.dp, if (earned) ProfileCityGold else MaterialTheme.colorScheme.onSurfaceVariant, CircleShape), contentAlignment = Alignment.Center) {
                                    // A dark tint keeps the pin readable on the gold fill of an
                                    // earned tile.
                                    Icon(Icons.Outlined.LocationOn, null, Modifier.size(22.dp), tint = if (earned) Color(0xFF0B1117) else MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Text(NumberFormat.getIntegerInstance(locale).format(milestone), style = MaterialTheme.typography.titleMedium)
                                Text(t(if (earned) "milestone.earned" else "milestone.locked"), color = if (earned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
        if (!city) item { StudioNotice(t("milestone.future")) }
        if (city) {
            items(rows.value, key = { str(it, "city_key") }) { row ->
                val place = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${str(row, "latitude")},${str(row, "longitude")}?q="))
                // runCatching keeps the page from crashing when no installed app handles the geo
                // intent.
                StudioListCard(Modifier.fillMaxWidth().padding(vertical = 6.dp), onClick = { runCatching { context.startActivity(place) } }) {
                    ObimImage(str(row, "primary_image"), Modifier.fillMaxWidth().height(148.dp), contentDescription = str(row, "name"))
                    Text(str(row, "name"), Modifier.testTag("badge-title"), style = MaterialTheme.typography.titleMedium)
                    spotByline(row)?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }
                    // Shows the city's spot count and review count, each formatted for the locale.
                    Text("${NumberFormat.getIntegerInstance(locale).format(row.optInt("spot_count"))} / ${NumberFormat.getIntegerInstance(locale).format(row.optInt("review_count"))}")
                    StudioSecondaryButton(onClick = { runCatching { context.startActivity(place) } }) { Text(t("pioneer.open")) }
                }
            }
        } else {
            items(rows.value, key = { str(it, "id") }) { row ->
                StudioListCard(Modifier.fillMaxWidth().padding(vertical = 6.dp), onClick = null) {
                    ObimImage(str(row, "primary_image"), Modifier.fillMaxWidth().height(148.dp), contentDescription = str(row, "name"))
                    Text(str(row, "name"), Modifier.testTag("badge-title"), style = MaterialTheme.typography.titleMedium)
                    spotByline(row)?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }
                    Text(listOf(spotPlace(row), spotPublisher(row, t("spotDirectory.pending")), t(spotPublisherStatus(row))).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // Passes the row to the caller's open callback as a "spot" target.
                    StudioSecondaryButton(onClick = { open("spot", row) }, Modifier.testTag("badge-spot")) { Text(t("collection.viewSpot")) }
                }
            }
        }
        // The loading panel sits below the rows already loaded, so a next-page load keeps them
        // visible.
        if (busy.value) item { StudioLoadingPanel() }
        // The empty notice appears only once a load has finished without failure and returned no
        // rows.
        if (!busy.value && !failed.value && rows.value.isEmpty()) item { StudioNotice(t(if (city) "pioneer.empty" else "spotDirectory.empty")) }
        // On failure the button retries the failed kind of load, so a failed first load retries
        // the fresh load; otherwise it fetches the next page. It is disabled while a load runs, so
        // loads do not overlap.
        if (failed.value || cursor.value.isNotBlank()) item { StudioSecondaryButton(onClick = { scope.launch { load(if (failed.value) failedMore.value else true) } }, enabled = !busy.value) { Text(t(if (failed.value) "review.refresh" else "collection.loadMore")) } }
        // In city mode a closing notice follows the list.
        if (city) item { StudioNotice(t("pioneer.future")) }
    }
}
