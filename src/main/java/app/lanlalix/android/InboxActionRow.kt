/*
 * Draws one inbox entry as a full-width tappable row: icon, title and unread badge, spaced 12 dp
 * apart and centred vertically.
 */
package app.lanlalix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** An inbox entry: an icon, a title (already translated) and its unread count; tapping opens it. */
@Composable
fun InboxActionRow(title: String, count: Int, icon: ImageVector, onClick: () -> Unit) {
    // heightIn keeps the row at least the theme's touch-target height even for a short title, and
    // clickable covers the whole row, not just the text.
    Row(
        Modifier.fillMaxWidth().heightIn(min = LanlaLixTheme.Layout.TouchTarget).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null contentDescription marks the icon as decorative, so only the title and count
        // carry meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the title all leftover width, which pushes the badge to the row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        InboxCountBadge(count)
    }
}
