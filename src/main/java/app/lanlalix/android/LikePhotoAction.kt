package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Toggles the like on the photo, updates its like_count and refreshes the library. */
class LikePhotoAction(private val model: LanlaLixModel, private val work: MutableState<JSONObject>) {
    suspend operator fun invoke() {
        // Sends the opposite of the current liked state, so each call toggles.
        val response = model.repo.like("photo", str(work.value, "id"), !model.isLiked("photo", str(work.value, "id")))
        // Re-parsing yields a new object and leaves the old one untouched; a missing like_count
        // stores 0.
        work.value = JSONObject(work.value.toString()).put("like_count", response.optInt("like_count"))
        model.refreshLibrary()
    }
}
