/*
 * Shows a Compose screen that edits the signed-in user's profile as a JSON draft. On first
 * composition it loads the pending review and the public profile into saveable state, and each
 * text field or switch writes back through a copying setter. Avatar and cover picks go through
 * media pickers and region editors that write into the same state holders handed to the helper
 * functions. Save and discard helpers also receive those holders. Image paths come from the review
 * endpoint when a review version exists, and otherwise from public URLs copied into the draft.
 */
package app.lanlalix.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ProfileEditor(model: LanlaLixModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // The draft is kept as a State object, not only as a delegate, so helpers such as the cover
    // picker and save button can read and replace it directly. jsonObjectSaver lets it survive
    // configuration changes.
    val draftState = rememberSaveable(stateSaver = jsonObjectSaver) { mutableStateOf(JSONObject()) }; var draft by draftState
    val versionState = rememberSaveable { mutableIntStateOf(0) }; var version by versionState
    // This uses plain remember, unlike its neighbours, so an open discard dialog does not survive
    // recreation of the screen.
    val discardingState = remember { mutableStateOf(false) }; var discarding by discardingState
    var canDiscard by rememberSaveable { mutableStateOf(false) }
    var loaded by rememberSaveable { mutableStateOf(false) }
    val avatarState = rememberSaveable(stateSaver = EditorMediaState.saver(context)) { mutableStateOf<String?>(null) }; var avatar by avatarState
    val coverState = rememberSaveable(stateSaver = EditorMediaState.saver(context)) { mutableStateOf<String?>(null) }; val cover by coverState
    val croppingState = rememberSaveable { mutableStateOf(false) }; var cropping by croppingState
    val avatarSourceState = rememberSaveable(stateSaver = EditorMediaState.saver(context)) { mutableStateOf<String?>(null) }; val avatarSource by avatarSourceState

    // Replaces the draft with an updated copy so the change is observed.
    fun field(key: String, value: Any?) {
        // The copy is built by serialising and reparsing the draft. Putting the value into the
        // existing object would leave the state holding the same instance, and no recomposition
        // would follow.
        draft = JSONObject(draft.toString()).put(key, value)
    }

    // Loads the pending review and the public profile once.
    LaunchedEffect(Unit) {
        // loaded is saveable, so after recreation the effect skips the network calls and keeps the
        // restored draft instead of overwriting unsaved edits.
        if (loaded) return@LaunchedEffect
        runCatching {
            val review = model.repo.profileReview()
            version = review.optInt("version")
            // For example, has_approved true with state "rejected" allows discarding, but
            // has_approved true with state "approved" does not.
            canDiscard = review.optBoolean("has_approved") && listOf("pending", "rejected")
                .contains(review.str("state"))
            // Prefers the proposed values, then the current ones, and falls back to an empty
            // object when the review has neither.
            draft = review.optJSONObject("proposed") ?: review.optJSONObject("current") ?: JSONObject()
            val current = model.repo.profile(model.user!!.getString("id"))
            // These keys are put into the freshly assigned draft in place. The screen only reads
            // them after loaded becomes true below.
            draft.put("_public_cover", current.str("cover_url"))
            draft.put("_public_avatar", current.str("avatar_url"))
            draft.put("show_saved", current.optBoolean("show_saved"))
            draft.put("show_liked", current.optBoolean("show_liked"))
            loaded = true
        }.onFailure {
            // runCatching would otherwise swallow coroutine cancellation. On any other failure
            // loaded stays false, the spinner remains, and this Unit-keyed effect does not run
            // again in the same composition.
            if (it is CancellationException) throw it
            model.error = errorKey(it)
        }
    }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { onAvatarPicked(model, context, avatarSourceState, it) }
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { onCoverPicked(model, context, coverState, draftState, croppingState, it) }
    // Returning early keeps the list and dialogs from reading a draft that lacks the loaded
    // fields.
    if (!loaded) {
        CircularProgressIndicator()
        return
    }
    val profileID = model.user!!.getString("id")
    // With version 3 and kind "cover", this yields "/api/profile-review/<segment>/cover?v=3". The
    // v parameter changes with each review version.
    fun reviewPath(kind: String) = "/api/profile-review/${model.repo.segment(profileID)}/$kind?v=$version"
    val coverPath = if (version > 0) reviewPath("cover") else draft.str("_public_cover")
    val avatarPath = if (version > 0) reviewPath("avatar") else draft.str("_public_avatar")
    // Keyed on both avatar and avatarPath, so the ready flag resets to false whenever either
    // changes.
    val avatarReady = remember(avatar, avatarPath) { mutableStateOf(false) }
    // For example, remove_cover true hides the cover even if a new one was picked. Otherwise, a
    // picked cover, has_cover or a non-blank public cover URL each counts as having a cover.
    val hasCover = !draft.optBoolean("remove_cover") &&
        (cover != null || draft.optBoolean("has_cover") || draft.str("_public_cover").isNotBlank())
    LazyColumn(
        Modifier.fillMaxSize().imePadding().testTag("profile-editor"),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item { Text(t("profile.edit"), style = MaterialTheme.typography.headlineSmall) }
        item {
            Text(t("profile.review.hint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        item {
            ProfileEditorAvatar(model, avatarPicker, avatarPath, avatarReady, avatarState, draftState)
        }
        item {
            StudioSection("profile.cover") { ProfileCoverSection(model, coverPicker, hasCover, coverState, croppingState, coverPath, draftState) }
        }
        item {
            // Input past 24 characters is cut off, not rejected.
            StudioField(
                draft.str("display_name"),
                { field("display_name", it.take(24)) },
                "android.profile_display_name",
                "profile.usernameRules",
            )
        }
        item {
            StudioField(
                draft.str("username"),
                { field("username", it.take(30)) },
                "android.profile_username",
                "android.profile_username_hint",
            )
            // The preview line appears only once the username is non-blank.
            if (draft.str("username").isNotBlank())
                Text("profiles.example/${draft.str("username")}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        item {
            StudioField(
                draft.str("bio"),
                { field("bio", it.take(160)) },
                "photographer.bio",
                minLines = 3,
            )
        }
        item { StudioField(draft.str("location"), { field("location", it.take(80)) }, "photographer.location") }
        item {
            StudioSection("Instagram") {
                StudioField(
                    draft.str("instagram_id"),
                    { field("instagram_id", it.trim().removePrefix("@").take(100)) },
                    "profile.instagramID",
                )
                Text(t("profile.instagramHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            StudioSection("profile.xhs") {
                StudioField(
                    draft.str("xiaohongshu_id"),
                    { field("xiaohongshu_id", it.take(100)) },
                    "profile.xhsID",
                )
                StudioField(
                    draft.str("xiaohongshu_url"),
                    { field("xiaohongshu_url", it.take(1000)) },
                    "profile.xhsURL",
                )
                Text(t("profile.xhsHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            StudioSection("profile.privacy") {
                Row(Modifier.heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("profile.showSaved"), Modifier.weight(1f))
                    Switch(
                        draft.optBoolean("show_saved"),
                        { field("show_saved", it) },
                    )
                }
                Row(Modifier.heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("profile.showLiked"), Modifier.weight(1f))
                    Switch(
                        draft.optBoolean("show_liked"),
                        { field("show_liked", it) },
                    )
                }
                Text(t("profile.privacyHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        item { StudioDivider() }
        // The discard button is offered only when the loaded review passed the canDiscard check.
        if (canDiscard) item { StudioSecondaryButton(onClick = { discarding = true }) { Text(t("profile.review.discard")) } }
        item { profileEditorSaveButton(model, versionState, draftState, avatarState, coverState, onClose) }
    }
    // Cancelling only closes the dialog. Confirming hands the discarding and version holders to
    // the discard helper along with onClose.
    if (discarding) {
        ConfirmAction("profile.review.discard", t("profile.review.discardHint"), { discarding = false }) {
            profileEditorDiscardClick(model, discardingState, onClose, versionState)
        }
    }
    // A pending avatar source opens the region editor. Dismissing it clears the source, while a
    // chosen region is passed on together with the avatar and source holders.
    avatarSource?.let { source ->
        CoverRegionEditor(source, { avatarSourceState.value = null }, { region -> profileEditorRegionSelected(model, source, avatarState, avatarSourceState, region) }, avatar = true)
    }
    cover?.let { path ->
        if (cropping) {
            // The chosen crop is stored in the draft under cover_crop through the copying setter,
            // and then the editor closes.
            CoverRegionEditor(path, { cropping = false }, {
                field("cover_crop", it)
                cropping = false
            })
        }
    }
}
