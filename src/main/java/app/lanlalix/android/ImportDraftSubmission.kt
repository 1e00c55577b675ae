/*
 * Sends the working draft through importSubmission and opens the result under the key "draft".
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun importDraftSubmission(
    open: (String, JSONObject) -> Unit,
    model: LanlaLixModel,
    work: MutableState<JSONObject>,
) {
    val draft = work.value
    open("draft", model.repo.importSubmission(draft))
}
