/*
 * Renders a spot's detail screen as one lazy list, built from two mutable JSON states and the
 * author, nearby spots, loading flag and error passed in by the caller. The header is always
 * shown; below it comes either a loading placeholder or the gallery and map sections. The page
 * never navigates itself: buttons call back through open with a route key ("photo", "spotPhotos",
 * "upload") and the JSON object concerned, or through openAuthor and onBack. Reading spot and
 * works through delegated state means that replacing either object recomposes the page.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Spot page: header with author and address, the gallery section with the photo count,
// preview rows of work tiles and the buttons below, then the map preview.
@Composable
fun SpotPage(
    model: LanlaLixModel,
    spotState: MutableState<JSONObject>,
    worksState: MutableState<JSONObject>,
    author: JSONObject?,
    nearby: JSONArray,
    loading: Boolean,
    error: String?,
    openAuthor: () -> Unit,
    onBack: () -> Unit,
    toggleSpotLike: () -> Unit,
    open: (String, JSONObject) -> Unit,
) {
    // Reading through `by` subscribes this composable to spotState, so setting a new JSONObject
    // there redraws the header, gallery links and map.
    val spot by spotState
    val works by worksState
    // Keyed on spot, so the position is recomputed only when a different spot object is set; a
    // null result hides the copy-address button below.
    val spotPos = remember(spot) { spotPosition(spot) }
    LazyColumn {
        item {
            // A blank name is turned into null so the elvis falls back to the localized unset-name
            // text.
            val name = str(spot, "name").ifBlank { null } ?: t("common.unsetName")
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                CircleIconButton(R.drawable.ic_arrow_back, t("action.back"), onBack)
                Column(modifier = Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(name, style = MaterialTheme.typography.headlineMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Both a missing author and a blank nickname give the anonymous-user
                        // label.
                        val authorText = author?.let { str(it, "nickname") }?.takeUnless { it.isBlank() } ?: t("common.anonymousUser")
                        // When author is null an empty JSONObject is read instead, so the avatar
                        // lookup still gets a value for avatar_url.
                        Box(
                            modifier = Modifier.weight(1f).clip(CircleShape).clickable(onClick = openAuthor),
                            contentAlignment = Alignment.CenterStart,
                        ) { Avatar(model.resolveUrl(str(author ?: JSONObject(), "avatar_url")), authorText, modifier = Modifier.fillMaxWidth(0.66f)) }
                        // Like and bookmark counts are passed as lambdas, so the model is asked
                        // for them each time the button calls them, not once here.
                        StudioGrowButton(spot, toggleSpotLike, { model.metricCount(spot, LIKE_METRIC) }, { model.metricCount(spot, BOOKMARK_METRIC) })
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(painterResource(R.drawable.ic_location), contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            spotAddress(spot),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The copy button appears only when spotPosition found coordinates; it
                        // copies lat, lng and the raw address field, not the formatted text from
                        // spotAddress.
                        spotPos?.let { pos ->
                            IconButton(onClick = { model.copyPosition(pos.lat, pos.lng, str(spot, "address")) }) {
                                Icon(painterResource(R.drawable.ic_copy), contentDescription = "copy address", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    // The error box is given an empty action, so tapping it does nothing on this
                    // page.
                    if (error != null) ErrorBox(error) {}
                }
            }
        }
        when {
            // While loading, the gallery and map sections are replaced by one placeholder item;
            // the header above stays visible.
            loading -> item { Centered(t("common.loading")) }
            else -> {
                item {
                    Column(modifier = Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(t("detail.photos"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            // The server's total is preferred; optInt returns the loaded item
                            // count only when total is absent or not a number.
                            Text(
                                works.optInt("total", objects(works, "items").size).toString(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (objects(works, "items").isEmpty()) {
                            StudioNotice(t("photos.empty"))
                        } else {
                            Text(
                                t("gallery.previewHint"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Preview at most three rows of two tiles
                        objects(works, "items").take(6).chunked(2).forEach { rowWorks ->
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                                // chunked(2) after take(6) yields rows of one or two tiles, e.g.
                                // five items give rows of 2, 2 and 1.
                                rowWorks.forEach { w ->
                                    Box(modifier = Modifier.weight(1f)) {
                                        // The tile is shown on its own spot page, so the spot name is left out
                                        val p = JSONObject(w.toString()).apply { remove("spot_name") }
                                        WorkTile(model, p, true) { open("photo", w) }
                                    }
                                }
                                // A lone tile in the last row keeps half width because the spacer
                                // takes the other weighted half.
                                if (rowWorks.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                        // optInt("total") is 0 when total is absent, so then only a non-blank
                        // next_cursor shows the more-photos button; e.g. total 7 with six
                        // previewed shows it.
                        if (works.optInt("total") > 6 || str(works, "next_cursor").isNotBlank()) {
                            StudioSecondaryButton(onClick = { open("spotPhotos", spot) }, modifier = Modifier.fillMaxWidth()) {
                                Text(t("action.morePhotos"))
                            }
                        }
                        // The upload button is shown whenever loading has finished, including when
                        // the spot has no photos.
                        StudioSecondaryButton(onClick = { open("upload", spot) }, modifier = Modifier.fillMaxWidth()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(painterResource(R.drawable.ic_add_photo), contentDescription = null, modifier = Modifier.size(20.dp))
                                Text(t("action.addPhoto"))
                            }
                        }
                    }
                }
                item {
                    Column(modifier = Modifier.padding(horizontal = 22.dp)) {
                        // The current spot is passed both as the single-item spots list and as the
                        // focused spot, with nearby spots drawn alongside at a fixed height of
                        // 214.
                        SpotMapPreview(
                            model = model,
                            height = 214,
                            spots = listOf(spot),
                            nearbySpots = nearby,
                            spot = spot,
                        )
                    }
                }
            }
        }
    }
}
