/*
 * Routes the directory screen's load to directoryPageLoad and adds small getters and setters over
 * its state holders. A null country becomes an empty string. A forced load passes an extra flag
 * derived from the failure state, while an unforced load leaves that argument to its default.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

private suspend fun reloadDirectoryPage(
    model: LanlaLixModel,
    country: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    loaded: MutableState<Boolean>
) {
    // The flag is the inverse of the failure state: failed = true passes false, and failed = false
    // passes true.
    directoryPageLoad(model, country, busy, failed, page, loaded, !failed.value)
}

/**
 * The directory page's load: the first page, or when [force]d (the load-more and retry button) the
 * next page, or the first again after a failure.
 */
internal suspend fun loadDirectory(
    model: LanlaLixModel,
    country: String?,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    page: MutableState<JSONObject>,
    loaded: MutableState<Boolean>,
    force: Boolean = false,
) = if (force) reloadDirectoryPage(model, country.orEmpty(), busy, failed, page, loaded)
else directoryPageLoad(model, country.orEmpty(), busy, failed, page, loaded)

/**
 * These accessors only read or write the holder's value, so callers can pass the state objects
 * themselves.
 */
internal fun pageOf(page: State<JSONObject>) = page.value
internal fun setPage(page: MutableState<JSONObject>, value: JSONObject) { page.value = value }
internal fun isLoaded(loaded: State<Boolean>) = loaded.value
internal fun setLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }
internal fun isBusy(busy: State<Boolean>) = busy.value
internal fun hasFailed(failed: State<Boolean>) = failed.value
