package app.lanlalix.android

import java.io.File
import org.json.JSONObject

fun readCachedSpot(file: File): JSONObject? {
    return try {
        val obj = JSONObject(file.readText())
        // Cached entries are only used while younger than 48 hours
        val age = System.currentTimeMillis() / 1_000L - obj.optLong("cached_at")
        // A missing cached_at reads as 0, so the entry counts as expired.
        if (age < 48 * 3600) obj else null
    } catch (_: Throwable) {
        null
    }
}
