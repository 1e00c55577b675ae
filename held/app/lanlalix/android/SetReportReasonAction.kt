package app.lanlalix.android

import androidx.compose.runtime.MutableState

/**
 * Stores its fixed reason into the state each time it is invoked.
 */
private class SetReportReasonAction(
    private val reason: String,
    private val value: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        value.value = reason
    }
}
