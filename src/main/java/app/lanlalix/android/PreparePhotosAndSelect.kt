/*
 * Refreshes the draft's photos through the store, then selects the file at the given index.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun preparePhotosAndSelect(
    store: DraftStore,
    index: Int,
    draftState: MutableState<JSONObject>,
    selectedFileState: MutableState<String>,
) {
    draftState.value = store.preparePhotos(draftState.value)
    // An index past the end of the photos selects an empty file name.
    selectedFileState.value = draftState.value.objects("photos").getOrNull(index)?.str("file").orEmpty()
}
