/*
 * Stores the result of croppedAvatar for the encoded image and region as the avatar, then clears
 * the avatar source state.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun applyCroppedAvatar(
    encoded: String,
    region: JSONObject,
    avatar: MutableState<String?>,
    avatarSource: MutableState<String?>,
) {
    avatar.value = croppedAvatar(
        encoded,
        region,
    )
    avatarSource.value = null
}
