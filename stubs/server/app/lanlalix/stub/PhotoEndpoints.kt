// Part of the stand-in for the LanlaLix app's backend: safety (blocks, reports and their cases).
package app.lanlalix.stub

import org.json.JSONObject

private val REPORT_REASONS = setOf("spam", "harassment", "privacy", "rights", "unsafe", "ai", "other")

/** The cases the account is part of, as reporter or publisher, newest first. */
fun Store.casesOf(a: Account) = reports.filter { a.id == it.optString("reporter_id") || a.id == it.optString("publisher_id") }
    .sortedByDescending { it.optLong("created_at") }

/** The cases with news the account hasn't opened yet. */
fun Store.unreadCases(a: Account) = casesOf(a).count { a.id !in it.optJSONArray("read_by").strings() }

/** A case as [a] sees it: its side, whether it is unread and, in full, its events. */
private fun caseFor(case: JSONObject, a: Account, full: Boolean = false) = obj(
    "id" to case.getString("id"), "target_kind" to case.optString("target_kind"), "target_id" to case.optString("target_id"),
    "reason" to case.optString("reason"), "status" to case.optString("status"), "phase" to case.optString("phase"),
    "created_at" to case.optLong("created_at"),
    "side" to if (a.id == case.optString("reporter_id")) "reporter" else "publisher",
    "unread" to (a.id !in case.optJSONArray("read_by").strings()),
).apply { if (full) put("events", case.optJSONArray("events")) }

fun photoEndpoints(r: Router, s: Store) {
    r.get("/api/my/blocks") { c ->
        val a = c.user()
        ok("items" to a.blocked.mapNotNull(s.accounts::get).map { mapOf("id" to it.id, "display_name" to it.displayName) })
    }

    r.put("/api/my/blocks/{id}") { c ->
        val a = c.user()
        val other = s.accounts[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (other.id == a.id) throw ApiError(400, "cannot_block_self")
        if (c.body.optBoolean("blocked")) a.blocked += other.id else a.blocked -= other.id
        ok("blocked" to (other.id in a.blocked))
    }

    r.post("/api/reports") { c ->
        val a = c.user()
        val kind = c.text("kind")
        val id = c.text("id")
        val reason = c.text("reason")
        if (reason !in REPORT_REASONS) throw ApiError(400, "invalid_request")
        val publisher = when (kind) {
            "photo" -> s.photos[id]?.optString("author_id")
            "spot" -> s.spots[id]?.optString("created_by")
            "user" -> s.accounts[id]?.id
            else -> throw ApiError(400, "invalid_request")
        } ?: throw ApiError(404, "not_found")
        if (publisher == a.id) throw ApiError(400, "cannot_report_self")
        val now = s.clock() / 1000
        val opened = obj("kind" to "opened", "side" to "reporter", "created_at" to now, "detail" to c.body.optString("note"))
        val case = obj(
            "id" to "r-" + s.randomId(6), "target_kind" to kind, "target_id" to id, "reason" to reason, "status" to "pending",
            "phase" to "reviewing", "reporter_id" to a.id, "publisher_id" to publisher, "created_at" to now,
            "events" to listOf(opened), "read_by" to listOf(a.id),
        )
        s.reports += case
        ok(caseFor(case, a))
    }

    r.get("/api/my/safety-cases") { c ->
        val a = c.signedIn()
        ok("items" to s.casesOf(a).map { caseFor(it, a) })
    }

    // Opening a case marks it read for the one who opens it.
    r.get("/api/my/safety-cases/{id}") { c ->
        val a = c.signedIn()
        val case = s.casesOf(a).firstOrNull { it.getString("id") == c.params["id"] } ?: throw ApiError(404, "not_found")
        val view = caseFor(case, a, full = true)
        if (view.getBoolean("unread")) case.getJSONArray("read_by").put(a.id)
        ok(view)
    }
}
