// Part of the stand-in for the LanlaLix app's backend: publishing (drafts sent, submissions, spot proposals).
package app.lanlalix.stub

import org.json.JSONObject

fun publishEndpoints(r: Router, s: Store) {
    // The spots the account created, proposals still in review included.
    r.get("/api/my/spots") { c ->
        val a = c.user()
        cursorPage(s.spots.values.filter { it.optString("created_by") == a.id }.reversed(), c, "spots")
    }
}
