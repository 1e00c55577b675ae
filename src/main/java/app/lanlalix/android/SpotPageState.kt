/*
 * Each helper takes the Compose state cell it works on as a parameter and reads or assigns that
 * cell's value, so writes reach anything observing the cell. The report and block handlers read
 * fields of the current spot JSON and pass an action name and payload to the open callback they
 * are given.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small helpers that read and write the spot page's state cells, and two handlers that
// send report and block actions.

internal fun spotOf(spot: MutableState<JSONObject>) = spot.value

private fun notesLoadingOf(notesLoading: MutableState<Boolean>) = notesLoading.value

/**
 * Loading and failed are kept in separate cells, so each must be set on its own.
 */
private fun setNotesLoading(notesLoading: MutableState<Boolean>, value: Boolean) {
    notesLoading.value = value
}

private fun notesFailedOf(notesFailed: MutableState<Boolean>) = notesFailed.value

private fun setNotesFailed(notesFailed: MutableState<Boolean>, value: Boolean) {
    notesFailed.value = value
}

/**
 * The retry count lives in a MutableIntState and is read through intValue rather than value.
 */
private fun notesRetryOf(notesRetry: MutableIntState) = notesRetry.intValue

private fun setNotesRetry(notesRetry: MutableIntState, value: Int) {
    notesRetry.intValue = value
}

private fun isMapShown(map: MutableState<Boolean>) = map.value

/**
 * Assigning a new JSONObject notifies readers, but changing fields inside the current object does
 * not.
 */
internal fun setSpot(spot: MutableState<JSONObject>, value: JSONObject) {
    spot.value = value
}

private fun setMapShown(map: MutableState<Boolean>, value: Boolean) {
    map.value = value
}

private fun isSubjectSelected(subject: MutableState<Boolean>) = subject.value

internal fun setSubjectSelected(subject: MutableState<Boolean>, value: Boolean) {
    subject.value = value
}

private fun worksOf(works: MutableState<JSONObject>) = works.value

private fun setWorks(works: MutableState<JSONObject>, value: JSONObject) {
    works.value = value
}

private fun notesOf(notes: MutableState<JSONObject>) = notes.value

private fun setNotes(notes: MutableState<JSONObject>, value: JSONObject) {
    notes.value = value
}

/** 举报这个点位。 */
internal fun reportSpot(open: (String, JSONObject) -> Unit, spot: MutableState<JSONObject>) =
    open("report", json("kind" to "spot", "id" to str(spotOf(spot), "id")))

/** 屏蔽这个点位的作者。 */
internal fun blockSpotAuthor(open: (String, JSONObject) -> Unit, spot: MutableState<JSONObject>) =
    open("blockUser", json("id" to str(spotOf(spot), "created_by")))
