package app.lanlalix.android

import org.json.JSONObject

// Loads the submission of the spot's first work and opens it.
internal suspend fun privateSpotSubmission(
    onOpen: (String, JSONObject?) -> Unit,
    model: LanlaLixModel,
    spot: JSONObject,
) {
    // Only the first work's submission is opened, whatever else the spot holds.
    onOpen("submission", model.repo.submission(spot.str("first_work_id")))
}
