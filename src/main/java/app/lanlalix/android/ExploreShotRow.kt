/*
 * Renders one spot row from a JSON object. It reads activeID, which the map's selection handler
 * sets, to highlight the matching row, and model.busy to disable the like and save buttons. Only
 * the cover, name and counts sit inside the clickable Row; the like and save buttons are in a
 * separate Row outside it, so tapping them does not open the spot.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

/**
 * A spot of the Explore list: cover, name, city (in the recent list) and photo count, then like and
 * save. The row of the spot tapped on the map is highlighted; a tap on the row opens the spot.
 */
@Composable
internal fun exploreShotRow(row: JSONObject, model: LanlaLixModel, global: Boolean, activeID: MutableState<String>, open: (String, JSONObject) -> Unit) {
    // This one id drives the highlight match and all three test tags.
    val id = str(row, "id")
    StudioContentRow(activeID.value == id) {
        Row(
            Modifier.fillMaxWidth().clickable { open("spot", row) }.testTag("explore-spot-$id"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A row without a cover object gets no image, and the text column then starts at the
            // row's edge.
            row.optJSONObject("cover")?.let { cover ->
                AsyncImage(model.repo.image(cover), null, Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            }
            // weight(1f) gives the text column all the width beside the cover, and a long name is
            // cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                AuthoredText(str(row, "name"), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The city name appears only when global is true, looked up from city_key through
                // Cities.
                if (global) Text(Cities.name(LocalContext.current, str(row, "city_key")), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    // public_photo_count is preferred, then photo_count, then 0. For example, a
                    // row with only photo_count 5 shows " 5".
                    Text(" " + row.optInt("public_photo_count", row.optInt("photo_count")), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Row {
            // Both buttons run their action through model.action and stay disabled while
            // model.busy is true.
            TextButton({ model.action { likeSpot(model, row) } }, Modifier.testTag("explore-like-$id"), enabled = !model.busy) { SpotLikeButtonContent(model, row) }
            TextButton({ model.action { saveSpot(model, row) } }, Modifier.testTag("explore-save-$id"), enabled = !model.busy) { SpotSaveButtonContent(model, row) }
        }
    }
}
