/*
 * Runs the first step of email sign-in. In login mode it signs in and closes; in register mode it
 * keeps the returned registration_id and moves to phase 1. Any other mode requests a reset and
 * also moves to phase 1.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun requestEmailAuthentication(
    model: LanlaLixModel,
    onClose: () -> Unit,
    mode: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    registration: MutableState<String>,
    phase: MutableIntState,
    repeated: MutableState<String>,
) {
    when (mode.value) {
        "login" -> {
            model.signedIn(model.repo.emailLogin(email.value, password.value))
            // Fields are cleared only after a successful call; if the repository throws, they keep
            // their values.
            password.value = ""
            onClose()
        }
        "register" -> {
            val response = model.repo.register(email.value, password.value)
            registration.value = response.getString("registration_id")
            phase.intValue = 1
            password.value = ""
            repeated.value = ""
        }
        else -> {
            model.repo.resetRequest(email.value)
            phase.intValue = 1
        }
    }
}
