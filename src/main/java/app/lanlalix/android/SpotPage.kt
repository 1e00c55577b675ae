/*
 * Renders a spot's detail screen from a JSON object, refreshing it from the repository and loading
 * its works and up to three notes in two separate effects. Both effects restart when the spot id
 * or model.revision changes, so bumping the revision refetches everything. The notes effect also
 * restarts when approval changes and on each retry click. The approved layout is a toolbar, a lazy
 * list of sections fed from the shared state, a navigate button, and two overlays toggled by
 * mapFocused and subjectFocused.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Detail page of a spot; spots that are not approved only show their private information.
@Composable
fun SpotPage(model: LanlaLixModel, initial: JSONObject, open: (String, JSONObject) -> Unit, onBack: (() -> Unit)? = null) {
    // Starts from the passed-in object so the page can draw at once, then is replaced by the
    // repository copy.
    val spotCell = remember { mutableStateOf(initial) }; var spotState by spotCell
    val worksCell = remember { mutableStateOf(JSONObject()) }; var worksState by worksCell
    val notesCell = remember { mutableStateOf(JSONObject()) }; var notesState by notesCell
    val notesLoadingCell = remember { mutableStateOf(true) }; var notesLoading by notesLoadingCell
    val notesFailedCell = remember { mutableStateOf(false) }; var notesFailed by notesFailedCell
    // Used only as an effect key: each increment reruns the notes fetch.
    val notesRetryCell = remember { mutableIntStateOf(0) }; val notesRetry by notesRetryCell
    val mapCell = remember { mutableStateOf(false) }; var mapFocused by mapCell
    val subjectCell = remember { mutableStateOf(false) }; var subjectFocused by subjectCell
    val spot = spotState; val works = worksState; val notes = notesState
    val context = LocalContext.current
    val own = spotState.str("created_by") == model.user?.str("id")
    // A blank or missing moderation_state is treated as approved.
    val state = spotState.str("moderation_state").ifBlank { "approved" }
    val approved = state == "approved"
    // Refetches the spot. A failure is reported through model.error, but cancellation is
    // rethrown so Compose can stop the coroutine when a key changes or the page leaves
    // composition.
    LaunchedEffect(initial.str("id"), model.revision) {
        runCatching {
            spotState = model.repo.spot(initial.str("id"))
            // Tests the freshly fetched state rather than `state`. For these states the works and
            // notes are cleared and the view POST is never sent.
            if (spotState.str("moderation_state") in listOf("pending", "rejected", "draft", "withdrawn")) {
                worksState = JSONObject()
                notesState = JSONObject()
                return@runCatching
            }
            worksState = model.repo.works(initial.str("id"))
            model.repo.api.request("/api/spots/${model.repo.segment(initial.str("id"))}/view", "POST")
        }.onFailure { if (it is CancellationException) throw it; model.error = errorKey(it) }
    }
    // Keying on approved means the notes load once a refetched spot turns approved.
    LaunchedEffect(initial.str("id"), model.revision, approved, notesRetry) {
        // Clears the loading flag so a non-approved spot never shows a pending notes section.
        if (!approved) { notesLoading = false; return@LaunchedEffect }
        notesLoading = true; notesFailed = false
        // Any non-cancellation failure sets notesFailed. The finally block clears loading on
        // success and on failure alike.
        try {
            notesState = model.repo.api.request("/api/public/spots/${model.repo.segment(initial.str("id"))}/works?notes_only=true&limit=3")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { notesFailed = true } finally { notesLoading = false }
    }
    // The effects above are declared before this return, so they keep running for private spots
    // too.
    if (!approved) { PrivateSpotInformation(model, spotState, { kind, item -> open(kind, item ?: JSONObject()) }, onBack ?: {}); return }

    // Falls back from cover to cover_photo to the first work item. With no image, only the surface
    // background shows, and the label switches to "detail.position".
    val hero = spotState.optJSONObject("cover") ?: spotState.optJSONObject("cover_photo") ?: works.objects("items").firstOrNull()
    // Uses the spot's own topics. When it has none, it uses the topics of all works merged,
    // keeping the first occurrence of each.
    val topics = spotState.strings("topics").ifEmpty { works.objects("items").flatMap { it.strings("topics") }.distinct() }
    Column(Modifier.fillMaxSize()) {
        val shareUrl = "https://photo-atlas.example/s/spot/${model.repo.segment(spot.str("id"))}"
        // Both toolbar actions are null for the user's own spot. The second action repeats the
        // ownership comparison inline instead of using own.
        DetailToolbar(onBack, shareUrl, true, if (!own) { { reportSpot(open, spotCell) } } else null,
            if (spotState.str("created_by") != model.user?.str("id")) { { blockSpotAuthor(open, spotCell) } } else null)
        LazyColumn(Modifier.weight(1f).testTag("spot-detail"), verticalArrangement = Arrangement.spacedBy(26.dp), contentPadding = PaddingValues(bottom = 22.dp)) {
            // The hero height halves on short screens; for example, a 480dp-tall screen gets a
            // 175dp hero, a 700dp one a 350dp hero.
            item { val heroSize = if (LocalConfiguration.current.screenHeightDp < 500) 175.dp else 350.dp
                Box(Modifier.fillMaxWidth().height(heroSize).background(MaterialTheme.colorScheme.surface)) {
                    if (hero != null) AsyncImage(model.repo.image(hero), null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    // Gradient drawn over the image and under the text column so the white title
                    // stays readable over bright photos.
                    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xff0b1117)))))
                    Column(Modifier.align(Alignment.BottomStart).padding(22.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(t(if (hero != null) "photos.community" else "detail.position"), color = Color(0xfff5bd70), style = MaterialTheme.typography.labelSmall)
                    AuthoredText(spot.str("name"), style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Medium, fontFamily = welcomeHeadlineFamily(LocalConfiguration.current.locales[0])), color = Color.White)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.LocationOn, null, Modifier.size(14.dp), tint = Color.White.copy(.75f))
                        Text(cityAndCountry(context, spotState.str("city_key")), color = Color.White.copy(.75f), style = MaterialTheme.typography.bodySmall) } } } }
            // The callbacks only flip the overlay flags; the overlays themselves are drawn after
            // the Column.
            item { SpotDetailItem(hero, topics, own, open, model, spotCell, context, subjectCell, mapCell) }
            item { spotContributionItem(model, open, spotCell) }
            // The retry lambda bumps notesRetry, which restarts the notes effect.
            item { SpotNotesSection(model, spotCell, notesCell, notesLoadingCell, notesFailedCell, notesRetryCell, open) }
            item { Box(Modifier.padding(horizontal = 22.dp)) { DetailAdvertisement(model, open) } }
            item { spotWorksItem(open, model, works, spotCell) }
            item { spotTimingItem(model, spotCell) }
        }
        StudioPrimaryButton({ navigatePosition(context, spotState) }, Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp).testTag("spot-navigate")) { Icon(Icons.Outlined.Navigation, null, Modifier.size(15.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Navigate")) }
    }
    // The second callback closes the map and opens the subject overlay in the same step, so only
    // one overlay is shown after the switch.
    if (mapFocused) FocusedSpotMap(model, spotState, { mapFocused = false }, { mapFocused = false; subjectFocused = true })
    if (subjectFocused) SubjectPosition(model, spotState, { subjectFocused = false })
}
