/*
 * Posts a profile-review discard that carries the version read from the reviewed value, then calls
 * model.changed() and onClose(). Because optInt is used, 0 is sent when the version is missing or
 * not numeric.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReviewProfileDiscard(
    private val model: LanlaLixModel,
    private val onClose: () -> Unit,
    private val value: MutableState<JSONObject>
) {
    suspend operator fun invoke() {
        model.repo.api.request(
            "/api/my/profile-review/discard",
            "POST",
            json("version" to reviewProfileValue(
                value
            ).optInt("version"))
        )

        model.changed()
        onClose()
    }
}
