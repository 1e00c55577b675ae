/*
 * Builds one clickable feed tile for a photo from its JSON: a rounded square image, an optional
 * stats overlay, and caption and spot-name lines that are only added when not blank.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

/** A photo as a square tile with its caption and spot name below; [stats] lays its counts over the image. */
@Composable
fun WorkTile(model: LanlaLixModel, work: JSONObject, stats: Boolean, onClick: () -> Unit) {
    // The whole column is the click target, and its test tag carries the work id, so work "42" is
    // tagged "work-tile-42"; spacedBy puts 6 dp between the image box and each text line that is
    // present.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("work-tile-${work.str("id")}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // aspectRatio(1f) makes the box as tall as it is wide, and the surfaceVariant background
        // shows wherever the image does not cover it.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
            // Crop scales the image to cover the whole square and cuts off what overflows, so a
            // 1200 by 800 photo loses its left and right edges; the caption doubles as the content
            // description.
            AsyncImage(model.repo.image(work), work.str("caption"), contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            // The overlay is drawn after the image, so it sits on top, pinned 8 dp in from the
            // bottom-left corner.
            if (stats) Box(Modifier.align(Alignment.BottomStart).padding(8.dp)) { InteractionStats(model, "photo", work, onPhoto = true) }
        }
        // A blank caption adds no line at all rather than an empty one, and a long one stops after
        // two lines with an ellipsis.
        if (work.str("caption").isNotBlank()) AuthoredText(work.str("caption"), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (work.str("spot_name").isNotBlank()) Text(work.str("spot_name"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}
