package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Toggles the save on the photo, updates its favorite_count and refreshes the library. */
class SavePhotoAction(private val model: LanlaLixModel, private val work: MutableState<JSONObject>) {
    suspend operator fun invoke() {
        // Sends the opposite of the current saved state, so each call toggles.
        val response = model.repo.save("photo", str(work.value, "id"), !model.isSaved("photo", str(work.value, "id")))
        // Re-parsing yields a new object and leaves the old one untouched; a missing
        // favorite_count stores 0.
        work.value = JSONObject(work.value.toString()).put("favorite_count", response.optInt("favorite_count"))
        model.refreshLibrary()
    }
}
