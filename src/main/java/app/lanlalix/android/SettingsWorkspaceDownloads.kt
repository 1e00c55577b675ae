/*
 * Sends the downloads setting to the server first, then updates the local state and notifies the
 * model.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState

suspend fun settingsWorkspaceSetDownloads(model: LanlaLixModel, next: Boolean, downloads: MutableState<Boolean>) {
    model.repo.api.request("/api/my/downloads", "PUT", json("enabled" to next))
    downloads.value = next
    model.changed()
}
