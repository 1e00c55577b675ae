package app.lanlalix.android

import androidx.compose.runtime.saveable.Saver
import org.json.JSONObject

/** Saves a JSON object in the saved state as its text. */
val draftJsonSaver = Saver<JSONObject, String>(save = { it.toString() }, restore = { JSONObject(it) })
