/*
 * Runs a Sign in with Google request through Credential Manager, passing the caller's nonce on the
 * option, and returns the ID token from the resulting credential.
 */
package app.lanlalix.android

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

suspend fun googleIdentity(activity: Activity, nonce: String): String {
    val option = GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID)
        .setNonce(nonce)
        .build()

    val request = GetCredentialRequest.Builder()
        .addCredentialOption(option)
        .build()

    // Suspends while the system sign-in UI is shown. A cancelled or unavailable sign-in surfaces
    // as an exception thrown by getCredential.
    val response = CredentialManager.create(activity).getCredential(
        context = activity,
        request = request,
    )

    val credential = response.credential
    // Any other credential type fails here with IllegalArgumentException, before the data is
    // parsed.
    require(
        credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    )
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}
