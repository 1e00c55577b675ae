package app.lanlalix.android

import androidx.compose.runtime.saveable.Saver
import org.json.JSONObject

/** Saves a JSON object in the saved instance state as its text. */
val jsonObjectSaver: Saver<JSONObject, String> = Saver(save = { it.toString() }, restore = { JSONObject(it) })
