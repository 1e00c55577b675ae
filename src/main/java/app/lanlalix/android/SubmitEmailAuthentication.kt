/*
 * Completes the second step. Register mode verifies the code against the stored registration id
 * and signs in. Any other mode resets the password and returns the form to login at phase 0 with
 * resetDone set.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun submitEmailAuthentication(
    model: LanlaLixModel,
    onClose: () -> Unit,
    mode: MutableState<String>,
    email: MutableState<String>,
    code: MutableState<String>,
    registration: MutableState<String>,
    password: MutableState<String>,
    phase: MutableIntState,
    repeated: MutableState<String>,
    resetDone: MutableState<Boolean>,
) {
    if (mode.value == "register") {
        model.signedIn(model.repo.verifyEmail(email.value, code.value, registration.value))
        code.value = ""
        onClose()
    } else {
        // Fields change only after reset succeeds, so a failure leaves the entered code in place
        // for another try.
        model.repo.reset(email.value, code.value, password.value)
        mode.value = "login"
        phase.intValue = 0
        password.value = ""
        repeated.value = ""
        code.value = ""
        resetDone.value = true
    }
}
