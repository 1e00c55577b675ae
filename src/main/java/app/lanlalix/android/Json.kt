package app.lanlalix.android

import org.json.JSONArray
import org.json.JSONObject

/** The field as text, "" when the object or the field is missing or null. */
fun str(value: JSONObject?, key: String): String = value?.takeUnless { it.isNull(key) }?.optString(key, "") ?: ""
@JvmName("strOf")
fun JSONObject?.str(key: String): String = str(this, key)

/** The objects of an array field; other entries are skipped. */
fun objects(value: JSONObject?, key: String): List<JSONObject> {
    val array = value?.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}
@JvmName("objectsOf")
fun JSONObject.objects(key: String): List<JSONObject> = objects(this, key)

/** The entries of an array field as text; nulls are skipped. */
fun strings(value: JSONObject?, key: String): List<String> {
    val array = value?.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).filterNot { array.isNull(it) }.map { array.optString(it) }
}
@JvmName("stringsOf")
fun JSONObject.strings(key: String): List<String> = strings(this, key)

fun List<Any?>.listJson(): JSONArray = listJson(this)
