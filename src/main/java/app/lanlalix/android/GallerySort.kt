/*
 * Loads one page of a spot's works into Compose state, from the personal or public endpoint, and
 * sets the sort that later loads send. The busy flag blocks overlapping loads. A load with more
 * set continues from the current page's next_cursor.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun galleryPageLoad(
    personal: Boolean,
    model: LanlaLixModel,
    spot: JSONObject,
    notes: Boolean,
    key: String,
    busy: MutableState<Boolean>,
    ordering: MutableState<String>,
    page: MutableState<JSONObject>,
    failed: MutableState<Boolean>,
    more: Boolean = false,
) {
    // A call made while a load is running returns at once and sends no request.
    if (busy.value) return
    busy.value = true
    try {
        val endpoint = if (personal) {
            "/api/my/map-spots/${model.repo.segment(spot.str("id"))}/works"
        } else {
            "/api/public/spots/${model.repo.segment(spot.str("id"))}/works"
        }
        val next = model.repo.api.request(
            model.repo.path(
                endpoint,
                "limit" to 20,
                "sort" to ordering.value,
                "notes_only" to notes,
                "cursor" to if (more) page.value.str("next_cursor") else null,
            )
        )

        // With more set, the new response replaces the page but holds the merged rows under key,
        // so next_cursor then comes from the newest response.
        page.value = if (more) {
            // Append the new rows to the loaded ones, keeping the first row for each id.
            val rows = (objects(page.value, key) + objects(next, key)).distinctBy { it.str("id") }
            next.apply { put(key, listJson(rows)) }
        } else {
            next
        }
        failed.value = false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}

internal fun selectSort(
    sort: String,
    menu: MutableState<Boolean>,
    ordering: MutableState<String>,
) {
    // Only the state changes here, and the works are not reloaded in this function.
    menu.value = false
    ordering.value = sort
}
