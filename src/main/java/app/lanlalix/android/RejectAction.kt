/*
 * Marks one row as pending rejection, clearing any typed reason, in the shared state that
 * submitDecision later reads and posts.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RejectAction(private val row: JSONObject, private val approval: MutableState<String>, private val reviewReason: MutableState<String>, private val deciding: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { approval.value = "rejected"; reviewReason.value = ""; deciding.value = row }
}
