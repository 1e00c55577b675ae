/*
 * Moves the workspace to a new city by writing into Compose state holders supplied by the caller
 * and saving the city JSON under "city" in preferences. One path finds the city from a device fix
 * inside a launched coroutine; the other applies a city the user picked. Both clear the search,
 * query, map rows, frame and saved state, and bump the focus revision.
 */
package app.lanlalix.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Locates the device, then switches the workspace to the nearest city and resets the map state.
internal fun exploreWorkspaceRequestLocation(
  scope: CoroutineScope,
  prefs: SharedPreferences,
  context: Context,
  model: LanlaLixModel,
  locating: MutableState<Boolean>,
  movingMap: MutableState<Boolean>,
  initialLocated: MutableState<Boolean>,
  cityValue: MutableState<JSONObject>,
  searched: MutableState<JSONObject?>,
  queryValue: MutableState<String>,
  scopeValue: MutableState<String>,
  focusRevision: MutableIntState,
  recenterPointValue: MutableState<JSONObject?>,
  mapRows: MutableState<List<JSONObject>>,
  frame: MutableState<String>,
  saved: MutableState<JSONObject>
) {
  // The locating flag covers the whole attempt, and the finally clears it even when the coroutine
  // returns early or is cancelled.
  scope.launch {
    locating.value = true
    try {
      // If no fix arrives within 20 seconds the result is null, which sets the model error and
      // ends without changing any other state.
      val point = withTimeoutOrNull(20_000) { requestLocation(context) }
        ?: run {
          model.error = "android.location_failed"
          return@launch
        }
      // nearestCity runs on the default dispatcher; a null result also ends the attempt, but sets
      // no error.
      val nearest = withContext(Dispatchers.Default) { nearestCity(context, point) } ?: return@launch
      movingMap.value = false
      initialLocated.value = true
      cityValue.value = nearest
      searched.value = null
      queryValue.value = ""
      scopeValue.value = "city"
      focusRevision.value += 1
      prefs.edit().putString("city", nearest.toString()).apply()
      // The country goes to a separate "location" preferences file, which selectCity does not
      // write.
      context.getSharedPreferences("location", Context.MODE_PRIVATE)
        .edit().putString("country", nearest.str("country")).apply()
      recenterPointValue.value = point
      mapRows.value = emptyList()
      frame.value = ""
      saved.value = JSONObject()
    } finally { locating.value = false }
  }
}

/**
 * Applies the same reset as the located path, but marks the city as not located, sets no recenter
 * point and closes the city chooser.
 */
internal fun selectCity(
      prefs: SharedPreferences,
      movingMap: MutableState<Boolean>,
      initialLocated: MutableState<Boolean>,
      cityValue: MutableState<JSONObject>,
      searched: MutableState<JSONObject?>,
      focusRevision: MutableIntState,
      queryValue: MutableState<String>,
      scopeValue: MutableState<String>,
      mapRows: MutableState<List<JSONObject>>,
      frame: MutableState<String>,
      saved: MutableState<JSONObject>,
      chooseCity: MutableState<Boolean>,
      value: JSONObject
    ) {
      movingMap.value = false
      initialLocated.value = false
      cityValue.value = value
      searched.value = null
      focusRevision.value += 1
      prefs.edit().putString("city", value.toString()).apply()
      queryValue.value = ""
      scopeValue.value = "city"
      mapRows.value = emptyList()
      frame.value = ""
      saved.value = JSONObject()
      chooseCity.value = false
    }
