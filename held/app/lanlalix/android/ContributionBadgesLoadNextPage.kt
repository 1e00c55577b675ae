/*
 * Delegates to contributionBadgesLoad with every caller state holder unchanged, adding one
 * computed flag last.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

private suspend fun contributionBadgesLoadNextPage(model: LanlaLixModel, id: String, city: Boolean, busy: MutableState<Boolean>, failed: MutableState<Boolean>, failedMore: MutableState<Boolean>, profile: MutableState<JSONObject?>, cursor: MutableState<String>, rows: MutableState<List<JSONObject>>, total: MutableIntState) {
    // After a failure the flag copies failedMore; otherwise it is true only for a non-blank
    // cursor, so "" gives false.
    contributionBadgesLoad(model, id, city, busy, failed, failedMore, profile, cursor, rows, total, if (failed.value) failedMore.value else cursor.value.isNotBlank())
}
