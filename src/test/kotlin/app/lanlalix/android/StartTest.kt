/*
 * Checks the first screen: the welcome page's sign-in buttons follow the methods map in the
 * server's store, and a saved session that the server rejects is removed from SessionVault.
 */
package app.lanlalix.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val app = AppRule()

    @Test
    fun welcomeShowsTheSignInMethodsTheServerOffers() {
        app.launch()
        // The welcome photo's credit reads "© " followed by the author stored on the server.
        app.waitForText("© ${app.server.store.welcomePhoto.getString("author")}")
        app.compose.onNodeWithTag("welcome.headline").assertIsDisplayed()
        app.compose.onNodeWithTag("welcome.email").assertIsEnabled()
        app.compose.onNodeWithText(" Google").assertIsEnabled()
    }

    @Test
    fun googleButtonFollowsTheServersMethods() {
        // The map is changed before launch, so the first methods the app loads already have Google
        // off.
        app.server.store.methods.put("google", false)
        app.launch()
        app.waitForTag("welcome.email")
        // Waiting for the email button to turn enabled shows that the methods arrived, so the
        // Google check runs against the loaded state.
        app.compose.waitUntil(10_000) { runCatching { app.compose.onNodeWithTag("welcome.email").assertIsEnabled() }.isSuccess }
        app.compose.onNodeWithText(" Google").assertIsNotEnabled()
    }

    @Test
    fun aSessionTheServerRejectsIsDroppedAndTheWelcomeScreenShows() {
        SessionVault(app.context).write("expired-token")
        app.launch()
        app.waitForTag("welcome.screen")
        // The rejected token must no longer be readable.
        assertFalse(SessionVault(app.context).read() != null)
    }
}
