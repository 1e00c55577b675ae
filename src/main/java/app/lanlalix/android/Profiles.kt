/*
 * Shows a user's profile screen by fetching the public profile JSON for the given id and, on the
 * signed-in user's own profile, its review state, then laying out an identity pane and a
 * collection pane. Both fetches rerun whenever id or model.revision changes. Profile errors other
 * than cancellation land in model.error, while review failures are dropped. Navigation leaves
 * through open with a route name and JSON arguments, and the toolbar appears only when onClose is
 * supplied.
 */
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

private val ProfileSpotCyan = Color(0xFF00C0E8)

@Composable
fun ProfileWorkspace(model: LanlaLixModel, id: String, open: (String,JSONObject)->Unit, onClose: (()->Unit)? = null) {
    // With no signed-in user, me?.str gives null, so own is false.
    val me = model.user; val own = id == me?.str("id"); val context=LocalContext.current
    val prefs = remember { context.getSharedPreferences("profile-reminders", Context.MODE_PRIVATE) }
    // The review reminder counts as dismissed for a week after it was last acted on.
    val reminderDismissed = remember(id) { mutableStateOf(System.currentTimeMillis()-prefs.getLong(id,0L)<7*24*60*60*1000L) }
    // All four states are keyed by id, so opening another profile resets them, with section
    // starting at "notes"; profile needs jsonObjectSaver to be saved as a JSONObject.
    val review = rememberSaveable(id) { mutableStateOf("") }; val profile = rememberSaveable(id, stateSaver=jsonObjectSaver) { mutableStateOf(JSONObject()) }; val section = rememberSaveable(id) { mutableStateOf("notes") }; val biographyExpanded = rememberSaveable(id) { mutableStateOf(false) }
    // Cancellation is rethrown so a restarted effect stops quietly instead of being reported as an
    // error.
    LaunchedEffect(id, model.revision) { runCatching { profile.value = model.repo.api.request("/api/public/users/${model.repo.segment(id)}?compact=true") }.onFailure{ if (it is CancellationException) throw it; model.error = errorKey(it)} }; LaunchedEffect(id, own, model.revision) { if(own) runCatching { review.value=model.repo.profileReview().str("state") }.onFailure { if (it is CancellationException) throw it } }
    Column(Modifier.fillMaxSize()) {
        // Report and block actions are only passed for other users' profiles; the title falls back
        // to the signed-in user's own display_name while the fetched profile has none.
        onClose?.let { DetailToolbar(it, profile.value.str("profile_url").takeUnless(String::isNullOrBlank)?:"https://photos.example/s/photographer/${model.repo.segment(id)}", true, if(!own){{open("report",JSONObject().put("kind","user").put("id",id))}}else null, if(!own){{open("blockUser",JSONObject().put("id",id))}}else null, profile.value.str("display_name").ifBlank{if(own)me?.str("display_name").orEmpty() else ""}) }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // For example 800×450 dp is compact, but 400×450 dp is not because the width is under
            // 600 dp.
            val compact = maxHeight < 500.dp && maxWidth >= 600.dp
            // The biography gets 6 lines when stacked, otherwise 2 below 400 dp of height or 3
            // above it; canExpandBio resets when id or layout changes.
            val bioLines = if(!compact) 6 else if(maxHeight < 400.dp) 2 else 3; val canExpandBio = remember(id, compact) { mutableStateOf(false) }
            // Local helpers let both layouts pass the same long argument lists.
            @Composable fun identity() { profileIdentity(model, compact, profile, own, open, biographyExpanded, review, id, onClose, canExpandBio, bioLines, context, reminderDismissed, prefs) }
            @Composable fun collection(header: (@Composable () -> Unit)?) { profileWorkspaceCollection(model, own, id, open, section, profile, header ?: {}) }
            // Wide but short screens show the identity pane beside the collection instead of above it.
            if (compact) {
                Row(verticalAlignment = Alignment.Top) {
                    // The side pane has a fixed width and scrolls on its own.
                    Column(Modifier.width(250.dp).fillMaxHeight().verticalScroll(rememberScrollState())) { identity() }
                    Box(Modifier.weight(1f)) { collection(null) }
                }
            } else {
                // Here identity is passed as the collection's header, so it scrolls together with
                // the collection.
                collection { identity() }
            }
        }
    }
}
