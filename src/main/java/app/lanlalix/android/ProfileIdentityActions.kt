/*
 * Composables for a profile header: an action row, a centered stat and a bio. In the action row,
 * `own` picks the first button's role: it opens the "profileEdit" screen with an empty JSON
 * object, or toggles the user's saved state through `model.action`. An optional share button sends
 * the profile link. The saved state is read from `model.isSaved` while composing.
 */
package app.lanlalix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// The identity action row of a profile: an edit or save button and an optional share button.
@Composable
internal fun ProfileIdentityActions(
    model: LanlaLixModel,
    id: String,
    own: Boolean,
    open: (String, JSONObject) -> Unit,
    profileUrl: String,
    showShare: Boolean
) {
    // The context is read here during composition because composition locals cannot be read inside
    // the onClick lambda.
    val context = LocalContext.current
    // The test tag follows `own`, so tests can target the edit button and the save button
    // separately.
    IconButton(
        onClick = {
            if (own) open("profileEdit", JSONObject())
            else model.action { model.toggleSaved("user", id) }
        },
        modifier = Modifier.testTag(if (own) "profile-edit" else "profile-save-user")
    ) {
        // For someone else's profile, a saved user shows the filled bookmark and an unsaved one
        // shows the outline. The description text follows the same split on `own`.
        Icon(
            if (own) LanlaLixIcons.edit else if (model.isSaved("user", id)) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
            if (own) t("photographer.edit") else t("save"),
            Modifier.size(18.dp),
            Color.White
        )
    }
    if (showShare) {
        // If `profileUrl` is empty or only whitespace, the shared link is built from
        // `model.repo.segment(id)` instead.
        IconButton(
            onClick = {
                share(
                    context,
                    profileUrl.ifBlank { "https://photo-app.example/s/photographer/${model.repo.segment(id)}" }
                )
            },
            modifier = Modifier.testTag("profile-share")
        ) {
            Icon(LanlaLixIcons.Share, null, Modifier.size(18.dp), Color.White)
        }
    }
}

@Composable
private fun ProfileStat(label: String, value: String, modifier: Modifier = Modifier) {
    // Shows the value in large type above a small gray label, both centered, with 5dp between
    // them.
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(value, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(
            label,
            color = LanlaLixColors.MidGray,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun ProfileBio(value: String) {
    // Text past four lines is cut off, since no overflow setting is given.
    Text(
        value,
        Modifier.fillMaxWidth(),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
        maxLines = 4
    )
}
