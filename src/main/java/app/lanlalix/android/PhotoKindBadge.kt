/*
 * Draws a small pill over an image with a photo-library icon and the photo count, but only when
 * the count is above one.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Marks an album with its number of photos; a single photo gets no badge. */
@Composable
fun PhotoKindBadge(count: Int, modifier: Modifier = Modifier) {
    // Zero, negative and single counts draw nothing, so callers can pass any count.
    // RoundedCornerShape(50) rounds by half the shorter side, which gives a pill. The translucent
    // black sits behind the white icon and text.
    if (count > 1) Surface(modifier.testTag("photo-kind-album"), shape = RoundedCornerShape(50), color = Color.Black.copy(alpha = 0.55f)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
            // The icon has a null description, so accessibility services announce only the count
            // text.
            Icon(Icons.Outlined.PhotoLibrary, null, Modifier.size(14.dp), tint = Color.White)
            Text(count.toString(), color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    }
}
