/*
 * Toggles the like on a spot and reports a copy with the new count.
 */
package app.lanlalix.android

import org.json.JSONObject

suspend fun spotLikeToggle(model: LanlaLixModel, spot: JSONObject, onChange: (JSONObject) -> Unit) {
    val nowLiked = !model.isLiked("spot", spot.str("id"))
    val counts = model.repo.like("spot", spot.str("id"), nowLiked)
    // Parsing a copy leaves the passed spot unchanged; a missing count becomes 0.
    onChange(JSONObject(spot.toString()).also { it.put("like_count", counts.optInt("like_count")) })
    model.refreshLibrary()
}
