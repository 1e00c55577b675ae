package app.lanlalix.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import org.json.JSONObject

private val ProfileCityGold = Color(0xFFFAB86E)
private val ProfileSpotCyan = Color(0xFF00C0E8)

@Composable
fun ProfileWorkspace(model: LanlaLixModel, id: String, open: (String,JSONObject)->Unit, onClose: (()->Unit)? = null) {
    val me = model.user; val own = id == me?.str("id"); val context=LocalContext.current
    // Reminder timestamps are stored per profile id. A missing entry reads as 0, so the elapsed
    // time spans the whole epoch and the reminder shows.
    val prefs = remember { context.getSharedPreferences("profile-reminders", Context.MODE_PRIVATE) }
    // The review reminder counts as dismissed for a week after it was last acted on.
    val reminderDismissed = remember(id) { mutableStateOf(System.currentTimeMillis()-prefs.getLong(id,0L)<7*24*60*60*1000L) }
    var review by rememberSaveable(id) { mutableStateOf("") }; var profile by rememberSaveable(id, stateSaver=draftJsonSaver) { mutableStateOf(JSONObject()) }; var section by rememberSaveable(id) { mutableStateOf("notes") }; var biographyExpanded by rememberSaveable(id) { mutableStateOf(false) }
    // Both effects rethrow CancellationException so that a change of id, own or revision cancels
    // the old request instead of reporting it as an error. A failed review lookup is ignored and
    // leaves the state empty.
    LaunchedEffect(id, model.revision) { runCatching { profile = model.repo.api.request("/api/public/users/${model.repo.segment(id)}?compact=true") as JSONObject }.onFailure{ if (it is CancellationException) throw it; model.setError(it.errorKey())} }; LaunchedEffect(id, own, model.revision) { if(own) runCatching { review=model.repo.profileReview().str("state") }.onFailure { if (it is CancellationException) throw it } }
    Column(Modifier.fillMaxSize()) {
        // The toolbar exists only when a close action is given. Until the profile loads, an own
        // profile takes its title from the signed-in user.
        onClose?.let { DetailToolbar(it, profile.str("profile_url").takeUnless(String::isNullOrBlank)?:"https://photos.example/s/photographer/${model.repo.segment(id)}", true, if(!own){{open("post",JSONObject().put("id",id).put("tab","photo"))}}else null, if(!own){{open("post",JSONObject().put("id",id).put("tab","exposure"))}}else null, profile.str("display_name").ifBlank{if(own)me?.str("display_name").orEmpty() else ""}) }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Compact means a wide but short window, such as a phone in landscape.
            val compact = maxHeight < 500.dp && maxWidth >= 600.dp
            // Expandability is reset with the layout mode because the line limit changes with it.
            // Normal layouts allow 6 lines, compact ones 3, and compact ones under 400dp high
            // allow 2.
            val bioLines = if(!compact) 6 else if(maxHeight < 400.dp) 2 else 3; val canExpandBio = remember(id, compact) { mutableStateOf(false) }
            @Composable fun identity() {
                Column(if (compact) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=12.dp), Arrangement.spacedBy(8.dp)) {
                // The literal text "null" is treated as no username.
                Row(verticalAlignment= Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(12.dp)) { AuthorAvatar(profile, profile.str("display_name").ifBlank{"Profile"}, 56.dp); Column(Modifier.weight(1f)) { Text(profile.str("display_name").ifBlank { "Profile" }, style=MaterialTheme.typography.titleLarge, maxLines=1, overflow=TextOverflow.Ellipsis); profile.str("username").takeIf{it.isNotBlank()&&it!="null"}?.let{Text("@$it",style=MaterialTheme.typography.bodyMedium, color=MaterialTheme.colorScheme.primary)} } }
                // A hidden home city shows only the region and is not turned into a map link.
                val location = if (profile.optBoolean("hide_home_city")) profile.str("region_name") else listOf(profile.str("city_name"), profile.str("region_name")).filter(String::isNotBlank).joinToString(", ").ifBlank{"Unknown City"}
                // startActivity throws when no app handles the view intent, so failures are
                // swallowed. Uri.encode escapes the comma and spaces in the location.
                if(profile.optBoolean("hide_home_city")) Text(profile.str("region_name").ifBlank{location}, style=MaterialTheme.typography.bodyMedium, maxLines=2, overflow=TextOverflow.Ellipsis) else Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(3.dp), modifier = Modifier.clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(location)}"))) } }) { Icon(Icons.Default.LocationOn,null,Modifier.size(16.dp),tint=ProfileCityGold); Text(location,style=MaterialTheme.typography.bodyMedium, color=MaterialTheme.colorScheme.primary, textDecoration=TextDecoration.Underline, maxLines=2, overflow=TextOverflow.Ellipsis) }
                // Descendants are merged so the bio reads as one button. The click action is only
                // exposed once the text is known to overflow.
                Column(Modifier.fillMaxWidth().semantics(mergeDescendants=true) { role=Role.Button; if(canExpandBio.value) onClick(label=if(biographyExpanded) "Collapse biography" else "Expand biography"){biographyExpanded=!biographyExpanded;true}; contentDescription=if(biographyExpanded) "Biography, expanded" else "Biography, collapsed" }) {
                    // Overflow is measured only while collapsed. Expanded text never overflows,
                    // and measuring it then would hide the "Show less" control.
                    Text(profile.str("bio"), style=MaterialTheme.typography.bodySmall.copy(lineHeight=18.sp), maxLines=if(biographyExpanded) Int.MAX_VALUE else bioLines, overflow=TextOverflow.Ellipsis, color=MaterialTheme.colorScheme.onSurface.copy(0.68f), modifier=Modifier.fillMaxWidth(), onTextLayout={value -> if(!biographyExpanded) canExpandBio.value=value.hasVisualOverflow})
                    if(canExpandBio.value) Text(if(biographyExpanded) "Show less" else "Show more", color=MaterialTheme.colorScheme.primary, style=MaterialTheme.typography.labelSmall, fontWeight=FontWeight.SemiBold) }
                if(profile.optBoolean("hide_equipment_data")) Text("Equipment is hidden", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodyMedium) else ProfileEquipmentChips(profile.strings("favorite_cameras"), profile.strings("favorite_lenses"))
                if(own) {
                    // The time is recorded before navigating, so the card stays hidden for a week
                    // even if the review screen is left without finishing.
                    ProfileReviewCard(review, reminderDismissed.value) { cooldown -> prefs.edit().putLong(id, System.currentTimeMillis()).apply(); reminderDismissed.value = true; open("profile_review", JSONObject().put("date", review).put("cooldown_days", cooldown)) }
                } else if (profile.optBoolean("show_exposure_stats", true)) {
                    // The tapped tile's label decides whether only published posts are shown.
                    ActivityCard("EXPOSURE STATISTICS", null, profile.optInt("media_count").toString(), "Published", profile.optInt("liked_media_count").toString(), "Like saved") { if(it=="Published")open("put_on_show",JSONObject().put("user",profile).put("posts_only",true)) else open("put_on_show",JSONObject().put("user",profile).put("posts_only",false)) }
                } else Text("Exposure statistics are hidden", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodyMedium)
            } }
            @Composable fun collection(header: (@Composable () -> Unit)?) { FeedScreen(model,open,if(own) "mine" else "creator","grid",10,section,userUuid=id,embedded=true,header=header) }
            // Wide but short screens show the identity pane beside the collection instead of above it.
            if (compact) {
                Row(verticalAlignment = Alignment.Top) {
                    // The side pane scrolls on its own because it is not part of the feed.
                    Column(Modifier.width(250.dp).fillMaxHeight().verticalScroll(rememberScrollState())) { identity() }
                    Box(Modifier.weight(1f)) { collection(null) }
                }
            } else {
                // Passing identity as the header lets it scroll away with the grid.
                collection { identity() }
            }
        }
    }
}
