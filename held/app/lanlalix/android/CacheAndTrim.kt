package app.lanlalix.android

import java.io.File
import org.json.JSONObject

fun cacheAndTrim(file: File, reading: JSONObject, folder: File) {
    // Writing first means the new entry counts toward the 128 kept.
    file.writeText(reading.toString())
    // Keep only the 128 most recently modified files in the folder
    val old = (folder.listFiles() ?: emptyArray())
        .sortedByDescending { it.lastModified() }
        .drop(128)
    old.forEach { it.delete() }
}
