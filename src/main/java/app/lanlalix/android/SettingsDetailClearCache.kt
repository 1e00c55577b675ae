/*
 * Empties the repository's cache and the HTTP response cache, then refreshes the settings
 * counters. The total is measured again, while each per-category count is set to zero.
 */
package app.lanlalix.android

suspend fun settingsDetailClearCache(
    model: LanlaLixModel,
    bytes: androidx.compose.runtime.MutableLongState,
    imageBytes: androidx.compose.runtime.MutableLongState,
    weatherBytes: androidx.compose.runtime.MutableLongState,
    memoryBytes: androidx.compose.runtime.MutableLongState,
    networkBytes: androidx.compose.runtime.MutableLongState,
    cleared: androidx.compose.runtime.MutableState<Boolean>,
) {
    model.repo.clearCache()
    // The client's cache is nullable, so this step is skipped when none is configured.
    model.repo.api.http.cache?.evictAll()
    bytes.longValue = model.repo.cacheSize()
    imageBytes.longValue = 0
    weatherBytes.longValue = 0
    memoryBytes.longValue = 0
    networkBytes.longValue = 0
    cleared.value = true
}
