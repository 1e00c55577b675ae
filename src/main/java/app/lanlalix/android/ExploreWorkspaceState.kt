/*
 * Top-level helpers that each read or write one Compose state cell passed in by the caller, one
 * getter and one setter per cell. The functions hold no state of their own and never touch each
 * other's cells, so there is no required call order. A getter returns the cell's current value,
 * and a setter assigns a new one in place. Most are private to this file; the topic, topics-open,
 * cover-menu and cover-mode helpers are internal, and getQuery and setActiveID are public.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Paired getter and setter helpers that read and write the state cells behind
// the explore screen's remembered values.

private fun getCity(cityState: MutableState<JSONObject?>): JSONObject? {
    // Reading .value inside a composable or snapshot observer records the read, so that reader
    // runs again when the cell is later assigned through setCity or any other writer.
    return cityState.value
}

/**
 * The parameter is non-null even though the cell is nullable, so this setter can replace the city
 * but can never clear it back to null; setViewport, setSavedCamera, setCamera, setCursor,
 * setFramedFor and setActiveID follow the same rule.
 */
private fun setCity(cityState: MutableState<JSONObject?>, value: JSONObject) {
    cityState.value = value
}

private fun getChooseCity(chooseCityState: MutableState<Boolean>): Boolean {
    return chooseCityState.value
}

private fun setChooseCity(chooseCityState: MutableState<Boolean>, value: Boolean) {
    chooseCityState.value = value
}

private fun getFullMap(fullMapState: MutableState<Boolean>): Boolean {
    return fullMapState.value
}

private fun setFullMap(fullMapState: MutableState<Boolean>, value: Boolean) {
    fullMapState.value = value
}

internal fun getTopic(topicState: MutableState<String>): String {
    return topicState.value
}

/**
 * Assigns the topic string as given; nothing here trims it or checks it against a list of allowed
 * topics.
 */
internal fun setTopic(topicState: MutableState<String>, value: String) {
    topicState.value = value
}

private fun getTopicsOpen(topicsOpenState: MutableState<Boolean>): Boolean {
    return topicsOpenState.value
}

internal fun setTopicsOpen(topicsOpenState: MutableState<Boolean>, value: Boolean) {
    topicsOpenState.value = value
}

private fun getCoverMenu(coverMenuState: MutableState<Boolean>): Boolean {
    return coverMenuState.value
}

internal fun setCoverMenu(coverMenuState: MutableState<Boolean>, value: Boolean) {
    coverMenuState.value = value
}

/**
 * Public, unlike its private setter, so callers outside this file can read the query but must
 * write it through other code that owns queryState.
 */
fun getQuery(queryState: MutableState<String>): String {
    return queryState.value
}

private fun setQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

private fun getScope(scopeState: MutableState<String>): String {
    return scopeState.value
}

private fun setScope(scopeState: MutableState<String>, value: String) {
    scopeState.value = value
}

/**
 * MutableIntState is read through intValue, which keeps the Int unboxed; getTotal and setTotal use
 * the same accessor.
 */
private fun getFocusRevision(focusRevisionState: MutableIntState): Int {
    return focusRevisionState.intValue
}

private fun setFocusRevision(focusRevisionState: MutableIntState, value: Int) {
    focusRevisionState.intValue = value
}

internal fun getCoverMode(coverModeState: MutableState<String>): String {
    return coverModeState.value
}

/**
 * The mode is a plain String with no checking, so any value written here is what getCoverMode
 * later returns.
 */
internal fun setCoverMode(coverModeState: MutableState<String>, value: String) {
    coverModeState.value = value
}

private fun getRows(rowsState: MutableState<List<JSONObject>>): List<JSONObject> {
    return rowsState.value
}

/**
 * Assigning a new list is the only change the cell sees; editing a JSONObject already inside the
 * current list is not a state write and does not notify readers.
 */
private fun setRows(rowsState: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    rowsState.value = value
}

private fun getMatches(matchesState: MutableState<List<JSONObject>>): List<JSONObject> {
    return matchesState.value
}

private fun setMatches(matchesState: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    matchesState.value = value
}

private fun getSearchedCity(searchedCityState: MutableState<JSONObject?>): JSONObject? {
    return searchedCityState.value
}

/**
 * Takes a nullable value, so this and setRecenterPoint are the only setters here that can reset
 * their cell to null.
 */
private fun setSearchedCity(searchedCityState: MutableState<JSONObject?>, value: JSONObject?) {
    searchedCityState.value = value
}

private fun getLocating(locatingState: MutableState<Boolean>): Boolean {
    return locatingState.value
}

private fun setLocating(locatingState: MutableState<Boolean>, value: Boolean) {
    locatingState.value = value
}

private fun getBusy(busyState: MutableState<Boolean>): Boolean {
    return busyState.value
}

private fun setBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

private fun getFailed(failedState: MutableState<Boolean>): Boolean {
    return failedState.value
}

private fun setFailed(failedState: MutableState<Boolean>, value: Boolean) {
    failedState.value = value
}

private fun getTotal(totalState: MutableIntState): Int {
    return totalState.intValue
}

/**
 * Stores the count exactly as passed; it is not clamped or compared with the length of the rows
 * list.
 */
private fun setTotal(totalState: MutableIntState, value: Int) {
    totalState.intValue = value
}

private fun getCursor(cursorState: MutableState<String?>): String? {
    return cursorState.value
}

private fun setCursor(cursorState: MutableState<String?>, value: String) {
    cursorState.value = value
}

private fun getActiveID(activeIDState: MutableState<String?>): String? {
    return activeIDState.value
}

/**
 * Public, so code outside this file can change the active ID, but only to a non-null string.
 */
fun setActiveID(activeIDState: MutableState<String?>, value: String) {
    activeIDState.value = value
}

private fun getViewport(viewportState: MutableState<JSONObject?>): JSONObject? {
    return viewportState.value
}

private fun setViewport(viewportState: MutableState<JSONObject?>, value: JSONObject) {
    viewportState.value = value
}

private fun getMapRows(mapRowsState: MutableState<List<JSONObject>>): List<JSONObject> {
    return mapRowsState.value
}

private fun setMapRows(mapRowsState: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    mapRowsState.value = value
}

private fun getSavedCamera(savedCameraState: MutableState<JSONObject?>): JSONObject? {
    return savedCameraState.value
}

private fun setSavedCamera(savedCameraState: MutableState<JSONObject?>, value: JSONObject) {
    savedCameraState.value = value
}

private fun getFramedFor(framedForState: MutableState<String?>): String? {
    return framedForState.value
}

private fun setFramedFor(framedForState: MutableState<String?>, value: String) {
    framedForState.value = value
}

private fun getCamera(cameraState: MutableState<MapIntent?>): MapIntent? {
    return cameraState.value
}

/**
 * Replaces the whole MapIntent held in the cell; the previous value is dropped, not merged.
 */
private fun setCamera(cameraState: MutableState<MapIntent?>, value: MapIntent) {
    cameraState.value = value
}

private fun getInitialLocationHandled(initialLocationHandledState: MutableState<Boolean>): Boolean {
    return initialLocationHandledState.value
}

private fun setInitialLocationHandled(initialLocationHandledState: MutableState<Boolean>, value: Boolean) {
    initialLocationHandledState.value = value
}

private fun getUserMovedMap(userMovedMapState: MutableState<Boolean>): Boolean {
    return userMovedMapState.value
}

private fun setUserMovedMap(userMovedMapState: MutableState<Boolean>, value: Boolean) {
    userMovedMapState.value = value
}

private fun getRecenterPoint(recenterPointState: MutableState<JSONObject?>): JSONObject? {
    return recenterPointState.value
}

/**
 * Passing null clears the stored recenter point, which getRecenterPoint then returns as null.
 */
private fun setRecenterPoint(recenterPointState: MutableState<JSONObject?>, value: JSONObject?) {
    recenterPointState.value = value
}

private fun getCityMapRows(cityMapRowsState: MutableState<List<JSONObject>>): List<JSONObject> {
    return cityMapRowsState.value
}

private fun setCityMapRows(cityMapRowsState: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    cityMapRowsState.value = value
}

private fun getCityFrameReady(cityFrameReadyState: MutableState<String>): String {
    return cityFrameReadyState.value
}

/**
 * The cell holds a String rather than a Boolean, and this setter writes whatever string it is
 * given without checking it.
 */
private fun setCityFrameReady(cityFrameReadyState: MutableState<String>, value: String) {
    cityFrameReadyState.value = value
}

private fun getRequestedFocus(requestedFocusState: MutableState<String>): String {
    return requestedFocusState.value
}

/**
 * Writes the requested focus unchecked; it is kept apart from the integer focus revision cell,
 * which has its own helpers.
 */
private fun setRequestedFocus(requestedFocusState: MutableState<String>, value: String) {
    requestedFocusState.value = value
}
