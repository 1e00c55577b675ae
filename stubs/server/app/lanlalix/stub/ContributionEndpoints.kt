// Part of the stand-in for the LanlaLix app's backend: community contributions to spots, which the spot's creator decides.
package app.lanlalix.stub

import org.json.JSONObject

/** A contribution as [viewer] sees it: names, and what the viewer may do with it. */
fun Store.contributionJson(row: JSONObject, viewer: Account?): JSONObject {
    val spot = spots[row.optString("spot_id")]
    val owner = viewer != null && spot?.optString("created_by") == viewer.id
    val state = row.optString("state", "pending")
    return JSONObject(row.toString()).put("spot_name", spot?.optString("name").orEmpty())
        .put("author_name", accounts[row.optString("author_id")]?.displayName.orEmpty()).put("state", state)
        .put("can_review", owner && state == "pending")
        .put("can_remove", state == "approved" && (owner || viewer?.can("review_content") == true))
        .put("can_withdraw", state == "pending" && viewer?.id == row.optString("author_id"))
}

fun contributionEndpoints(r: Router, s: Store) {
    fun viewer(c: Call) = if (c.token == null) null else c.user()

    r.get("/api/public/spots/{id}/contributions") { c ->
        val spot = s.spots[c.params["id"]] ?: throw ApiError(404, "not_found")
        val viewer = viewer(c)
        // Approved ones for everyone; pending ones also for their author and the spot's creator.
        val rows = s.spotContributions.filter { row ->
            row.optString("spot_id") == spot.getString("id") && (row.optString("state", "pending") == "approved" ||
                viewer != null && (row.optString("author_id") == viewer.id || spot.optString("created_by") == viewer.id))
        }.sortedByDescending { it.optLong("created_at") }
        cursorPage(rows.map { s.contributionJson(it, viewer) }, c, "items")
    }

    r.post("/api/spots/{id}/contributions") { c ->
        val a = c.user()
        val spot = s.spots[c.params["id"]]?.takeIf { it.optString("moderation_state", "approved") == "approved" } ?: throw ApiError(404, "not_found")
        if (spot.optString("created_by") == a.id) throw ApiError(403, "own_spot")
        // A repeated request (same request_id) answers the contribution it made.
        s.spotContributions.firstOrNull { it.optString("request_id") == c.text("request_id") && it.optString("author_id") == a.id }
            ?.let { return@post ok(s.contributionJson(it, a)) }
        val body = c.body.optString("body").trim()
        val details = obj("topics" to c.body.optJSONArray("topics").strings(), "best_times" to c.body.optJSONArray("best_times").strings())
        c.body.optJSONObject("best_season")?.let { details.put("best_season", it) }
        if (body.isNotEmpty() && body.length < 5) throw ApiError(400, "contribution_too_short")
        if (body.isEmpty() && details.getJSONArray("topics").length() == 0 && details.getJSONArray("best_times").length() == 0 && !details.has("best_season")) throw ApiError(400, "contribution_empty")
        val row = obj("id" to "sc-" + s.randomId(6), "spot_id" to spot.getString("id"), "author_id" to a.id, "request_id" to c.text("request_id"),
            "body" to body, "details" to details, "state" to "pending", "read" to false, "created_at" to s.clock() / 1000)
        s.spotContributions += row
        ok(s.contributionJson(row, a))
    }

    fun contribution(c: Call) = s.spotContributions.firstOrNull { it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")

    r.post("/api/spot-contributions/{id}/read") { c ->
        val a = c.user()
        val row = contribution(c)
        if (s.spots[row.optString("spot_id")]?.optString("created_by") == a.id) row.put("read", true)
        ok()
    }

    // decision: approve or reject (the creator, pending), remove (approved), withdraw (the author, pending).
    r.post("/api/spot-contributions/{id}/review") { c ->
        val a = c.user()
        val row = contribution(c)
        val flags = s.contributionJson(row, a)
        val decision = c.text("decision")
        val reason = c.body.optString("reason").trim()
        val allowed = when (decision) {
            "approve", "reject" -> flags.getBoolean("can_review")
            "remove" -> flags.getBoolean("can_remove")
            "withdraw" -> flags.getBoolean("can_withdraw")
            else -> throw ApiError(400, "invalid_decision")
        }
        if (!allowed) throw ApiError(403, "forbidden")
        if (decision in listOf("reject", "remove") && reason.isEmpty()) throw ApiError(400, "reason_required")
        if (decision == "approve") {
            // The contributed topics, best times and season become the spot's.
            val spot = s.spots.getValue(row.getString("spot_id"))
            val details = row.optJSONObject("details") ?: JSONObject()
            listOf("topics", "best_times").forEach { key -> details.optJSONArray(key)?.takeIf { it.length() > 0 }?.let { spot.put(key, it) } }
            details.optJSONObject("best_season")?.let { spot.put("best_season", it) }
            spot.put("version", spot.optInt("version", 1) + 1)
        }
        row.put("state", mapOf("approve" to "approved", "reject" to "rejected", "remove" to "removed", "withdraw" to "withdrawn").getValue(decision))
        row.put("reason", reason)
        ok(s.contributionJson(row, a))
    }
}
