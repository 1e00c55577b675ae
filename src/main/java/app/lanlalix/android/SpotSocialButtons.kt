/*
 * Renders the inner content of a spot row's like and save buttons. Each function asks the model
 * whether this spot's id is liked or saved, shows a filled or outlined icon to match, and follows
 * it with a compact count taken from the spot JSON. They emit only an Icon and a Text, so the
 * enclosing button lays them out.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of a spot row's like button: icon plus compact like count.
@Composable
internal fun SpotLikeButtonContent(model: LanlaLixModel, spot: JSONObject) {
    // The liked state is looked up under the "spot" kind, so it switches both the icon and its red
    // tint.
    val isLiked = model.isLiked("spot", spot.str("id"))
    Icon(
        if (isLiked) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = t("social.likeSpot"),
        modifier = Modifier.size(18.dp),
        tint = if (isLiked) Color.Red else MaterialTheme.colorScheme.primary
    )
    // optInt yields 0 when "like_count" is missing or not numeric. The leading space separates the
    // count from the icon.
    Text(" " + compactCount(LocalContext.current, spot.optInt("like_count")), style = MaterialTheme.typography.labelSmall)
}

// Content of a spot row's save button: icon plus compact favorite count.
@Composable
internal fun SpotSaveButtonContent(model: LanlaLixModel, spot: JSONObject) {
    val isSaved = model.isSaved("spot", spot.str("id"))
    // No tint is set here, so unlike the like icon, the saved state changes only the icon shape.
    Icon(
        if (isSaved) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = t("save"),
        modifier = Modifier.size(18.dp)
    )
    // The count shown comes from "favorite_count", with 0 when that key is absent.
    Text(" " + compactCount(LocalContext.current, spot.optInt("favorite_count")), style = MaterialTheme.typography.labelSmall)
}
