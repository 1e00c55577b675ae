// Part of the stand-in for the LanlaLix app's backend: the account's own settings.
package app.lanlalix.stub

fun accountEndpoints(r: Router, s: Store) {
    r.get("/api/my/downloads") { c -> ok("enabled" to c.user().downloadsEnabled) }

    r.put("/api/my/downloads") { c ->
        val a = c.user()
        a.downloadsEnabled = c.body.opt("enabled") as? Boolean ?: throw ApiError(400, "invalid_request")
        ok("enabled" to a.downloadsEnabled)
    }
}
