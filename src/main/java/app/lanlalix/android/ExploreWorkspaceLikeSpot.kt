/*
 * Toggles the like on a spot by its id, then refreshes the library and signals a change.
 */
package app.lanlalix.android

import org.json.JSONObject

internal suspend fun likeSpot(model: LanlaLixModel, spot: JSONObject) {
    val id = str(spot, "id")
    model.repo.like("spot", id, !model.isLiked("spot", id))
    model.refreshLibrary()
    model.changed()
}
