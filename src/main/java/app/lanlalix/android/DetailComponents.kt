/*
 * Renders spot-related detail UI in Compose: a tappable destination row for a work's spot, a
 * read-only review panel for a spot proposal with an optional full-screen editor dialog, and a
 * private-spot information screen built around that panel. Spot data arrives as JSONObject and is
 * refreshed from model.repo inside LaunchedEffect, wrapped in runCatching so a failed load keeps
 * the value already shown. Navigation leaves through the open(route, spot) callback, and
 * cityAndCountry turns a city key into a localized "city · country" line.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import org.json.JSONObject

@Composable
fun WorkSpotDestination(model: LanlaLixModel, work: JSONObject, open: (String, JSONObject?) -> Unit) {
    // Keyed by spot_id, so a different work starts again from null instead of showing the previous
    // spot.
    val spot = remember(str(work, "spot_id")) { mutableStateOf<JSONObject?>(null) }
    val context = LocalContext.current
    // A failed lookup is swallowed and leaves spot null; the row then falls back to the work's own
    // spot_name.
    LaunchedEffect(str(work, "spot_id")) { runCatching { spot.value = model.repo.spot(str(work, "spot_id")) } }
    val name = spot.value?.let { str(it, "name") }.orEmpty().ifBlank { str(work, "spot_name") }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = name.isNotBlank()) {
            // If the load has not finished yet, the click fetches the spot itself inside
            // model.action before navigating.
            model.action { open("spot", spot.value ?: model.repo.spot(str(work, "spot_id"))) }
        }.testTag("work-spot-destination"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.LocationOn, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(t("photos.destination"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            AuthoredText(name.ifBlank { t("photos.spotUnavailable") }, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            val city = spot.value?.let { str(it, "city_key") }?.takeIf(String::isNotBlank)
            if (city != null) Text(cityAndCountry(context, city), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The chevron appears under the same condition that enables the click, so it marks the row
        // as tappable.
        if (name.isNotBlank()) Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Builds a one-line place label from a key whose part before '|' is read as a country code. For
 * "FR|x" the code is "FR", and the country is its display name in the app's locale. A key without
 * '|' gives the whole key as the code, so a country appears only when that key is two characters
 * long. Blank parts are dropped, so an empty city name yields just the country with no separator.
 */
internal fun cityAndCountry(context: Context, key: String): String {
    val city = Cities.name(context, key)
    val code = key.substringBefore('|')
    val country = if (code.length == 2) Locale("", code).getDisplayCountry(AndroidLanguages.locale(context)) else ""
    return listOf(city, country).filter { it.isNotBlank() }.joinToString(" · ")
}

@Composable
fun SpotProposalPanel(model: LanlaLixModel, proposal: JSONObject, canEdit: Boolean = false) {
    val editing = remember { mutableStateOf(false) }
    val spotID = str(proposal, "spot_id").ifBlank { str(proposal, "id") }
    // Starts as a copy of the proposal, parsed again from its JSON text so the puts here leave the
    // caller's object unchanged, with id forced to spotID.
    val currentSpot = remember(spotID) { mutableStateOf(JSONObject(proposal.toString()).put("id", spotID)) }
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val revision = model.revision
    // Reruns when the id or model.revision changes, so a new revision re-reads the stored spot; on
    // failure currentSpot keeps its previous value.
    LaunchedEffect(spotID, revision) { runCatching {
        // Stored spot fields override the proposal's; the id stays the panel's.
        val cached = model.repo.spot(spotID)
        val merged = JSONObject(proposal.toString())
        cached.keys().forEach { merged.put(it, cached.get(it)) }
        merged.put("id", spotID)
        currentSpot.value = merged
    } }
    Column(
        Modifier.fillMaxWidth().testTag("spot-proposal-panel"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(t("spot.proposalReview"), style = MaterialTheme.typography.titleMedium)
        Text(t("spot.reviewTogether"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        AuthoredText(str(currentSpot.value, "name"), style = MaterialTheme.typography.titleMedium)
        if (str(currentSpot.value, "subject").isNotBlank()) AuthoredText(str(currentSpot.value, "subject"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        NativeMap(listOf(currentSpot.value), MapIntent("proposal-$spotID", currentSpot.value.optDouble("latitude"), currentSpot.value.optDouble("longitude"), 17.5f), useAmap(context), true, {}, modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(14.dp)))
        PositionDescription(currentSpot.value)
        if (strings(currentSpot.value, "best_times").isNotEmpty()) {
            Text(t("spot.bestTime.title"), style = MaterialTheme.typography.titleMedium)
            // Each best_times entry is a key suffix translated through copy, so entries "a" and
            // "b" become their two labels joined by a middle dot.
            Text(strings(currentSpot.value, "best_times").joinToString(" · ") { copy(context, "spot.bestTime.$it") }, style = MaterialTheme.typography.bodySmall)
        }
        currentSpot.value.optJSONObject("best_season")?.let { season ->
            val dateFormat = java.time.format.DateTimeFormatter.ofPattern(
                android.icu.text.DateTimePatternGenerator.getInstance(locale).getBestPattern("MMMd"),
                locale,
            )
            Text(listOf("start", "end").joinToString(" – ") { part ->
                runCatching {
                    // Year 2000 is a leap year, so a season bound of February 29 still formats; a
                    // missing or invalid month or day turns only that bound into an empty string.
                    java.time.LocalDate.of(2000, season.getInt("${part}_month"), season.getInt("${part}_day")).format(dateFormat)
                }.getOrDefault("")
            })
        }
        if (canEdit) StudioSecondaryButton({ editing.value = true }, modifier = Modifier.fillMaxWidth().testTag("proposal-edit"), content = { Text(t("spot.editWebPortal")) })
    }
    // The editor opens full-screen, with platform width disabled, over the panel; both the
    // chrome's back action and SpotEditor's completion close it.
    if (editing.value) Dialog(
        onDismissRequest = { editing.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                StudioRouteChrome("spotEdit") { editing.value = false }
                Box(Modifier.weight(1f)) {
                    SpotEditor(model, currentSpot.value) { editing.value = false }
                }
            }
        }
    }
}

@Composable
fun PrivateSpotInformation(model: LanlaLixModel, spot: JSONObject, open: (String, JSONObject?) -> Unit, onClose: () -> Unit) {
    // The edit and first-photo actions below are offered only when the spot's created_by matches
    // the signed-in user's id.
    val own = str(spot, "created_by") == model.user?.let { str(it, "id") }
    Column(Modifier.fillMaxSize().testTag("private-spot-information")) {
        DetailToolbar(onClose)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            item {
                Text(t("privateSpot.title"), style = MaterialTheme.typography.headlineSmall)
            }
            item {
                // A blank moderation_state is shown with the draft label.
                Text(t("spot.state.${str(spot, "moderation_state").ifBlank { "draft" }}"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            if (str(spot, "moderation_reason").isNotBlank()) {
                item { StudioNotice(str(spot, "moderation_reason")) }
            }
            // The panel is read-only here; editing goes through the spotEdit route instead of the
            // panel's dialog.
            item { SpotProposalPanel(model, spot, canEdit = false) }
            // Private editing is withheld while the spot's moderation_state is pending.
            if (own && str(spot, "moderation_state") != "pending") {
                item { StudioSecondaryButton({ open("spotEdit", spot) }, modifier = Modifier.fillMaxWidth(), content = { Text(t("privateSpot.editPrivately")) }) }
            }
            if (own && str(spot, "first_work_id").isNotBlank()) {
                // Shown only when a first_work_id exists; privateSpotSubmission runs inside
                // model.action.
                item { StudioSecondaryButton({ model.action { privateSpotSubmission(open, model, spot) } }, modifier = Modifier.fillMaxWidth(), content = { Text(t("privateSpot.openFirstPhoto")) }) }
            }
        }
    }
}
