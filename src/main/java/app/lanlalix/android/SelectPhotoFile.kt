/*
 * A click callback that, when invoked, marks the given photo item's file as the selected one.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectPhotoFile(
    private val item: JSONObject,
    private val selectedFileState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedFileState.value = item.str("file")
    }
}
