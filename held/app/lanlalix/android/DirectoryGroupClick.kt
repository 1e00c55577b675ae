package app.lanlalix.android

import org.json.JSONObject

private class DirectoryGroupClick(
    private val open: (String, JSONObject) -> Unit,
    private val city: String,
    private val group: JSONObject
) : () -> Unit {
    /**
     * A blank city opens "directory"; any other city opens "citySpots".
     */
    override fun invoke() = open(if (city.isBlank()) "directory" else "citySpots", group)
}
