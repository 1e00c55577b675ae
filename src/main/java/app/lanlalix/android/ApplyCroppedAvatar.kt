package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun applyCroppedAvatar(
    encoded: String,
    region: JSONObject,
    avatarDelegate: MutableState<String?>,
    avatarSourceDelegate: MutableState<String?>,
) {
    // If croppedAvatar throws, the avatar and its source both stay unchanged.
    avatarDelegate.value = croppedAvatar(
        encoded,
        region,
    )
    avatarSourceDelegate.value = null
}
