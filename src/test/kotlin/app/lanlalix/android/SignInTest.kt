/*
 * Drives the sign-in screens end to end through the shared AppRule. Each test launches the app,
 * acts on Compose nodes found by test tag or by localized text from app.text, and waits for a tag
 * or text that marks the outcome. The server's store and its request log, kept as "METHOD path"
 * strings, let tests read back emailed codes and stored accounts. Registration and reset go
 * through their screens in a fixed order: submit, then verify with the emailed code, then the
 * terms or the reset notice.
 */
package app.lanlalix.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lanlalix.stub.ShadowCredentialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val app = AppRule()

    @Test
    fun emailSignInOpensTheWorkspace() {
        app.quiet("mika@lanlalix.test")
        app.launch()
        app.emailSignIn("mika@lanlalix.test", "Member!2024x")
        // The floating bottom navigation appearing is the sign that the workspace opened.
        app.waitForTag("floating-bottom-navigation")
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndKeepsTheForm() {
        app.launch()
        app.emailSignIn("mika@lanlalix.test", "Wrong!2024x")
        app.waitForText(app.text("android.invalid_credentials"))
        // The form still existing shows that the error kept the user on the email screen.
        app.compose.onNodeWithTag("email-auth").assertExists()
    }

    @Test
    fun theFormWaitsForBothFields() {
        app.launch()
        // The email entry is clicked only once it is enabled; StartTest also waits for this button
        // to turn enabled.
        app.waitEnabled(androidx.compose.ui.test.hasTestTag("welcome.email"))
        app.compose.onNodeWithTag("welcome.email").performClick()
        app.field("android.email").performTextInput("mika@lanlalix.test")
        // With only the email filled in, submit must stay disabled.
        app.compose.onNodeWithTag("email-auth-submit").assertIsNotEnabled()
    }

    @Test
    fun registrationSendsACodeThatSignsTheNewAccountIn() {
        app.launch()
        app.waitEnabled(androidx.compose.ui.test.hasTestTag("welcome.email"))
        app.compose.onNodeWithTag("welcome.email").performClick()
        app.compose.onNodeWithText(app.text("android.register")).performClick()
        app.field("android.email").performTextInput("new.member@lanlalix.test")
        app.field("android.password").performTextInput("weakpassword")
        app.field("android.password_repeat").performTextInput("weakpassword")
        // Matching but weak passwords keep submit disabled.
        app.compose.onNodeWithTag("email-auth-submit").assertIsNotEnabled()
        // performTextInput appends at the cursor, so each field now reads "weakpasswordA!1", the
        // value the final assertion finds stored.
        app.field("android.password").performTextInput("A!1")
        app.field("android.password_repeat").performTextInput("A!1")
        app.compose.onNodeWithTag("email-auth-submit").performClick()
        app.waitForTag("email-auth-verify")
        // The code is read from the server's record of the last email sent to this address; !!
        // fails the test if none was sent.
        app.field("android.code").performTextInput(app.server.lastEmailCode("new.member@lanlalix.test")!!)
        app.compose.onNodeWithTag("email-auth-verify").performClick()
        // A new account accepts the terms first.
        app.waitForTag("terms-accept")
        app.waitEnabled(androidx.compose.ui.test.hasTestTag("terms-accept"))
        app.compose.onNodeWithTag("terms-accept").performClick()
        app.waitForTag("floating-bottom-navigation")
        assertEquals("weakpasswordA!1", app.server.store.accountByEmail("new.member@lanlalix.test")!!.password)
    }

    @Test
    fun aResetPasswordSignsInAndTheOldOneFails() {
        app.quiet("mika@lanlalix.test")
        app.launch()
        app.waitEnabled(androidx.compose.ui.test.hasTestTag("welcome.email"))
        app.compose.onNodeWithTag("welcome.email").performClick()
        app.compose.onNodeWithTag("email-forgot-password").performClick()
        app.field("android.email").performTextInput("mika@lanlalix.test")
        app.compose.onNodeWithTag("email-auth-submit").performClick()
        app.waitForTag("email-auth-verify")
        app.field("android.code").performTextInput(app.server.lastEmailCode("mika@lanlalix.test")!!)
        app.field("android.new_password").performTextInput("Fresh!2025y")
        app.field("android.password_repeat").performTextInput("Fresh!2025y")
        app.compose.onNodeWithTag("email-auth-verify").performClick()
        app.waitForText(app.text("android.reset_done"))
        // Only the password is typed: the test relies on the email entered for the reset still
        // filling the form.
        app.field("android.password").performTextInput("Member!2024x")
        app.compose.onNodeWithTag("email-auth-submit").performClick()
        app.waitForText(app.text("android.invalid_credentials"))
        // The error is dismissed with its "ok" action before the password field is edited.
        app.compose.onNodeWithText(app.text("ok")).performClick()
        // Clearing is needed because performTextInput would append the new password to the old
        // one.
        app.field("android.password").performTextClearance()
        app.field("android.password").performTextInput("Fresh!2025y")
        app.compose.onNodeWithTag("email-auth-submit").performClick()
        app.waitForTag("floating-bottom-navigation")
    }

    @Test
    fun googleSignInExchangesTheChallengedTokenForASession() {
        app.quiet("gina.lanlalix@gmail.com")
        app.launch()
        // The button is matched by its exact text, leading space included.
        app.waitEnabled(hasText(" Google"))
        app.compose.onNodeWithText(" Google").performClick()
        app.waitForTag("floating-bottom-navigation")
        // The request log shows that the app posted to the Google auth endpoint before the
        // workspace opened.
        assertTrue(app.server.requests.contains("POST /api/auth/google"))
    }

    @Test
    fun withoutAGoogleAccountTheAppSaysSo() {
        val account = ShadowCredentialManager.account
        // ShadowCredentialManager.account is shared static state, so it is saved first and
        // restored in finally even if the test fails, leaving later tests with the original
        // account.
        ShadowCredentialManager.account = ""
        try {
            app.launch()
            app.waitEnabled(hasText(" Google"))
            app.compose.onNodeWithText(" Google").performClick()
            app.waitForText(app.text("android.google_account_required"))
        } finally {
            ShadowCredentialManager.account = account
        }
    }
}
