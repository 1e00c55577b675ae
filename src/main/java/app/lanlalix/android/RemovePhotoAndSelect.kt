package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * photos is the list before removal, so with 3 photos, removing index 2 selects new index 1.
 */
suspend fun removePhotoAndSelect(
    store: DraftStore,
    index: Int,
    photos: List<JSONObject>,
    draftState: MutableState<JSONObject>,
    selectedFileState: MutableState<String>,
) {
    draftState.value = store.remove(draftState.value, index)
    // Keep the selection at the same position, or on the new last photo when the last one was removed.
    selectedFileState.value = draftState.value.objects("photos")[index.coerceAtMost(photos.size - 2)].str("file")
}
