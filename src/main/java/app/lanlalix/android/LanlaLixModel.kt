/*
 * Holds the signed-in user and other screen data as Compose state and loads the user at creation
 * when a session exists. All work goes through action, which runs one coroutine at a time, sets
 * busy around it and turns failures into error keys or the legal flag. Signing in and logging out
 * reset translations and replace user. ready turns true after startup or after any failure that is
 * not a credential error.
 */
package app.lanlalix.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class LanlaLixModel @JvmOverloads constructor(
    application: Application,
    repository: LanlaLixRepository? = null,
) : AndroidViewModel(application) {
    /**
     * Without an injected repository, the application must be a LanlaLixApplication.
     */
    val repo: LanlaLixRepository = repository ?: (application as LanlaLixApplication).repository
    internal val translations: ContentTranslations = ContentTranslations(repo.api, viewModelScope)

    var user by mutableStateOf<JSONObject?>(null)
        private set
    var library by mutableStateOf(JSONObject())
    var activity by mutableStateOf(JSONObject())
    var queue by mutableStateOf(JSONObject())
    /**
     * Only changed() increases it, by one per call.
     */
    var revision by mutableIntStateOf(0)
        private set
    var ready by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var legalNeeded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** What the last download saved, shown until dismissed. */
    var downloaded by mutableStateOf<String?>(null)
    /** Whether a submission is being withdrawn. */
    var submitting by mutableStateOf(false)

    init {
        action {
            if (repo.hasSession()) {
                user = try {
                    repo.me()
                } catch (failure: ApiFailure) {
                    // A 401 expires the stored session and startup continues signed out; any other
                    // failure goes to action's error handling.
                    if (failure.status != 401) throw failure
                    repo.expireSession()
                    null
                }
            }
            ready = true
        }
    }

    fun changed() { revision += 1 }

    fun action(block: suspend () -> Unit) {
        // A call made while another action runs is dropped, not queued.
        if (busy) return
        viewModelScope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (cancel: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as an
                // error.
                throw cancel
            } catch (_: GetCredentialCancellationException) {
                // Deliberate dismissal stays quiet.
            } catch (_: NoCredentialException) {
                error = "android.google_account_required"
            } catch (_: GetCredentialException) {
                error = "android.google_login_failed"
            } catch (failure: Exception) {
                // Status 428 sets legalNeeded instead of an error message; setting ready means a
                // failed startup load still ends with ready true.
                if (failure is ApiFailure && failure.status == 428) legalNeeded = true
                else error = errorKey(failure)
                ready = true
            } finally {
                busy = false
            }
        }
    }

    fun signedIn(value: JSONObject) {
        translations.reset()
        user = value
    }

    fun signedInAfterDeletion() { user = null }

    fun refresh() = action { user = repo.me() }
    fun logout() = action {
        // finally clears the user and translations even if the server logout fails; that failure
        // still reaches action and becomes an error.
        try { repo.logout() } finally { translations.reset(); user = null }
    }
}
