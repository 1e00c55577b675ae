/*
 * UI tests for location issue reports. The owner opens a report on the Paris spot from the
 * management inbox and then approves it, proposes another position or closes it. Each test checks
 * the result in the server store, through issue() under the store's lock. The issue's version
 * number guards against stale decisions.
 */
package app.lanlalix.android

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocationIssuesTest {
    @get:Rule val app = AppRule()

    /**
     * first throws if no issue has the id, so a missing fixture fails the test at once.
     */
    private fun issue(id: String) = synchronized(app.server.store) { app.server.store.locationIssues.first { it.getString("id") == id } }

    /** The owner (content staff, creator of Pont Alexandre III) opens Gina's report on it from management. */
    private fun openParisIssueAsOwner() {
        // Opens the owner's header page; the extra argument is shown = 3.
        app.openHeaderAs("owner@lanlalix.test", 1, shown = 3)
        app.waitForText(app.text("locationIssue.inbox"))
        app.compose.onNodeWithText(app.text("locationIssue.inbox")).performClick()
        app.waitForText("Pont Alexandre III")
        app.compose.onNodeWithText("Pont Alexandre III").performClick()
        app.waitForTag("location-issue")
    }

    @Test
    fun approvingMovesTheSpotToTheReportedPosition() {
        openParisIssueAsOwner()
        app.compose.onNodeWithTag("location-issue-approve").performClick()
        app.compose.waitUntil(10_000) { issue("li-2").getString("status") == "approved" }
        // Approving copies the reported latitude into the spot exactly, which is why the tolerance
        // is 0.
        assertEquals(48.8641, synchronized(app.server.store) { app.server.store.spots.getValue("s-paris-bridge").getDouble("latitude") }, 0.0)
    }

    @Test
    fun theCreatorProposesAnotherPosition() {
        openParisIssueAsOwner()
        app.compose.onNodeWithTag("location-issue-propose").performClick()
        // The proposal is accepted with the dialog's OK button.
        app.compose.onNodeWithText("OK").performClick()
        app.compose.waitUntil(10_000) { issue("li-2").optBoolean("corrected") }
        // A proposal raises the issue's version from its first value to 2.
        assertEquals(2, issue("li-2").getInt("version"))
    }

    @Test
    fun theIssueIsClosedAfterConfirming() {
        openParisIssueAsOwner()
        app.compose.onNodeWithTag("location-issue-close").performClick()
        app.compose.onNodeWithText(app.text("confirm")).performClick()
        app.compose.waitUntil(10_000) { issue("li-2").getString("status") == "closed" }
    }

    @Test
    fun aDecisionOnAStaleIssueIsRefused() {
        openParisIssueAsOwner()
        // Someone else changed the issue after it was read.
        synchronized(app.server.store) { issue("li-2").put("version", 5) }
        app.compose.onNodeWithTag("location-issue-approve").performClick()
        // The server refuses the decision and the app shows its error, while the issue stays open.
        app.waitForTag("app-error")
        assertEquals("open", issue("li-2").getString("status"))
    }

    @Test
    fun aMemberOpensTheirLocationIssuesFromTheActivityPage() {
        // A member reaches their own reports from header index 0, the activity page.
        app.openHeaderAs("gina.lanlalix@gmail.com", 0)
        app.waitForText(app.text("locationIssue.inbox"))
        app.compose.onNodeWithText(app.text("locationIssue.inbox")).performClick()
        app.waitForText("Pont Alexandre III")
    }
}

