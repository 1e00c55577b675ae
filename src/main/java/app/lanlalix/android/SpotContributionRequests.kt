package app.lanlalix.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Proposes topics, best times, a season or a text for a spot; [requestId] stays the same for every
 * send from one editor, so a repeated send makes no second contribution.
 */
suspend fun LanlaLixRepository.createSpotContribution(spotId: String, requestId: String, body: String, topics: List<String>, timing: JSONObject) =
    api.request(
        "/api/spots/${segment(spotId)}/contributions",
        "POST",
        json(
            "request_id" to requestId, "body" to body.trim(), "topics" to listJson(topics),
            "best_times" to (timing.optJSONArray("best_times") ?: JSONArray()), "best_season" to timing.optJSONObject("best_season"),
        ),
    )

/** Decides a contribution: "approve", "reject", "remove" or "withdraw". */
suspend fun LanlaLixRepository.reviewSpotContribution(id: String, decision: String, reason: String) =
    api.request("/api/spot-contributions/${segment(id)}/review", "POST", json("decision" to decision, "reason" to reason.trim()))
