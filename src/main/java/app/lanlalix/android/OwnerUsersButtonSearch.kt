package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OwnerUsersButtonSearch(
    private val q: MutableState<String>,
    private val submitted: MutableState<String>,
    private val retry: MutableIntState,
    private val page: MutableState<JSONObject>
) : () -> Unit {
    override fun invoke() {
        // Same call as OwnerUsersFieldSearch; both wrappers must pass the same four states.
        ownerUsersPageSearch(
            q,
            submitted,
            retry,
            page
        )
    }
}
