/*
 * No-argument action that passes open, unavailable and person to ownerUsersPageProfile. The
 * argument order there differs from the constructor order.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OwnerUsersProfileAction(
    private val person: JSONObject,
    private val open: (String, JSONObject) -> Unit,
    private val unavailable: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        ownerUsersPageProfile(
            open,
            unavailable,
            person
        )
    }
}
