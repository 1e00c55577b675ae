/*
 * Deletes the account once the server's deletion summary allows it. Email users re-authenticate
 * with their password; everyone else goes through Google against a server nonce. Both paths end
 * with signedInAfterDeletion.
 */
package app.lanlalix.android

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal suspend fun LanlaLixModel.accountDeletionSubmit(activity: Activity?, password: MutableState<String>) {
    val summary = repo.api.request("/api/account/deletion-summary")
    // If the summary needs a handoff, check throws IllegalStateException and nothing is deleted.
    check(!summary.optBoolean("requires_handoff"))
    if (user?.str("auth_method") == "email") {
        check(summary.str("reauth_method") == "email")
        repo.deleteEmailAccount(password.value)
        // The password is cleared only after deleteEmailAccount returns, so a throw leaves it in
        // place.
        password.value = ""
        signedInAfterDeletion()
        return
    }
    check(summary.str("reauth_method") == "google")
    // Google accounts re-authenticate against a server-issued nonce
    val challenge = repo.challenge()
    val identity = googleIdentity(requireNotNull(activity), challenge.getString("nonce"))
    repo.deleteGoogleAccount(challenge.getString("id"), identity)
    signedInAfterDeletion()
}

/** The delete confirmation's action: the summary's checks, the proof, DELETE /api/account. */
internal fun deleteAccountAction(model: LanlaLixModel, activity: Activity?, password: String): suspend () -> Unit =
    { model.accountDeletionSubmit(activity, mutableStateOf(password)) }
