/*
 * Makes the same call to load as reloadPage, but adds a trailing true argument.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reviewPageLoad(model: LanlaLixModel, path: String, review: Boolean, busy: MutableState<Boolean>, page: MutableState<JSONObject?>, failed: MutableState<Boolean>) = load(model, path, review, busy, page, failed, true)
