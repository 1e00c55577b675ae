/*
 * No-argument action that calls open with the fixed name "permissions" and the captured person.
 */
package app.lanlalix.android

import org.json.JSONObject

internal class OwnerUsersPermissionsAction(
    private val open: (String, JSONObject) -> Unit,
    private val person: JSONObject
) : () -> Unit {

    override fun invoke() {

        open(
            "permissions",
            person
        )
    }
}
