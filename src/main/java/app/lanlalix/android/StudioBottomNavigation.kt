/*
 * Draws a translucent, rounded bar with one icon button per visible tab, and reports taps through
 * onSelect with that tab's index. The caller owns the selected tab and passes it back in as tab.
 * This composable only tints the matching icon with the primary color.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun StudioBottomNavigation(tab: Int, onSelect: (Int) -> Unit) {
    // These lists and their indices must match those in StudioWorkspace, because the tab value
    // passed in and handed back through onSelect indexes both.
    val titles = listOf("tab.explore", "tab.plans", "tab.publish", "tab.me")
    val icons = listOf(Icons.Outlined.Map, Icons.Outlined.BookmarkBorder, LanlaLixIcons.publish, Icons.Outlined.AccountCircle)
    // These are indices into titles and icons, so both lists keep four entries while only three
    // buttons appear. If tab is 1, no icon is highlighted.
    val visibleTabs = listOf(0, 2, 3)
    // The 0.72 alpha lets page content drawn beneath the overlaid bar show through.
    Surface(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(40.dp))
            .testTag("floating-bottom-navigation"),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button's test tag comes from the title key, so index 2 gives "nav-tab.publish".
            visibleTabs.forEach { index ->
                Surface(
                    onClick = { onSelect(index) },
                    color = Color.Transparent,
                    modifier = Modifier.testTag("nav-${titles[index]}"),
                ) {
                    // There is no visible label, so the translated title serves as the icon's
                    // content description.
                    Icon(
                        icons[index],
                        t(titles[index]),
                        modifier = Modifier.padding(12.dp),
                        tint = if (tab == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
