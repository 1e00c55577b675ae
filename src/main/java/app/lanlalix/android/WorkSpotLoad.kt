package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Opens the already loaded spot, or fetches it by the work's spot id first.
internal suspend fun workSpotLoad(
    onOpen: (String, JSONObject?) -> Unit,
    model: LanlaLixModel,
    work: JSONObject,
    spotState: MutableState<JSONObject?>,
) {
    // An already loaded spot skips the repository call; only a null value triggers loading.
    onOpen("spot", spotState.value ?: model.repo.spot(work.str("spot_id")))
}
