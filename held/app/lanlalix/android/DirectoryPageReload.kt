package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun reloadDirectoryPage(
    model: LanlaLixModel,
    country: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    loaded: MutableState<Boolean>
) {
    // Passes true only if the previous load did not fail.
    loadDirectoryPage(model, country, busy, failed, page, loaded, !failed.value)
}
