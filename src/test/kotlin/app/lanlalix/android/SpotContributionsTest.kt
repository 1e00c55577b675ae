/*
 * Covers spot contributions through the UI: a visitor sends one, the spot's creator reviews and
 * approves it from the inbox, and a visitor reports a wrong subject position. Each test opens
 * Tokyo Tower under a given account and scrolls the spot-detail list to the section it needs. It
 * then checks the server store, whose reads in this file all happen inside
 * synchronized(app.server.store).
 */
package app.lanlalix.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SpotContributionsTest {
    @get:Rule val app = AppRule()

    private fun openTokyoTowerAs(email: String) {
        app.openTokyoTowerAs(email)
        // The contributions section sits further down the spot-detail list, so it is scrolled into
        // composition before tests look for it.
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasTestTag("spot-contributions"))
    }

    /**
     * Snapshots each stored contribution as its JSON text under the store's lock, so tests can
     * search for fragments such as "\"state\":\"pending\"" without holding the lock.
     */
    private fun contributions() = synchronized(app.server.store) { app.server.store.spotContributions.map { it.toString() } }

    @Test
    fun theCreatorSeesTheSpotsRecentContributions() {
        openTokyoTowerAs("mika@lanlalix.test")
        app.waitFor(hasText("Gina"))
    }

    @Test
    fun aContributionIsSentAndWaitsForTheCreator() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasTestTag("contribution-add"))
        app.compose.onNodeWithTag("contribution-add").performClick()
        app.waitForTag("contribution-editor")
        // The optional-caption entry is tapped first; onNode(hasSetTextAction()) then needs
        // exactly one editable field on screen.
        app.compose.onNodeWithText(app.text("form.captionOptional")).performClick()
        app.compose.onNode(hasSetTextAction()).performTextInput("Go up at dusk")
        app.compose.onNodeWithTag("contribution-send").performClick()
        app.waitForText(app.text("contribution.sentBody"))
        assertTrue(contributions().any { "Go up at dusk" in it && "\"state\":\"pending\"" in it })
    }

    @Test
    fun theCreatorApprovesAContributionFromTheInbox() {
        openTokyoTowerAs("mika@lanlalix.test")
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasText(app.text("contribution.inbox")))
        app.compose.onNodeWithText(app.text("contribution.inbox")).performClick()
        // The title also appears outside the inbox, so the row must sit inside the server-list.
        val row = hasText("Tokyo Tower") and hasAnyAncestor(hasTestTag("server-list"))
        app.waitFor(row)
        app.compose.onNode(row).performClick()
        app.waitForTag("contribution-detail")
        // Approval waits until the detail has marked the contribution read, so that request is
        // logged before the approve request.
        app.compose.waitUntil(10_000) { "POST /api/spot-contributions/sc-1/read" in app.server.requests }
        app.compose.onNodeWithTag("contribution-approve").performClick()
        app.compose.onNodeWithText(app.text("confirm")).performClick()
        app.compose.waitUntil(10_000) { contributions().any { "sc-1" in it && "\"state\":\"approved\"" in it } }
    }

    @Test
    fun aWrongSubjectPositionIsReported() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        // This entry is matched by its literal text rather than through app.text.
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasText("报告位置问题"))
        app.compose.onNodeWithText("报告位置问题").performClick()
        app.waitForTag("location-report")
        app.compose.onNodeWithText(app.text("locationIssue.targetSubject")).performClick()
        app.compose.onNodeWithTag("location-report-pick").performClick()
        // The position pick is confirmed with the plain "OK" label.
        app.compose.onNodeWithText("OK").performClick()
        app.compose.onNode(hasSetTextAction()).performTextInput("The tower is north of here.")
        app.compose.onNodeWithTag("location-report-send").performClick()
        // The wait ends when the store holds three location issues; the last of them is then the
        // one this test sent, and its target must be the subject.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { app.server.store.locationIssues.size } == 3 }
        assertEquals("subject", synchronized(app.server.store) { app.server.store.locationIssues.last().getString("target") })
    }
}
