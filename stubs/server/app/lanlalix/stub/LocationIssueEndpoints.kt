// Part of the stand-in for the LanlaLix app's backend: reports of a wrong spot or subject position, which the spot's creator decides.
package app.lanlalix.stub

import org.json.JSONObject

/** An issue as [viewer] sees it: the spot's name, and what the viewer may do with it. */
fun Store.locationIssueJson(row: JSONObject, viewer: Account): JSONObject {
    val spot = spots[row.optString("spot_id")]
    val open = row.optString("status") == "open"
    val owner = spot?.optString("created_by") == viewer.id
    return JSONObject(row.toString()).put("spot_name", spot?.optString("name").orEmpty()).put("version", row.optInt("version", 1))
        .put("reporter_name", accounts[row.optString("reporter_id")]?.displayName.orEmpty())
        .put("can_decide", open && (owner || viewer.can("review_content"))).put("can_correct", open && owner)
        .put("can_close", open && (owner || row.optString("reporter_id") == viewer.id))
}

fun locationIssueEndpoints(r: Router, s: Store) {
    r.post("/api/spots/{id}/location-issues") { c ->
        val a = c.user()
        val spot = s.spots[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (spot.optString("created_by") == a.id) throw ApiError(403, "own_spot")
        val target = c.text("target").takeIf { it == "spot" || it == "subject" } ?: throw ApiError(400, "invalid_target")
        if (c.body.optString("reason").isBlank()) throw ApiError(400, "reason_required")
        val row = obj("id" to "li-" + s.randomId(6), "spot_id" to spot.getString("id"), "reporter_id" to a.id, "target" to target,
            "reason" to c.text("reason").trim(), "latitude" to c.body.getDouble("latitude"), "longitude" to c.body.getDouble("longitude"),
            "address" to c.body.optString("address"), "city_key" to c.body.optString("city_key"), "status" to "open", "version" to 1,
            "read" to false, "created_at" to s.clock() / 1000)
        s.locationIssues += row
        ok(s.locationIssueJson(row, a))
    }

    /** The issue, if the version the app read is still the current one (else 409). */
    fun issue(c: Call): JSONObject {
        val row = s.locationIssues.firstOrNull { it.optString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        if (c.body.optInt("version", -1) != row.optInt("version", 1)) throw ApiError(409, "version_conflict")
        return row
    }

    fun changed(row: JSONObject, status: String, reason: String) =
        row.put("status", status).put("decision_reason", reason).put("version", row.optInt("version", 1) + 1)

    // Approving moves the spot, or its subject, to the reported position (if the issue names one).
    fun decide(c: Call, a: Account, row: JSONObject): Response {
        if (!s.locationIssueJson(row, a).getBoolean("can_decide")) throw ApiError(403, "forbidden")
        val approve = c.body.optBoolean("approve")
        val reason = c.body.optString("reason").trim()
        if (!approve && reason.isEmpty()) throw ApiError(400, "reason_required")
        if (approve && row.has("latitude")) {
            val spot = s.spots.getValue(row.getString("spot_id"))
            val position = obj("latitude" to row.getDouble("latitude"), "longitude" to row.getDouble("longitude"), "address" to row.optString("address"))
            if (row.optString("target") == "subject") spot.put("subject_location", position.put("source", "manual"))
            else position.keys().forEach { spot.put(it, position.get(it)) }
            spot.put("version", spot.optInt("version", 1) + 1)
        }
        return ok(s.locationIssueJson(changed(row, if (approve) "approved" else "rejected", reason), a))
    }

    r.post("/api/location-issues/{id}/decision") { c -> val a = c.user(); decide(c, a, issue(c)) }

    // An issue without a target (not about a reported position) is decided by content staff alone.
    r.post("/api/moderation/location-issues/{id}") { c ->
        val a = c.staff("review_content")
        val row = issue(c)
        if (row.optString("target").isNotEmpty()) throw ApiError(409, "has_target")
        decide(c, a, row)
    }

    // The spot's creator proposes another position instead; the issue stays open for the reporter.
    r.put("/api/location-issues/{id}/correction") { c ->
        val a = c.user()
        val row = issue(c)
        if (!s.locationIssueJson(row, a).getBoolean("can_correct")) throw ApiError(403, "forbidden")
        listOf("latitude", "longitude").forEach { row.put(it, c.body.getDouble(it)) }
        row.put("address", c.body.optString("address")).put("city_key", c.body.optString("city_key")).put("corrected", true)
        ok(s.locationIssueJson(changed(row, "open", c.body.optString("reason").trim()), a))
    }

    r.post("/api/location-issues/{id}/close") { c ->
        val a = c.user()
        val row = issue(c)
        if (!s.locationIssueJson(row, a).getBoolean("can_close")) throw ApiError(403, "forbidden")
        ok(s.locationIssueJson(changed(row, "closed", c.body.optString("reason").trim()), a))
    }
}
