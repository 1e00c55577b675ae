// A plain stand-in for Google's sign-in service, which can't be reached here: under Robolectric it
// answers Credential Manager with an ID token for the Google account named by the system property
// lanlalix.googleAccount, so the app's own code runs on to the stub server. With no account set it
// answers "no credential", as a device without a Google account would.
package app.lanlalix.stub

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = account
        val option = request.credentialOptions.firstNotNullOfOrNull {
            runCatching { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }.getOrNull()
        }
        executor.execute {
            if (account.isBlank() || option == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
                return@execute
            }
            val credential = GoogleIdTokenCredential.Builder()
                .setId(account)
                .setIdToken(idToken(account, option.serverClientId, option.nonce.orEmpty()))
                .build()
            callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
        }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The signed-in Google account; blank for none. */
        var account: String = System.getProperty("lanlalix.googleAccount", "")

        /** An unsigned token in the ID token's shape, carrying the request's audience and nonce. */
        fun idToken(email: String, audience: String, nonce: String): String {
            fun part(value: JSONObject) = Base64.encodeToString(value.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", "stand-in-" + email.lowercase()).put("email", email).put("nonce", nonce)
            return part(JSONObject().put("alg", "none")) + "." + part(payload) + ".stand-in"
        }
    }
}
