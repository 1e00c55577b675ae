/*
 * Carries a chosen location, candidate locations, or neither.
 */
package app.lanlalix.android

import org.json.JSONObject

data class SubjectResolution(val selected: JSONObject? = null, val candidates: List<JSONObject> = emptyList())
