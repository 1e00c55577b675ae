/*
 * Reloads a page by passing every argument straight to load, with no extra argument.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reloadPage(model: LanlaLixModel, path: String, review: Boolean, busy: MutableState<Boolean>, page: MutableState<JSONObject?>, failed: MutableState<Boolean>) = load(model, path, review, busy, page, failed)
