/*
 * Checks account identity rules below the UI. Failure reasons from the server are mapped to text
 * keys. A Google binding that keeps the existing account moves local drafts to that account's
 * owner key. Account deletion is refused for the owner and succeeds for a member. The tests call
 * LanlaLixRepository and LanlaLixModel directly against the rule's test server.
 */
package app.lanlalix.android

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lanlalix.stub.Proof
import app.lanlalix.stub.ShadowCredentialManager
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class IdentityRulesTest {
    @get:Rule val app = AppRule()

    @Test
    fun failureReasonsMapToTheirTexts() {
        // Every reason maps to its own key. Both null and an empty reason fall back to
        // "android.link_failed".
        assertEquals("android.link_expired", linkFailure("challenge_expired"))
        assertEquals("android.link_already", linkFailure("apple_account_already_linked"))
        assertEquals("android.link_failed", linkFailure(null))
        assertEquals("android.binding_wrong", bindingError("wrong_google_account"))
        assertEquals("android.binding_content", bindingError("binding_accounts_have_content"))
        assertEquals("android.invalid_credentials", bindingError("email_code_invalid_or_expired"))
        assertEquals("android.link_failed", bindingError(""))
    }

    @Test
    fun aBindingThatKeepsTheOtherAccountTakesTheLocalDrafts() {
        val store = app.server.store
        val proof = synchronized(store) {
            // The new member has accepted the current terms, so it can make requests right away.
            val fresh = store.createMember("fresh@lanlalix.test", "Fresh!2024x", "email").apply { termsVersion = store.termsVersion }
            // A binding proof for the new member whose expiry is Long.MAX_VALUE, so it never runs
            // out during the test.
            store.randomId().also { store.identity.proofs[it] = Proof(fresh.id, "binding", Long.MAX_VALUE) }
        }
        app.signedIn("fresh@lanlalix.test")
        val repo = LanlaLixRepository(app.context)
        runBlocking {
            val fresh = repo.me().str("id")
            // A draft directory is created under the signed-in account's hashed owner key. Its
            // move is checked at the end of the test.
            val draft = File(app.context.filesDir, "drafts/${ownerKey(fresh)}/d-1").apply { mkdirs() }
            val chl = repo.challenge()
            // The Google token carries the challenge's nonce and the app's web client id, so the
            // server can match it to this challenge.
            val token = ShadowCredentialManager.idToken("gina.lanlalix@gmail.com", BuildConfig.GOOGLE_WEB_CLIENT_ID, chl.str("nonce"))
            val id = repo.api.request("/api/account/bindings", "POST",
                json("provider" to "google", "proof" to proof, "challenge_id" to chl.str("id"), "identity_token" to token)).str("id")
            val status = repo.api.request("/api/account/bindings/$id")
            // Gina has content and the fresh account none, so Gina's account is kept.
            assertEquals("use_existing", status.str("mode"))
            // Confirming with the target and the retired user id switches the session to the kept
            // account.
            val me = repo.confirmIdentityBinding(id, status.getJSONObject("target").str("id"), status.str("retired_user_id"))
            assertEquals("u-gina", me.str("id"))
            assertFalse(draft.exists())
            // The same draft name now exists under the kept account's owner key.
            assertTrue(File(app.context.filesDir, "drafts/${ownerKey("u-gina")}/d-1").isDirectory)
        }
    }

    @Test
    fun theOwnerIsRefusedDeletionBeforeAnyRequestToDelete() {
        app.signedIn("owner@lanlalix.test")
        val model = LanlaLixModel(app.context as Application)
        // Runs the main-thread work queued by building the model before the deletion is tried.
        ShadowLooper.idleMainLooper()
        val refused = runCatching { runBlocking { model.accountDeletionSubmit(null, mutableStateOf("Owner!2024x")) } }
        assertTrue(refused.exceptionOrNull() is IllegalStateException)
        // The refusal happens before any DELETE request reaches the server.
        assertFalse(app.server.requests.any { it.startsWith("DELETE /api/account") })
    }

    @Test
    fun aMemberDeletesTheAccountWithThePasswordAndLocalDataIsWiped() {
        app.signedIn("mika@lanlalix.test")
        val model = LanlaLixModel(app.context as Application)
        // Gives the model its signed-in user, which the wipe later clears.
        runBlocking { model.signedIn(model.repo.me()) }
        runBlocking { model.accountDeletionSubmit(null, mutableStateOf("Member!2024x")) }
        assertTrue(app.server.requests.contains("DELETE /api/account"))
        assertNull(synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test") })
        assertNull(SessionVault(app.context).read())
        assertNull(model.user)
    }

    /**
     * The hex string of the id's SHA-256 digest, two lowercase digits per byte, 64 characters in
     * all. It names the drafts folder for each account.
     */
    private fun ownerKey(id: String) = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
}
