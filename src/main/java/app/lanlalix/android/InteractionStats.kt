/*
 * Shows an item's view, like and save counts as a row of three icon-and-number stats, reading the
 * counts from the item's JSON fields. The model decides, by kind and the item's "id", whether the
 * like and save icons appear filled, and a liked item's like stat turns red. A stat becomes a
 * button only when a matching callback is passed, and it is disabled while model.busy is set. With
 * onPhoto set, the row is white and only as wide as its content, for drawing over an image.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun InteractionStats(
    model: LanlaLixModel,
    kind: String,
    item: JSONObject,
    onPhoto: Boolean = false,
    onLike: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
) {
    // White when over a photo, otherwise the theme's primary color, unless the like stat overrides
    // it with red.
    val color = if (onPhoto) Color.White else MaterialTheme.colorScheme.primary
    val context = LocalContext.current
    Row(
        modifier = (if (onPhoto) Modifier.wrapContentWidth() else Modifier.fillMaxWidth()).testTag("interaction-stats"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each triple holds the icon, the JSON count key and whether to highlight; only the like
        // entry can be highlighted. Position matters, because index picks both the action and the
        // label below.
        listOf(
            Triple(Icons.Outlined.Visibility, "view_count", false),
            Triple(if (model.isLiked(kind, str(item, "id"))) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, "like_count", model.isLiked(kind, str(item, "id"))),
            Triple(if (model.isSaved(kind, str(item, "id"))) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder, "favorite_count", false),
        ).forEachIndexed { index, (icon, key, active) ->
            val action = when (index) {
                // The view stat at index 0 never gets an action.
                1 -> onLike
                2 -> onSave
                else -> null
            }
            // These label keys must stay in the same order as the triples above.
            val label = listOf("profile.sort.mostViewed", "profile.likes", "profile.saves")[index]
            // For example, like_count 12 gives the translated likes label, then " · 12". optInt
            // yields 0 when the key is missing.
            val a11yLabel = t(label) + " · " + item.optInt(key).toString()
            // Without a photo each stat takes an equal third of the full width.
            val modifier = if (onPhoto) Modifier else Modifier.weight(1f)
            // Once any callback is given, every stat is 48dp tall, including the view stat.
            Row(
                modifier = modifier
                    .height(if (onLike == null && onSave == null) 20.dp else 48.dp)
                    .testTag("stat-$key")
                    .semantics(mergeDescendants = true) { contentDescription = a11yLabel }
                    .then(
                        if (action != null) {
                            // Taps are ignored while the model is busy.
                            Modifier.clickable(
                                enabled = !model.busy,
                                role = Role.Button,
                                onClick = action,
                            )
                        } else {
                            Modifier
                        }
                    ),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description of its own, since the merged semantics above already
                // carry the spoken label.
                Icon(icon, null, Modifier.size(14.dp), tint = if (active) Color.Red else color)
                // compactCount shortens the number, and one unwrapped line keeps the row height
                // fixed.
                Text(
                    compactCount(context, item.optInt(key)),
                    color = if (active) Color.Red else color,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
