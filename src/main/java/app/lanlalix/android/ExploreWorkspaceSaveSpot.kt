/*
 * Flips the saved state of a spot by its id, then refreshes the library and signals a change.
 */
package app.lanlalix.android

import org.json.JSONObject

internal suspend fun saveSpot(model: LanlaLixModel, spot: JSONObject) {
    val id = str(spot, "id")
    model.repo.save("spot", id, !model.isSaved("spot", id))
    model.refreshLibrary()
    model.changed()
}
