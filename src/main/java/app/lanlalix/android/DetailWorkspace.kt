/*
 * Holds fixed pieces of composable UI as top-level lambda values, plus the composable that builds
 * the works section of a spot page. The lambdas are icons, button labels and list or grid items,
 * ready to pass straight into the content slots of buttons, rows and lazy lists. spotWorksItem
 * lays the spot's works out two to a row as tiles. Below the tiles are three full-width buttons
 * that all report back through the same open callback, keyed by a kind string. The spot is held as
 * a MutableState, so each button reads its current value when pressed.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.WrongLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import org.json.JSONObject

private val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ChevronLeft,
        contentDescription = t("back"),
        modifier = Modifier.size(26.dp)
    )
}

private val shareIcon: @Composable () -> Unit = {
    Icon(
        LanlaLixIcons.share,
        contentDescription = t("share"),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * The RowScope receiver lets this lambda be passed directly as a button's row content.
 */
private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(
        t("close"),
        color = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Same icon and size as shareIcon; only the tint differs, using primary instead of onSurface.
 */
private val shareIconPrimary: @Composable () -> Unit = {
    Icon(
        LanlaLixIcons.share,
        contentDescription = t("share"),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

internal val editSubmissionText: @Composable RowScope.() -> Unit = {
    Text(t("submission.edit"))
}

private val peopleRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PeopleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("interactions.people"))
}

private val downloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("photos.downloadOriginal"))
}

private val mySubmissionsHeader: @Composable LazyItemScope.() -> Unit = {
    StudioFieldHeader("review.mySubmissions", "publish.eyebrow", true)
}

private val fullscreenIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.OpenInFull, contentDescription = t("map.fullscreen"))
}

private val locationIssueContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.WrongLocation, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("locationIssue.report"))
}

private val editSpotContent: @Composable RowScope.() -> Unit = {
    Icon(LanlaLixIcons.edit, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("spot.edit"))
}

/**
 * Draws the same icon, spacing and label as peopleRowContent.
 */
private val peopleRowContentSecondary: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PeopleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("interactions.people"))
}

private val refreshText: @Composable RowScope.() -> Unit = {
    Text(t("review.refresh"))
}

private val galleryAllText: @Composable RowScope.() -> Unit = { Text(t("gallery.all")) }

private val addPhotoContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("publish.photo"))
}

private val navigateContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.NearMe, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(t("navigate"))
}

/**
 * Unlike navigateContent, there is no spacer between the icon and the label.
 */
private val navigateTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.NearMe, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(t("navigate"))
}

private val sortIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Sort, contentDescription = null) }

/**
 * The LazyGridItemScope receiver lets this be given as a lazy grid item's content, filling the
 * item's width.
 */
private val progressItem: @Composable LazyGridItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

/**
 * The spot's photos on its page: the first ones as tiles, then all photos, adding my own photo of
 * the spot, and who liked or saved it.
 */
@Composable
internal fun LazyItemScope.spotWorksItem(open: (String, JSONObject) -> Unit, model: LanlaLixModel, works: JSONObject, spot: MutableState<JSONObject>) {
    // The scope is tied to this composition, so a draft action launched from the add-photo button
    // is cancelled if the item leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(horizontal = 22.dp).testTag("spot-works"), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The works are grouped into pairs, one Row per pair; for example five works give rows of
        // 2, 2 and 1.
        objects(works, "items").chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The tiles stand on their spot's page, so the spot name is left out.
                row.forEach { work -> Box(Modifier.weight(1f)) { WorkTile(model, JSONObject(work.toString()).apply { remove("spot_name") }, true) { open("photo", work) } } }
                // A lone tile in the last row shares the width with an equal-weight spacer, so it
                // stays half width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // spot.value is read at click time, so the gallery opens with whatever spot the state
        // holds then.
        StudioSecondaryButton({ open("gallery", spot.value) }, Modifier.fillMaxWidth().testTag("spot-gallery"), content = galleryAllText)
        StudioSecondaryButton({
            // SpotDraftAction is built with a fresh state seeded from the current spot and invoked
            // inside the coroutine. Its callback may hand back a null item, which is replaced by
            // an empty JSONObject because open needs a non-null one.
            scope.launch { SpotDraftAction({ kind, item -> open(kind, item ?: JSONObject()) }, mutableStateOf<JSONObject?>(spot.value))() }
        }, Modifier.fillMaxWidth().testTag("spot-add-photo"), content = addPhotoContent)
        // The state itself is passed on, not a snapshot of its value.
        StudioSecondaryButton({ openSpotInteractions(open, spot) }, Modifier.fillMaxWidth().testTag("spot-interactions"), content = peopleRowContent)
    }
}
