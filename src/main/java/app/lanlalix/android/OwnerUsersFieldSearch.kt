/*
 * Wraps ownerUsersPageSearch as a no-argument callback for the search field. It holds the four
 * states that call needs and acts exactly like OwnerUsersButtonSearch.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OwnerUsersFieldSearch(
    private val q: MutableState<String>,
    private val submitted: MutableState<String>,
    private val retry: MutableIntState,
    private val page: MutableState<JSONObject>
) : () -> Unit {
    /**
     * Delegates to ownerUsersPageSearch, so search behaviour is changed there, not here.
     */
    override fun invoke() {
        ownerUsersPageSearch(
            q,
            submitted,
            retry,
            page
        )
    }
}
