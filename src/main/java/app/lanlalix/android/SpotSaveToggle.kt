/*
 * Toggles whether a spot is saved and reports a copy with its new favorite count.
 */
package app.lanlalix.android

import org.json.JSONObject

suspend fun spotSaveToggle(model: LanlaLixModel, spot: JSONObject, onChange: (JSONObject) -> Unit) {
    val nowSaved = !model.isSaved("spot", spot.str("id"))
    val counts = model.repo.save("spot", spot.str("id"), nowSaved)
    // Edits a parsed copy; a missing count becomes 0.
    onChange(JSONObject(spot.toString()).also { it.put("favorite_count", counts.optInt("favorite_count")) })
    model.refreshLibrary()
}
