// Part of the stand-in for the LanlaLix app's backend: publishing (drafts sent, submissions, spot proposals).
package app.lanlalix.stub

import org.json.JSONObject

/** Rows [cursor, cursor + limit) of [all] under [key], with next_cursor while more remain. */
fun cursorPage(c: Call, all: List<JSONObject>, key: String): Response {
    val from = c.query["cursor"]?.toIntOrNull() ?: 0
    val to = minOf(all.size, from + c.limit())
    return ok(key to all.subList(minOf(from, to), to), "next_cursor" to if (to < all.size) to.toString() else "", "total" to all.size)
}

fun publishEndpoints(r: Router, s: Store) {
    // The spots the account created, proposals still in review included.
    r.get("/api/my/spots") { c ->
        val a = c.user()
        cursorPage(c, s.spots.values.filter { it.optString("created_by") == a.id }.reversed(), "spots")
    }
}
