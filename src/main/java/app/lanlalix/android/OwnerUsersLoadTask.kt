/*
 * Suspending task that calls ownerUsersPageLoad with the model and the loading, submitted, page
 * and failed states. The final argument is always true.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OwnerUsersLoadTask(
    private val model: LanlaLixModel,
    private val loading: MutableState<Boolean>,
    private val submitted: MutableState<String>,
    private val page: MutableState<JSONObject>,
    private val failed: MutableState<Boolean>
) {

    suspend operator fun invoke() {

        ownerUsersPageLoad(
            model,
            loading,
            submitted,
            page,
            failed,
            true
        )
    }
}
