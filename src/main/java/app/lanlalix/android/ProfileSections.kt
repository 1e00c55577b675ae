/*
 * Draws a profile's primary tab strip (notes, saved, liked) above a divider. The chosen tab is
 * read from and written to the shared section state, so whatever the caller shows for that section
 * changes when a tab is clicked. The profile JSON only decides whether the saved and liked tabs
 * are shared. Small private helpers wrap those state reads and writes, and count formats a number
 * for display with a floor and a cap.
 */
package app.lanlalix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun profileSections(own: Boolean, section: MutableState<String>, profile: MutableState<JSONObject>) {
    Column(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .height(IntrinsicSize.Min)
                .testTag("profile-primary-tabs"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each pair holds the section key stored in the state and the translation key passed
            // to t, so the first value must match what readers of the section state expect.
            listOf("notes" to "profile.tab.notes", "saved" to "profile.tab.saved", "liked" to "profile.tab.liked").forEach { (key, labelKey) ->
                // Saved and liked tabs of other users can only be opened when the profile shares them
                val visible = key == "notes" || profileValue(profile).optBoolean(if (key == "saved") "show_saved" else "show_liked")
                // The owner can open every tab. For others, notes is always open and saved or
                // liked opens only when its flag is true; optBoolean gives false for a missing
                // key, so a profile without show_liked keeps liked disabled.
                val enabled = own || visible
                // weight(1f) splits the row into three equal widths, and fillMaxHeight together
                // with the row's IntrinsicSize.Min height gives every tab the height of the
                // tallest label, so the indicators line up at the bottom. A disabled tab ignores
                // clicks and leaves the section unchanged.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = sectionValue(section) == key,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { onSectionSelected(key, section) }
                        )
                        .heightIn(min = 50.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 4.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The disabled colour is checked first, so a faded tab never shows the
                        // selected colour. Weight with fill = false lets a long label shrink to
                        // leave room for the icon, wrapping to two lines and then ending in an
                        // ellipsis.
                        Text(
                            t(labelKey),
                            modifier = Modifier.weight(1f, fill = false),
                            color = if (!enabled) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                                else if (sectionValue(section) == key) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                        )
                        // The eye icon shows whether the tab is shared, even on the owner's own
                        // profile, where the tab stays enabled either way.
                        if (key != "notes") {
                            Icon(
                                imageVector = if (visible) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The 24 by 3 dp indicator is always laid out and only turns transparent when
                    // the tab is not selected, so switching tabs never changes the tab height.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .size(24.dp, 3.dp)
                            .background(if (sectionValue(section) == key) MaterialTheme.colorScheme.primary else Color.Transparent)
                    )
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
    }
}

private fun sectionValue(section: MutableState<String>): String = section.value
/**
 * Writing the state triggers recomposition of every reader of section, which is how the selection
 * moves.
 */
private fun onSectionSelected(value: String, section: MutableState<String>) {
    section.value = value
}
private fun profileValue(profile: MutableState<JSONObject>): JSONObject = profile.value
/**
 * Negative values and zero show "0", 42 shows "42", and 9999 or more shows the capped "9999^".
 */
private fun count(value: Int): String = when {
    value <= 0 -> "0"
    value >= 9999 -> "9999^"
    else -> value.toString()
}
