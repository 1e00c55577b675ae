package app.lanlalix.android

import org.json.JSONObject

/** A release of the app that the server announces. */
class PublicAppRelease(val id: String, val version: String, val build: Int, val notes: List<String>, val url: String) {
    companion object {
        /** The announced release when its build is newer than [installed]; otherwise null. */
        fun newer(value: JSONObject, installed: Int): PublicAppRelease? {
            val build = value.optInt("build")
            if (build <= installed || value.str("url").isBlank()) return null
            return PublicAppRelease(value.str("id").ifBlank { "android-$build" }, value.str("version"), build, value.strings("notes"), value.str("url"))
        }
    }
}
