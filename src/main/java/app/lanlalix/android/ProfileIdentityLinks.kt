/*
 * Renders up to three compact profile identity entries: a location label, an Instagram handle link
 * and a Xiaohongshu link. Each entry reads its text from the profile JSON held in a MutableState
 * during composition and appears only when its fields are not blank. The two link rows pass clicks
 * to openInstagramProfile and openXiaohongshuSearch with the same context, model and profile
 * state. All rows share a 48dp minimum height, a 10sp label style and the given foreground color
 * at reduced alpha.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Declared on FlowRowScope, so each entry is a separate item that the caller's flow row can wrap
 * onto a new line.
 */
@Composable
fun FlowRowScope.ProfileIdentityLinks(context: Context, model: LanlaLixModel, profile: MutableState<JSONObject>, foreground: Color) {
    // The location row has no click handler, and its 0.68 alpha makes it dimmer than the 0.88 used
    // by the link rows.
    if (!profile.value.str("location").isBlank()) {
        Row(modifier = Modifier.heightIn(min = 48.dp).testTag("profile-location"), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.LocationOn, contentDescription = null, modifier = Modifier.size(12.dp), tint = foreground.copy(.68f))
            AuthoredText(profile.value.str("location"), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 14.sp), color = foreground.copy(.68f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    if (!profile.value.str("instagram_id").isBlank()) {
        // The remember keys are the MutableState object itself, not its value, so edits to the
        // profile keep the same lambda; the handler gets the state and not a snapshot.
        val onInstagramClick = remember(context, model, profile) {
            { openInstagramProfile(context, model, profile) }
        }
        Row(modifier = Modifier.clickable(onClick = onInstagramClick).heightIn(min = 48.dp).testTag("profile-instagram"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.instagram), contentDescription = null, modifier = Modifier.size(14.dp), tint = foreground.copy(.88f))
            // weight(1f, fill = false) limits the text to the width left over, so a long handle is
            // ellipsized and the trailing arrow stays visible.
            Text(
                "@" + profile.value.str("instagram_id"),
                modifier = Modifier.weight(1f, fill = false),
                color = foreground.copy(.88f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 14.sp)
            )
            Icon(Icons.Outlined.NorthEast, contentDescription = null, modifier = Modifier.size(9.dp), tint = foreground.copy(.88f))
        }
    }
    // Shown when either the Xiaohongshu id or its URL is present
    if (!(profile.value.str("xiaohongshu_id").isBlank() && profile.value.str("xiaohongshu_url").isBlank())) {
        // The keys are the same as above in a different order, which doesn't change when the
        // lambda is recreated.
        val onXiaohongshuClick = remember(context, profile, model) {
            { openXiaohongshuSearch(context, profile, model) }
        }
        Row(modifier = Modifier.clickable(onClick = onXiaohongshuClick).heightIn(min = 48.dp).testTag("profile-xiaohongshu"), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // For id "abc" this shows the profile.xhs label followed by " · abc"; with only the
            // URL set, the label stands alone.
            Text(
                t("profile.xhs") + profile.value.str("xiaohongshu_id").takeIf { it.isNotBlank() }?.let { value -> " · $value" }.orEmpty(),
                modifier = Modifier.weight(1f, fill = false),
                color = foreground.copy(.88f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 14.sp)
            )
            Icon(Icons.Outlined.NorthEast, contentDescription = null, modifier = Modifier.size(9.dp), tint = foreground.copy(.88f))
        }
    }
}
