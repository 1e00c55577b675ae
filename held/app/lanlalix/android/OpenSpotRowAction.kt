/*
 * Calls open with "spot" and passes the given row object as it is.
 */
package app.lanlalix.android

import org.json.JSONObject

private data class OpenSpotRowAction(private val open: (String, JSONObject) -> Unit, private val row: JSONObject) : () -> Unit {
        override fun invoke() {
            open("spot", row)
        }
    }
