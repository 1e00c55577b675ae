/*
 * Searches cities for the query's current text as entered. Unlike citySelectorFindResult, it does
 * not trim whitespace first.
 */
package app.lanlalix.android

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun citySearch(
    context: Context,
    query: MutableState<String>,
): List<JSONObject> = Cities.search(context, query.value)
