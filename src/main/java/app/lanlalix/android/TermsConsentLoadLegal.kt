/*
 * Fetches the legal document from the repository and stores it in the given state.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun termsConsentLoadLegal(model: LanlaLixModel, legal: MutableState<JSONObject?>) {
    legal.value = model.repo.legal()
}
