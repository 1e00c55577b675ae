/*
 * Builds outbound profile links and records reminder dismissals; the link helpers read ids from
 * the current profile JSON, pass them through model.repo.segment, and hand the resulting URL to
 * external.
 */
package app.lanlalix.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun openInstagramProfile(context: Context, model: LanlaLixModel, profile: MutableState<JSONObject>) {
    external(context, "https://www.instagram.com/${model.repo.segment(str(profile.value, "instagram_id"))}/")
}

internal fun openXiaohongshuSearch(context: Context, profile: MutableState<JSONObject>, model: LanlaLixModel) {
    val storedURL = str(profile.value, "xiaohongshu_url")
    // Without a stored profile URL, fall back to a search for the profile id
    external(context, storedURL.ifBlank {
        val query = model.repo.segment(str(profile.value, "xiaohongshu_id"))
        "https://www.xiaohongshu.com/search_result?keyword=$query&type=51"
    })
}

internal fun openInteractionsFor(open: (String, JSONObject) -> Unit, userId: String) {
    // Asks the caller's navigator to show the user-kind interactions view for this id.
    open("interactions", json(
        "kind" to "user",
        "id" to userId
    ))
}

internal fun dismissProfileReminder(
    prefs: SharedPreferences,
    userId: String,
    dismissed: MutableState<Boolean>
) {
    dismissed.value = true
    // The dismissal time in epoch milliseconds is keyed by user id, and apply writes it
    // asynchronously.
    prefs.edit().putLong(userId, System.currentTimeMillis()).apply()
}
