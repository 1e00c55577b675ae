/*
 * Creates an Apple action on the server, stores its id and opens Apple's verification page. The
 * action is cleared before the new id is stored, so no earlier answer is kept. A transfer is
 * requested under the server purpose "delete".
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun LanlaLixModel.appleAccountStart(
    proof: String,
    purpose: String,
    context: Context,
    state: MutableState<JSONObject>,
    idState: MutableState<String>,
) {
    val action = repo.api.request(
        "/api/account/apple-actions", method = "POST",
        body = json(
            "binding_proof" to proof,
            "purpose" to if (purpose == "transfer") "delete" else purpose,
        )
    )
    state.value = JSONObject()
    idState.value = action.getString("id")
    // The page opens only after the id is stored.
    openAppleVerification(context, action)
}

/** Starts the Apple action with the current identity's proof and opens Apple's page. */
internal suspend fun appleAccountVerify(model: LanlaLixModel, proof: String, purpose: String, context: Context, setAction: (JSONObject) -> Unit, setId: (String) -> Unit) =
    model.appleAccountStart(proof, purpose, context, forward({ JSONObject() }, setAction), forward({ "" }, setId))
