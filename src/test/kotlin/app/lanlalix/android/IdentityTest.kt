/*
 * UI tests for sign-in methods on the account page. They cover binding email, Google and Apple,
 * linking an Apple account, account deletion and owner handoff. Each flow opens a header page with
 * openHeaderAs, proves the current identity at "identity-proof", and then confirms in a dialog.
 * The server store is read under its lock. Apple's browser round trip is replayed by
 * signInOnApplesPage, which calls the redirect URL directly with the state taken from the started
 * intent.
 */
package app.lanlalix.android

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(AndroidJUnit4::class)
class IdentityTest {
    @get:Rule val app = AppRule()

    /**
     * The row is scrolled into view first, because rows further down the list are not on screen.
     */
    private fun openRow(key: String) = app.compose.onNodeWithText(app.text(key)).performScrollTo().performClick()
    /** The last clickable node with the key's text: the one in the dialog on top. */
    private fun click(key: String) = app.compose.onAllNodes(hasText(app.text(key)) and hasClickAction()).onLast().performClick()
    /**
     * The store is locked because the server thread changes accounts while the UI runs.
     */
    private fun account(email: String) = synchronized(app.server.store) { app.server.store.accountByEmail(email) }

    /** Taps connect for [provider] on [email]'s account page, which asks for proof of the current identity. */
    private fun connect(email: String, provider: String): ActivityScenario<MainActivity> {
        val scenario = app.openHeaderAs(email, 1)
        openRow("android.identity_title")
        // The connect button may only be tapped once the page has loaded and enabled it.
        app.waitEnabled(hasTestTag("bind-$provider"))
        app.compose.onNodeWithTag("bind-$provider").performClick()
        app.waitForTag("identity-proof")
        return scenario
    }

    /** Connects [provider] on [email]'s account and proves the current identity, by [password] when given. */
    private fun bind(email: String, provider: String, password: String? = null) {
        connect(email, provider)
        // With no password given, the proof is made by the account's existing provider, and
        // nothing is typed.
        password?.let { app.field("android.current_password").performTextInput(it) }
        app.waitEnabled(hasTestTag("identity-proof-submit"))
        app.compose.onNodeWithTag("identity-proof-submit").performClick()
    }

    @Test
    fun theAccountPageShowsTheConnectedSignInMethods() {
        app.openSettingsAs("mika@lanlalix.test")
        openRow("android.identity_title")
        // The signed-in email is shown masked on the account page.
        app.waitForText("mi•••@lanlalix.test")
        app.compose.onNodeWithText(app.text("android.binding_connected")).assertExists()
        app.compose.onNodeWithTag("bind-google").assertExists()
    }

    @Test
    fun aGoogleAccountBindsAnEmailWithItsCode() {
        // The current identity is proved with Google first.
        bind("gina.lanlalix@gmail.com", "email")
        app.waitForTag("identity-binding")
        app.field("android.email").performTextInput("gina@lanlalix.test")
        app.field("android.new_password").performTextInput("Gina!2024xy")
        app.field("android.password_repeat").performTextInput("Gina!2024xy")
        app.compose.onNodeWithTag("binding-start").performScrollTo().performClick()
        app.waitForTag("binding-verify-email")
        // The code is the last one the server mailed to the new address. The test fails if no code
        // was sent.
        app.field("android.code").performTextInput(app.server.lastEmailCode("gina@lanlalix.test")!!)
        app.compose.onNodeWithTag("binding-verify-email").performScrollTo().performClick()
        app.waitEnabled(hasTestTag("binding-confirm"))
        app.compose.onNodeWithTag("binding-confirm").performScrollTo().performClick()
        app.waitForText(app.text("android.binding_confirm"))
        click("confirm")
        // The binding is done when the account with the new email holds the chosen password.
        app.compose.waitUntil(10_000) { account("gina@lanlalix.test")?.password == "Gina!2024xy" }
        app.waitForText("gi•••@lanlalix.test")
    }

    @Test
    fun aBindingStartedBeforeTheActivityIsRecreatedGoesOn() {
        // Recreating the activity straight after connect must keep the proof step open.
        connect("mika@lanlalix.test", "google").recreate()
        app.waitForTag("identity-proof")
    }

    @Test
    fun aWrongPasswordAtTheIdentityProofShowsTheBindingMessage() {
        bind("mika@lanlalix.test", "apple", "Wrong!2024x")
        app.waitForText(app.text("android.binding_wrong"))
    }

    @Test
    fun anEmailAccountBindsAppleOnApplesPage() {
        bind("mika@lanlalix.test", "apple", "Member!2024x")
        app.waitEnabled(hasTestTag("binding-start"))
        app.compose.onNodeWithTag("binding-start").performClick()
        signInOnApplesPage("009999.apple")
        app.waitEnabled(hasTestTag("binding-confirm"))
        app.compose.onNodeWithTag("binding-confirm").performScrollTo().performClick()
        app.waitForText(app.text("android.binding_confirm"))
        click("confirm")
        // The email account now carries the Apple subject that was returned on Apple's page.
        app.until { account("mika@lanlalix.test")?.appleSub == "009999.apple" }
    }

    @Test
    fun anAccountWithAppleIsDeletedAfterItsAppleStep() {
        synchronized(app.server.store) { account("gina.lanlalix@gmail.com")!!.appleSub = "001234.apple" }
        app.openSettingsAs("gina.lanlalix@gmail.com")
        openRow("account.deleteTitle")
        // The settings row has the same text until the page it opens has replaced the list.
        app.until { app.compose.onAllNodes(hasText(app.text("account.deleteAction")) and hasClickAction()).fetchSemanticsNodes().size == 1 }
        app.waitEnabled(hasText(app.text("account.deleteAction")) and hasClickAction())
        click("account.deleteAction")
        app.waitEnabled(hasText(app.text("android.link_delete_confirm")) and hasClickAction())
        click("android.link_delete_confirm")
        app.waitEnabled(hasTestTag("identity-proof-submit"))
        app.compose.onNodeWithTag("identity-proof-submit").performClick()
        signInOnApplesPage("001234.apple")
        app.waitForText(app.text("android.link_verified"))
        // Three matching buttons are counted here: two on the page and one in the dialog on top.
        confirmAppleStep("account.deleteConfirm", 3)
        app.until { account("gina.lanlalix@gmail.com") == null }
    }

    /** Apple's page answers the server with the Apple ID signed in; here the test does what the browser would. */
    private fun signInOnApplesPage(sub: String) {
        // Waits until the app has opened the browser, then takes that intent.
        app.until { shadowOf(app.context as Application).peekNextStartedActivity() != null }
        val apple = shadowOf(app.context as Application).nextStartedActivity.data!!
        assertEquals("appleid.apple.com", apple.host)
        // A GET to the server's redirect URL with the original state and the subject passed as the
        // code completes the Apple step on the server side.
        URL(apple.getQueryParameter("redirect_uri") + "?state=" + apple.getQueryParameter("state") + "&code=" + sub).readBytes()
    }

    /** The verified step's button, then the same one in its confirmation dialog ([shown] such buttons then). */
    private fun confirmAppleStep(key: String, shown: Int) {
        app.waitEnabled(hasText(app.text(key)) and hasClickAction())
        click(key)
        // The second click only happens once the confirmation dialog has added its own button, so
        // that onLast picks the dialog's button.
        app.until { app.compose.onAllNodes(hasText(app.text(key)) and hasClickAction()).fetchSemanticsNodes().size == shown }
        click(key)
    }

    @Test
    fun anEmptyAccountLinksTheAppleAccountUsedElsewhereAndIsSignedInToIt() {
        // Another account already holds this Apple subject, so linking it here signs the moderator
        // in to that account.
        synchronized(app.server.store) { account("mika@lanlalix.test")!!.appleSub = "005678.apple" }
        app.openHeaderAs("mod@lanlalix.test", 2, shown = 3)
        openRow("android.identity_title")
        app.waitEnabled(hasText(app.text("android.link_title")) and hasClickAction())
        click("android.link_title")
        app.waitEnabled(hasText(app.text("android.link_begin")) and hasClickAction())
        click("android.link_begin")
        app.waitForTag("identity-proof")
        app.field("android.current_password").performTextInput("Moder!2024x")
        app.waitEnabled(hasTestTag("identity-proof-submit"))
        app.compose.onNodeWithTag("identity-proof-submit").performClick()
        signInOnApplesPage("005678.apple")
        app.waitForText(app.text("android.link_verified"))
        // Two matching buttons are counted here: one on the page and one in the dialog.
        confirmAppleStep("android.link_confirm", 2)
        app.waitForText("mi•••@lanlalix.test")
    }

    @Test
    fun theOwnerCannotDeleteButHandsOwnershipToAnApprovedUser() {
        var model: LanlaLixModel? = null
        // The owner's header has activity, management and settings.
        app.openHeaderAs("owner@lanlalix.test", 2, shown = 3).onActivity { model = ViewModelProvider(it)[LanlaLixModel::class.java] }
        openRow("account.deleteTitle")
        app.waitForText(app.text("account.handoff"))
        // The owner's delete button stays disabled, and the handoff is offered instead.
        app.compose.onNode(hasText(app.text("account.deleteAction")) and hasClickAction()).assertIsNotEnabled()
        click("account.handoff")
        app.waitForText("Mika · mika")
        // The password proof and the transfer, as the handoff dialog's buttons run them.
        val mika = account("mika@lanlalix.test")!!.toJson().toString().let { org.json.JSONObject(it) }
        var proof = ""
        runBlocking {
            // Each builder returns a suspend action that runs at once. The first hands its proof
            // to the callback, and the second needs that proof, so the order matters.
            emailOwnerHandoffAction(model!!, "Owner!2024x", { proof = it }, {})()
            completeHandoffAction(model!!, proof, mika, {}, {})()
        }
        assertEquals("owner", account("mika@lanlalix.test")!!.role)
        assertEquals("moderator", account("owner@lanlalix.test")!!.role)
        // The model's own user shows the new role without a reload.
        assertEquals("moderator", model!!.user!!.str("role"))
    }
}
