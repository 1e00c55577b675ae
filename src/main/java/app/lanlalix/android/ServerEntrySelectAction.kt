/*
 * Binds one server entry to a select callback, which receives that entry on invoke.
 */
package app.lanlalix.android

import org.json.JSONObject

internal class ServerEntrySelectAction(
    private val onSelect: (JSONObject) -> Unit,
    private val entry: JSONObject,
) : () -> Unit {
    override fun invoke() = onSelect(entry)
}
