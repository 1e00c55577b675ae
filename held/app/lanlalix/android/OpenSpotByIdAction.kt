/*
 * Calls open with "spot" and a new JSON object whose id is the row's spot_id.
 */
package app.lanlalix.android

import org.json.JSONObject

private data class OpenSpotByIdAction(private val open: (String, JSONObject) -> Unit, private val row: JSONObject) : () -> Unit {
        override fun invoke() {
            open("spot", json("id" to str(row, "spot_id")))
        }
    }
