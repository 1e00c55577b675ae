/*
 * Retry counterpart of the find action: invoking it reruns citySelectorFind with exactly the same
 * arguments, so a retry behaves like a fresh search.
 */
package app.lanlalix.android

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class CitySelectorRetryAction(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val context: Context,
    private val failed: MutableState<Boolean>,
    private val onSelect: (JSONObject) -> Unit,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Query is read through its MutableState when this runs, so a retry uses whatever text is
        // current then.
        citySelectorFind(focus, scope, query, searching, context, failed, onSelect, onClose)
    }
}
