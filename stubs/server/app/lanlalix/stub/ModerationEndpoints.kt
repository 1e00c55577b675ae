// Part of the stand-in for the LanlaLix app's backend: administration (operations health, the owner's
// user directory and staff roles).
package app.lanlalix.stub

import java.io.File
import java.time.Instant

/** The permissions an owner may grant a moderator. */
val STAFF_PERMISSIONS = listOf("review_content", "review_city_content", "review_profiles", "manage_reports", "review_city_applications", "view_operations")

fun moderationEndpoints(r: Router, s: Store) {
    r.get("/api/admin/operations") { c ->
        c.staff("view_operations")
        val disk = File(".").absoluteFile
        // This server keeps no backups, so none is reported.
        ok("issues" to operationsIssues(s), "disk_free" to disk.usableSpace, "disk_total" to disk.totalSpace,
            "backup_at" to null, "checked_at" to Instant.ofEpochMilli(s.clock()).toString())
    }

    r.get("/api/admin/user-directory") { c ->
        owner(c)
        val q = c.query["q"].orEmpty().trim().lowercase()
        val found = s.accounts.values.filter { a -> listOf(a.displayName, a.publicId, a.email).any { q in it.lowercase() } }
        val from = c.query["cursor"]?.toIntOrNull() ?: 0
        val page = found.drop(from).take(c.limit())
        val next = from + page.size
        ok("items" to page.map { it.toJson() }, "total" to found.size, "next_cursor" to if (next < found.size) next.toString() else "")
    }

    r.put("/api/admin/users/{id}/role") { c ->
        owner(c)
        val a = s.accounts[c.params["id"]] ?: throw ApiError(404, "not_found")
        if (a.role == "owner") throw ApiError(409, "owner_role_fixed")
        val role = c.text("role")
        val permissions = c.body.optJSONArray("permissions").strings().distinct()
        val city = c.body.optString("review_city").trim()
        if (role !in listOf("member", "moderator") || permissions.any { it !in STAFF_PERMISSIONS }) throw ApiError(400, "invalid_request")
        if (role == "moderator" && permissions.isEmpty()) throw ApiError(400, "permissions_required")
        if ("review_city_content" in permissions && city.isEmpty()) throw ApiError(400, "review_city_required")
        a.role = role
        a.permissions = if (role == "member") emptyList() else permissions
        a.reviewCity = if ("review_city_content" in a.permissions) city else ""
        ok(a.toJson())
    }
}

/** Only the owner; else 403. */
fun owner(c: Call): Account = c.user().also { if (it.role != "owner") throw ApiError(403, "forbidden") }

/** What this server finds wrong with itself, as the codes the app names its texts by. */
fun operationsIssues(s: Store): List<String> {
    val disk = File(".").absoluteFile
    return listOfNotNull(
        "disk_low".takeIf { disk.usableSpace < disk.totalSpace / 20 },
        "database_integrity".takeIf {
            s.photos.values.any { it.optString("spot_id") !in s.spots } || s.spots.values.any { it.optString("created_by") !in s.accounts }
        },
        "old_safety_report".takeIf { s.reports.any { it.optString("status") == "pending" && it.optBoolean("overdue") } },
    )
}
