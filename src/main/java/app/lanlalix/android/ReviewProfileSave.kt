/*
 * Posts an approved or rejected decision for the profile with the given id, along with the value's
 * version and the reason. It then calls model.changed(), reloads the signed-in account and closes.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReviewProfileSave(
    private val model: LanlaLixModel,
    private val id: String,
    private val approved: Boolean,
    private val onClose: () -> Unit,
    private val value: MutableState<JSONObject>,
    private val reason: MutableState<String>
) {
    suspend operator fun invoke() {
        // If version is missing or not a number, getInt throws, so no request, refresh or close
        // happens.
        model.repo.api.request(
            "/api/moderation/profiles/${model.repo.segment(id)}",
            "POST",
            json(
                "version" to reviewProfileValue(
                    value
                ).getInt("version"),
                "approval" to if (approved) "approved" else "rejected",
                "reason" to reviewProfileReason(
                    reason
                )
            )
        )

        model.changed()
        // Refresh the signed-in account after the review was stored
        model.signedIn(model.repo.me())
        onClose()
    }
}
