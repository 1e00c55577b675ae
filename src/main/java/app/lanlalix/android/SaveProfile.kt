/*
 * Builds the profile body from the review version, whichever draft keys exist and any new avatar
 * or cover. It submits the body, reloads the signed-in account and closes.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveProfile(
    model: LanlaLixModel,
    onClose: () -> Unit,
    version: MutableIntState,
    draft: MutableState<JSONObject>,
    avatar: MutableState<String?>,
    cover: MutableState<String?>,
) {
    val body = json(
        "review_version" to version.intValue,
    )
    listOf(
        "display_name",
        "username",
        "bio",
        "location",
        "instagram_id",
        "xiaohongshu_id",
        "xiaohongshu_url",
        "cover_opacity",
        "show_saved",
        "show_liked",
        "remove_cover",
        "cover_crop",
    ).forEach {
        // Keys missing from the draft are left out of the body rather than sent as null.
        if (draft.value.has(it)) body.put(it, draft.value[it])
    }
    // A null avatar or cover adds no key.
    avatar.value?.let { body.put("avatar", it) }
    cover.value?.let { body.put("cover", it) }
    model.repo.submitProfile(body)
    model.signedIn(model.repo.me())
    model.changed()
    onClose()
}
