/*
 * Bundles the focus manager, coroutine scope, query, searching and failed flags, context and
 * callbacks into a no-argument function. Each call passes all of them unchanged to
 * citySelectorFind.
 */
package app.lanlalix.android

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class CitySelectorFindAction(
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
        // The MutableState holders are passed rather than their values, so citySelectorFind sees
        // the state current at each call, not at construction.
        citySelectorFind(focus, scope, query, searching, context, failed, onSelect, onClose)
    }
}
