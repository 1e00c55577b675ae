package app.lanlalix.android

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Opens "draft" with a new empty draft tied to the current spot. */
class SpotDraftAction(private val onOpen: (String, JSONObject?) -> Unit, private val spot: MutableState<JSONObject?>) {
    /**
     * A fresh random id on each call keeps repeated taps from sharing one draft; photos and topics
     * start empty.
     */
    suspend operator fun invoke() = onOpen("draft", json("id" to UUID.randomUUID().toString(), "caption" to "", "spot_id" to str(spot.value, "id"), "spot_name" to str(spot.value, "name"), "photos" to JSONArray(), "topics" to JSONArray()))
}
