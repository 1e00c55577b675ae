/*
 * Turns profile editor clicks into model actions and prepares a picked cover image as Base64 JPEG
 * text. Handlers either change local UI flags directly or queue suspend work through model.action.
 * The save button is enabled only when the draft passes the username and display name rules.
 * prepareProfileCover copies the source into a temporary cache file under a size cap, then decodes
 * and compresses it; the temporary file is deleted and the bitmap recycled even on failure.
 */
package app.lanlalix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun profileEditorCoverClick(model: LanlaLixModel, coverData: MutableState<String?>, crop: MutableState<Boolean>, coverPath: String?) {
    // When cover data is already loaded, cropping opens without a refetch; otherwise a null
    // coverPath is passed to fetchCover as an empty string.
    if (profileEditorCover(coverData) != null) setProfileEditorCrop(crop, true)
    else model.action { fetchCover(model, coverPath.orEmpty(), coverData, crop) }
}

@Composable
internal fun LazyItemScope.profileEditorSaveButton(model: LanlaLixModel, revision: MutableIntState, draft: MutableState<JSONObject>, avatar: MutableState<String?>, cover: MutableState<String?>, done: () -> Unit) {
    val username = str(profileEditorValue(draft), "username")
    val displayName = str(profileEditorValue(draft), "display_name").trim()
    // A blank username is accepted, but "ab" fails because 3 to 30 letters or digits are required.
    // Display names are trimmed first, so " Jo " passes as two characters. The button also stays
    // disabled while the model is busy.
    val valid = !model.busy && (username.isBlank() || username.matches(Regex("[A-Za-z0-9]{3,30}"))) && displayName.matches(Regex("[A-Za-z0-9._ -]{2,24}"))
    StudioPrimaryButton({ profileEditorSaveClick(model, done, revision, draft, avatar, cover) }, Modifier.fillMaxWidth(), valid) { Text(t("profile.save")) }
}

private fun profileEditorSaveClick(model: LanlaLixModel, done: () -> Unit, revision: MutableIntState, draft: MutableState<JSONObject>, avatar: MutableState<String?>, cover: MutableState<String?>) {
    model.action { saveProfile(model, done, revision, draft, avatar, cover) }
}

internal fun profileEditorDiscardClick(model: LanlaLixModel, discard: MutableState<Boolean>, done: () -> Unit, revision: MutableIntState) {
    // The discard flag is cleared before the review action is queued.
    setProfileEditorDiscard(discard, false)
    model.action { discardProfileReview(model, done, revision) }
}

internal fun profileEditorRegionSelected(model: LanlaLixModel, data: String, avatar: MutableState<String?>, avatarAnchor: MutableState<String?>, anchor: JSONObject) {
    model.action { applyCroppedAvatar(data, anchor, avatar, avatarAnchor) }
}

/** Copies the picked image, re-encodes it as JPEG, saves it to the editor media state and returns it Base64-encoded. */
suspend fun prepareProfileCover(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    val temp = java.io.File.createTempFile("profile-", ".image", context.cacheDir)
    try {
        // If the resolver returns a null stream, the copy is skipped and the call fails with
        // "Invalid image".
        context.contentResolver.openInputStream(uri)?.use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                // The running total spans all reads, so the cap applies to the whole stream rather
                // than to one buffer.
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Refuse sources larger than 100 MB.
                    require(total <= 100_000_000L)
                    output.write(buffer, 0, read)
                }
            }
        } ?: error("Invalid image")
        val bitmap = PhotoPreparation.decode(temp, 1800)
        try {
            // check throws if compression fails or the JPEG exceeds 5,000,000 bytes; the finally
            // block still recycles the bitmap.
            val bytes = java.io.ByteArrayOutputStream().also { check(bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)); check(it.size() <= 5_000_000) }.toByteArray()
            android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP).also { encoded ->
                EditorMediaState.save(context, encoded)
            }
        } finally { bitmap.recycle() }
    } finally { temp.delete() }
}
