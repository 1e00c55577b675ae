/*
 * Records acceptance of the loaded legal version and clears the model's pending-consent flag. It
 * then runs onAccepted, or onClose when onAccepted is null.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun termsConsentAccept(
    model: LanlaLixModel,
    onAccepted: (() -> Unit)?,
    onClose: () -> Unit,
    legal: MutableState<JSONObject?>,
) {
    val version = legal.value.str("version")
    model.repo.acceptTerms(version)
    model.legalNeeded = false
    (onAccepted ?: onClose)()
}
