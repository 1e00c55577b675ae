package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun StudioBottomNavigation(tab: Int, onSelect: (Int) -> Unit) {
    // Keeps positions in the full tabs list rather than the filtered list, so icons[index],
    // onSelect(index) and the tab comparison use the same index even when tabs are hidden. tabs
    // and icons must stay parallel.
    val visibleTabs = tabs.indices.filter { tabs[it] in visibleWorkspaceTabs }
    Surface {
        Row(
            modifier = Modifier
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.10f),
                            Color.Transparent
                        )
                    )
                )
                .padding(4.dp)
        ) {
            // One selectable column per visible tab, highlighted when it is the current one.
            visibleTabs.forEach { index ->
                val title = tabs[index]
                // If tab names a tab that is filtered out, no column is highlighted.
                val selected = tab == index
                // weight(1f) splits the row equally among visible tabs. heightIn keeps each target
                // at least 48dp tall however short the label is.
                Column(
                    modifier = Modifier
                        .testTag("navigation-$title")
                        .weight(1f)
                        .clip(RoundedCornerShape(32.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f)
                            else Color.Transparent
                        )
                        .selectable(
                            selected = selected,
                            onClick = { onSelect(index) },
                            role = Role.Tab
                        )
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 2.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        icons[index],
                        contentDescription = t(title),
                        modifier = Modifier.size(26.dp),
                        tint = if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface
                    )
                    // Long titles wrap to two centred lines, then end in an ellipsis, so narrow
                    // columns never grow taller than two lines of text.
                    Text(
                        t(title),
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
