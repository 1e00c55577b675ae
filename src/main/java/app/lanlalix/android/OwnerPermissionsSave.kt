/*
 * Sends a PUT request to the admin role endpoint for the person's id. After that it calls
 * model.changed() and then onClose(). If the request call throws, neither of those follow-up calls
 * runs.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OwnerPermissionsSave(
    private val model: LanlaLixModel,
    private val person: JSONObject,
    private val onClose: () -> Unit,
    private val revoke: MutableState<Boolean>,
    private val chosen: MutableState<List<String>>,
    private val city: MutableState<String>
) {
    suspend operator fun invoke() {
        // When permissionsRevoked is true, the role is "member" and the permissions list is empty,
        // and chosen is ignored.
        model.repo.api.request(
            "/api/admin/users/${model.repo.segment(person.str("id"))}/role",
            "PUT",
            json(
                "role" to if (permissionsRevoked(revoke)) "member" else "moderator",
                "permissions" to listJson(
                    if (permissionsRevoked(revoke)) emptyList()
                    else permissionsChosen(chosen)
                ),
                "review_city" to permissionsCity(city)
            )
        )

        model.changed()
        onClose()
    }
}
