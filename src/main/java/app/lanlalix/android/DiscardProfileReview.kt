/*
 * Posts a discard of the profile review for the current version. It then marks the model changed,
 * reloads the signed-in account with me() and closes.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState

internal suspend fun discardProfileReview(
    model: LanlaLixModel,
    onClose: () -> Unit,
    version: MutableIntState,
) {
    model.repo.api.request(
        "/api/my/profile-review/discard",
        "POST",
        json("version" to version.intValue),
    )
    model.changed()
    model.signedIn(model.repo.me())
    onClose()
}
