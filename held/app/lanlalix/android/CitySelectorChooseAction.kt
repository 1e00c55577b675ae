/*
 * Wraps a chosen city and its callbacks as a no-argument function that hands all of them to
 * citySelectorChoose when invoked.
 */
package app.lanlalix.android

import androidx.compose.ui.focus.FocusManager

import org.json.JSONObject

internal class CitySelectorChooseAction(
    private val city: JSONObject,
    private val focus: FocusManager,
    private val onSelect: (JSONObject) -> Unit,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        citySelectorChoose(focus, onSelect, onClose, city)
    }
}
