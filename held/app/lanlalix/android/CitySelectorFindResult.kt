/*
 * Searches cities for the query's current text with surrounding whitespace trimmed, and returns
 * the list from Cities.search.
 */
package app.lanlalix.android

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun citySelectorFindResult(
    context: Context,
    query: MutableState<String>,
): List<JSONObject> = Cities.search(context, query.value.trim())
