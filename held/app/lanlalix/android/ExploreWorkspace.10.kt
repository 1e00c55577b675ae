/*
 * Renders one spot, read straight from its JSON object, as a clickable summary beside approve and
 * reject buttons. Fields flow from the JSONObject into an image or fallback icon, text lines and a
 * photo count. Each button passes a repository call, keyed by the spot's id, to model.action. The
 * only state read from the model is busy, which gates both buttons.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
 * One spot as a tappable row with its cover, first topic, name, location and photo count,
 * followed by two action buttons that are disabled while the model is busy.
 */
@Composable
fun SpotRow(
    model: LanlaLixModel,
    spot: JSONObject,
    showCity: Boolean = false,
    directoryStyle: Boolean = false,
    onClick: () -> Unit,
) {
    // The outer row splits space between the weighted clickable summary and the fixed-width button
    // column, so the buttons always keep their natural width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick sits only on this inner row, so tapping approve or reject never also fires the
        // row's click handler.
        Row(
            Modifier
                .weight(1f)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        // "cover" wins when present; "cover_photo" is only consulted when "cover" is absent or not
        // an object.
        val cover = spot.optJSONObject("cover") ?: spot.optJSONObject("cover_photo")
        // An image is requested only when the cover has a non-blank id, so a cover object without
        // an id falls through to the icon.
        if (cover != null && str(cover, "id").isNotBlank()) {
            AsyncImage(
                model.repo.image(cover),
                null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .width(70.dp)
                    .height(82.dp)
                    .clip(RoundedCornerShape(10.dp)),
            )
        } else {
            // The fallback icon uses the same 70 by 82 dp box as the image, so rows line up
            // whether or not a cover exists.
            Icon(
                Icons.Outlined.LocationOn,
                null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.width(70.dp).height(82.dp),
            )
        }
        // The weight lets the text column shrink so each line ellipsizes instead of pushing the
        // buttons off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first topic is shown, as a translated "topic." key; with no topics this
            // line is omitted entirely.
            strings(spot, "topics").firstOrNull()?.let {
                Text(
                    t("topic.$it"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            AuthoredText(
                str(spot, "name"),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The test tag embeds the spot id, so tests can find the location line of a specific
            // row among many.
            Text(
                cityAndCountry(LocalContext.current, str(spot, "city_key")),
                modifier = Modifier.testTag("spot-row-location-" + str(spot, "id")),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier,
            ) {
                Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                // optInt with a fallback uses "photo_count" when "public_photo_count" is missing
                // or not numeric; e.g. only photo_count 5 shows "5", and neither key shows "0".
                Text(
                    spot.optInt("public_photo_count", spot.optInt("photo_count")).toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The spot id is read when the button is tapped, not when the row is composed, and the
            // call is handed to model.action as a block.
            TextButton(
                onClick = { model.action { model.repo.approveSpot(str(spot, "id")) } },
                enabled = !model.busy,
                contentPadding = PaddingValues(4.dp),
            ) {
                Text(t("spot.approve"))
            }
            TextButton(
                onClick = { model.action { model.repo.rejectSpot(str(spot, "id")) } },
                enabled = !model.busy,
                contentPadding = PaddingValues(4.dp),
            ) {
                Text(t("spot.reject"))
            }
        }
    }
}
