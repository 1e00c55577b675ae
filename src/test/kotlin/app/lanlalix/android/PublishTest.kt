package app.lanlalix.android

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PublishTest {
    @get:Rule val app = AppRule()

    /** Signs Mika in and opens the Publish tab. */
    private fun publishTab() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        app.launch()
        app.waitForTag("nav-tab.publish")
        app.compose.onNodeWithTag("nav-tab.publish").performClick()
        app.waitForTag("publishing")
    }

    @Test
    fun mySpotProposalsListTheSpotsICreated() {
        publishTab()
        app.compose.onNodeWithText(app.text("spot.myProposals")).performClick()
        app.waitForText("Tokyo Tower")
        app.compose.onNodeWithText("Fushimi Inari Gates").assertDoesNotExist()
        assertTrue(app.server.requests.any { it.startsWith("GET /api/my/spots") })
    }
}
