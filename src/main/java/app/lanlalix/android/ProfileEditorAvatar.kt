/*
 * Handles the avatar and cover images of the profile editor. Picked images are read through the
 * content resolver, Base64-encoded inside model.action and stored in Compose state. The avatar
 * composable shows either those local bytes or the server image at avatarPath. Profile edits go
 * through profileEditorField, which swaps in a new JSONObject. avatarReady records whether an
 * image has loaded and decides whether the placeholder icon is drawn.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import org.json.JSONObject

// Picked avatar images become the source for the cropper.
internal fun onAvatarPicked(
    model: LanlaLixModel,
    context: Context,
    avatarSource: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri, as when the picker is dismissed, leaves the current avatar source untouched.
    if (uri != null) {
        model.action {
            // If openInputStream returns null, the source becomes null and clears any earlier
            // pick. NO_WRAP keeps the encoded string free of line breaks.
            avatarSource.value = context.contentResolver.openInputStream(uri)?.use {
                Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)
            }
        }
    }
}

// Picked cover images replace the current cover of the edited profile.
internal fun onCoverPicked(
    model: LanlaLixModel,
    context: Context,
    cover: MutableState<String?>,
    value: MutableState<JSONObject>,
    crop: MutableState<Boolean>,
    uri: Uri?,
) {
    if (uri != null) {
        model.action {
            val data = context.contentResolver.openInputStream(uri)?.use {
                Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)
            }
            // Unlike the avatar path, a failed read leaves cover, has_cover and crop all
            // unchanged.
            if (data != null) {
                cover.value = data
                profileEditorField(value, "has_cover", true)
                crop.value = false
            }
        }
    }
}

// Writes one field into a fresh copy of the edited profile, so the state sees a new value.
internal fun profileEditorField(draft: MutableState<JSONObject>, key: String, value: Any?) {
    // The toString round trip builds a new object. Calling put on the existing one would keep the
    // same reference, and the state would see no new value. Example: a draft {"name":"a"} with key
    // has_cover and true becomes a separate object {"name":"a","has_cover":true}.
    draft.value = JSONObject(draft.value.toString()).put(key, value)
}

// Round avatar of the profile editor; a placeholder icon shows until the image has loaded.
@Composable
internal fun ProfileEditorAvatar(
    model: LanlaLixModel,
    avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    avatarPath: String,
    avatarReady: MutableState<Boolean>,
    avatar: MutableState<String?>,
    value: MutableState<JSONObject>,
) {
    Box(
        modifier = Modifier
            .size(84.dp)
            .clip(CircleShape)
            .clickable(
                enabled = !model.busy,
                onClick = remember(avatarPicker) {
                    {
                        // The click handler is remembered per launcher, so it is not rebuilt on
                        // each recomposition. It is disabled while model.busy is true.
                        avatarPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    }
                },
            )
            .testTag("profile-editor-avatar"),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder stays until onSuccess sets avatarReady. onError clears it again, so a
        // failed load falls back to the icon.
        if (!avatarReady.value) {
            Icon(
                imageVector = Icons.Outlined.AccountCircle,
                contentDescription = t("profile.avatar"),
                modifier = Modifier.fillMaxSize(),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // An image is requested only when there is local data or the draft has has_avatar.
        // Otherwise only the icon is shown.
        if (avatar.value != null || value.value.optBoolean("has_avatar")) {
            // A freshly picked avatar is shown from its local data, otherwise from the server.
            val source: Any? = avatar.value?.let { Base64.decode(it, Base64.DEFAULT) }
                ?: model.repo.api.url(avatarPath)
            // The image is declared after the icon in the same Box, so it draws over it.
            // ContentScale.Crop fills the clipped circle.
            AsyncImage(
                model = source,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onSuccess = remember(avatarReady) {
                    { _: AsyncImagePainter.State.Success -> avatarReady.value = true }
                },
                onError = remember(avatarReady) {
                    { _: AsyncImagePainter.State.Error -> avatarReady.value = false }
                },
                contentScale = ContentScale.Crop,
            )
        }
    }
}
