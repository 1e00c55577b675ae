/*
 * Renders a profile header as one Compose layout: a dark box with an optional cover image and a
 * gradient behind a column of identity rows. Every value comes from the profile JSONObject held in
 * a MutableState, so replacing that object recomposes the card. The caller owns the expanded,
 * biographyOverflow and profileReminderDismissed states, which this function both reads and
 * writes. Taps that navigate call open with a destination name and a JSONObject argument. The
 * compact flag shrinks padding and the avatar, and moves the action buttons from the name row to a
 * row at the bottom.
 */
package app.lanlalix.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.PendingActions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.text.NumberFormat
import org.json.JSONObject

/** Identity card of a profile: cover, avatar, name, review status, bio, contact line, statistics and the
 *  completion prompt. */
@Composable internal fun profileIdentity(
    model: LanlaLixModel, compact: Boolean, profile: MutableState<JSONObject>,
    own: Boolean, open: (String, JSONObject) -> Unit,
    expanded: MutableState<Boolean>, reviewState: MutableState<String>, id: String,
    onClose: (() -> Unit)?, biographyOverflow: MutableState<Boolean>, biographyLines: Int,
    context: Context, profileReminderDismissed: MutableState<Boolean>, reminderPrefs: SharedPreferences) {
    val white = Color.White
    Box(Modifier.fillMaxWidth().background(Color(0xFF0B1117)), contentAlignment = Alignment.TopStart) {
        // The cover is drawn only when cover_url is non-blank. Its opacity comes from
        // cover_opacity, which defaults to 0.35 when the key is missing and is clamped to 0..1, so
        // a stored 1.4 draws at 1.0. optJSONObject yields null when cover_crop is absent.
        if (profile.value.str("cover_url").isNotBlank()) RegionImage(model.repo.api.url(profile.value.str("cover_url")), profile.value.optJSONObject("cover_crop"), Modifier.matchParentSize().alpha(profile.value.optDouble("cover_opacity", 0.35).toFloat().coerceIn(0f, 1f)))
        // Box draws its children in order, so this gradient sits above the cover and below the
        // text column. It goes from fully transparent at the top to 25% black at the bottom.
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.25f)))))
        Column(Modifier.padding(horizontal = 20.dp, vertical = if (compact) 12.dp else 16.dp).testTag("profile-identity"),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp), horizontalAlignment = Alignment.Start) {
            // Shown only on the user's own profile, and only for the three listed review states.
            // The label key is built from the state, so "pending" looks up
            // "profile.review.state.pending". The 48dp minimum height keeps the tap target usable.
            // A tap opens profileEdit with an empty argument object.
            if (own && reviewState.value in listOf("pending", "rejected", "draft")) Row(Modifier.clickable { open("profileEdit", JSONObject()) }.heightIn(min = 48.dp).testTag("profile-review-status"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.PendingActions, null, Modifier.size(16.dp), tint = ProfileCityGold)
                Text(t("profile.review.state.${reviewState.value}"), color = ProfileCityGold, style = MaterialTheme.typography.labelMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The avatar circle is 44dp when compact and 60dp otherwise. Only the user's own
                // avatar gets the tap-to-edit handler and the 1.5dp border.
                Box(Modifier.size(if (compact) 44.dp else 60.dp).clip(CircleShape).then(if (own) Modifier.clickable { open("profileEdit", JSONObject()) }.border(1.5.dp, white.copy(alpha = 0.7f), CircleShape) else Modifier).testTag("profile-avatar")) {
                    Icon(Icons.Filled.AccountCircle, null, Modifier.fillMaxSize(), tint = white.copy(alpha = 0.9f))
                    // The image draws over the placeholder icon declared above it, so the icon
                    // stays visible wherever the image has not drawn. On the user's own profile it
                    // is inset by 1.5dp so the border remains visible. The id goes through
                    // model.repo.segment before it is placed in the URL path.
                    AsyncImage(model.repo.api.url("/api/public/users/${model.repo.segment(id)}/avatar"), t("profile.avatar"), Modifier.fillMaxSize().padding(if (own) 1.5.dp else 0.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // If display_name is blank, the signed-in user's name is used, but only on the
                    // user's own profile. Otherwise the text is empty.
                    Text(profile.value.str("display_name").ifBlank { if (own) model.user?.str("display_name") ?: "" else "" }, Modifier.testTag("profile-name"), color = white, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp, lineHeight = 23.sp))
                    // An em dash stands in when public_id is blank.
                    val publicId = profile.value.str("public_id"); Text("ID · ${publicId.ifBlank { "—" }}", Modifier.testTag("profile-account-id"), color = white.copy(alpha = 0.8f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace, fontSize = 11.sp))
                    // The badge row appears only when either count is positive. optInt gives 0 for
                    // a missing key, so a profile lacking both keys shows no badges.
                    if (profile.value.optInt("pioneer_city_count") > 0 || profile.value.optInt("spot_count") > 0) FlowRow(Modifier.fillMaxWidth().testTag("profile-contribution-badges"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) { ProfileBadges(open, profile) }
                }
                if (!compact) ProfileIdentityActions(model, id, own, open, profile.value.str("profile_url"), own && onClose == null)
            }
            if (profile.value.str("bio").isNotBlank()) {
                // The biography is clickable when it is expanded (so it can be collapsed) or when
                // the collapsed text overflowed. Short text that fits in biographyLines never
                // becomes a toggle.
                val expandable = expanded.value || biographyOverflow.value
                Row(Modifier.fillMaxWidth().clickable(enabled = expandable) { expanded.value = !expanded.value }.heightIn(min = 48.dp).testTag("profile-biography"), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When expanded, the text has no line limit; otherwise it is capped at
                    // biographyLines. Overflow is recorded only from the collapsed layout. An
                    // expanded layout never overflows, so its result would say nothing about
                    // whether the collapsed text is cut.
                    AuthoredText(profile.value.str("bio"), Modifier.weight(1f), MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, lineHeight = 18.sp), white.copy(alpha = 0.88f), if (expanded.value) Int.MAX_VALUE else biographyLines, TextOverflow.Ellipsis) { if (!expanded.value) biographyOverflow.value = it.hasVisualOverflow }
                    if (expanded.value || biographyOverflow.value) Icon(if (expanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, if (expanded.value) t("profile.bioCollapse") else t("profile.bioExpand"), Modifier.size(16.dp), tint = white.copy(alpha = 0.65f))
                }
            }
            // The contact entries come from ProfileIdentityLinks and wrap onto further lines when
            // they do not fit the width.
            FlowRow(Modifier.testTag("profile-contact-line"), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(0.dp), itemVerticalAlignment = Alignment.CenterVertically) { ProfileIdentityLinks(context, model, profile, white) }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Four statistics share the width equally through weight(1f). Favorites are
                // tappable only on the user's own profile. Spots are tappable on any profile and
                // open userSpots with this id. An empty profile object (length 0) shows "—"
                // instead of numbers. Otherwise each count is formatted for the first configured
                // locale, so 12345 reads "12,345" in English and a missing key reads 0. "tnum"
                // selects tabular figures so the digits keep equal widths.
                HorizontalDivider(color = white.copy(alpha = 0.14f), thickness = 0.5.dp); Row(Modifier.fillMaxWidth().padding(top = 10.dp).testTag("profile-statistics"), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { listOf("photo_count" to "profile.works", "spot_count" to "profile.spots", "like_count" to "profile.likes", "favorite_count" to "profile.saves").forEach { (key, labelKey) -> Column(Modifier.weight(1f).then(if (own && key == "favorite_count") Modifier.clickable { openInteractionsFor(open, id) } else if (key == "spot_count") Modifier.clickable { open("userSpots", JSONObject().put("id", id)) } else Modifier), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(if (profile.value.length() == 0) "—" else NumberFormat.getIntegerInstance(LocalConfiguration.current.locales[0]).format(profile.value.optInt(key)), color = white, style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, lineHeight = 21.sp, fontFeatureSettings = "tnum")); Text(t(labelKey), color = white.copy(alpha = 0.7f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 14.sp)) } } }
            }
            // Prompt to complete the profile: own loaded profile, all basic fields empty, and the reminder not dismissed.
            if (own && profile.value.length() > 0 && !profileReminderDismissed.value && listOf("bio", "location", "cover_url", "instagram_id", "xiaohongshu_id", "xiaohongshu_url").all { profile.value.str(it).isBlank() }) Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { Text(t("profile.completeHint"), color = white, style = MaterialTheme.typography.bodySmall); Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { TextButton({ open("profileEdit", JSONObject()) }) { Text(t("photographer.edit"), color = white) }; Spacer(Modifier.weight(1f)); TextButton({ dismissProfileReminder(reminderPrefs, id, profileReminderDismissed) }) { Text(t("upgrade.later"), color = white) } } }
            // In compact mode the actions row moves here, aligned to the end. The name row skips
            // it when compact is true.
            if (compact) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { ProfileIdentityActions(model, id, own, open, profile.value.str("profile_url"), own && onClose == null) }
        }
    }
}
