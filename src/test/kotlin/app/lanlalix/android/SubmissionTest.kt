/*
 * Tests a work's review lifecycle from its author's side. openMySubmission opens the Publish tab
 * as Mika and clicks the "Tower at dusk" submission. Each test then moves the work through
 * withdraw and resubmit, or through edit and send, and finally checks the stored photo p-tokyo-1.
 * stored() snapshots that photo so the assertions compare approval, version, caption and assets
 * after the flow ends.
 */
package app.lanlalix.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * My submission opened from the Publish tab, withdrawn and sent back to review. Legacy graphics:
 * natively, Coil's decoding of the work's images on its own thread can abort the VM ("JniConstants:
 * Class not found: java/nio/FloatBuffer").
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class SubmissionTest {
    @get:Rule val app = AppRule()

    /** Opens Mika's work from the Publish tab's latest submissions. */
    private fun openMySubmission() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        app.launch()
        app.waitForTag("nav-tab.publish")
        app.compose.onNodeWithTag("nav-tab.publish").performClick()
        // The list is filled from the map-spots works request; waiting for that request and then
        // for idle lets the response compose before the caption is clicked.
        app.compose.waitUntil(10_000) { app.server.requests.any { it.startsWith("GET /api/my/map-spots?kind=works") } }
        app.compose.waitForIdle()
        app.compose.onNodeWithText("Tower at dusk").performClick()
    }

    /**
     * Copies the stored photo through its JSON text under the store's lock, so the caller reads a
     * snapshot; each call takes a new one.
     */
    private fun stored() = synchronized(app.server.store) { JSONObject(app.server.store.photos.getValue("p-tokyo-1").toString()) }

    @Test
    fun myApprovedWorkIsWithdrawnThenResubmittedForReview() {
        openMySubmission()
        app.waitForText(app.text("review.status.approved"))
        // performScrollTo brings the button into view before the click, and a confirm dialog
        // follows.
        app.compose.onNodeWithTag("work-edit-submission").performScrollTo().performClick()
        app.compose.onNodeWithText(app.text("confirm")).performClick()
        // The withdrawn work shows as the spot name and the status joined by " · ".
        val withdrawn = "Tokyo Tower · ${app.text("review.status.withdrawn")}"
        // The wait for this step is raised to 30 seconds.
        app.waitFor(hasText(withdrawn), 30_000)
        app.compose.onNodeWithText(withdrawn).performClick()
        app.waitForText(app.text("submission.resubmit"))
        app.compose.onNodeWithText(app.text("submission.resubmit")).performScrollTo().performClick()
        app.waitForText(app.text("review.status.pending"))
        // After withdraw and resubmit, the store holds approval "pending" at version 3.
        assertEquals(listOf("pending", 3), listOf(stored().str("approval"), stored().getInt("version")))
    }

    @Test
    fun myWithdrawnWorkIsEditedAsADraftAndSentAgain() {
        // The photo is set to withdrawn at version 2 before launch, so the page opens on a
        // withdrawn work.
        synchronized(app.server.store) { app.server.store.photos.getValue("p-tokyo-1").put("approval", "withdrawn").put("version", 2) }
        openMySubmission()
        app.compose.onNodeWithText(app.text("submission.edit")).performScrollTo().performClick()
        app.waitForTag("draft-editor")
        // performTextReplacement swaps the whole caption instead of appending to it.
        app.compose.onNode(hasSetTextAction() and hasText("Tower at dusk")).performTextReplacement("Tower at night")
        app.compose.onNodeWithTag("draft-editor").performScrollToNode(hasTestTag("draft-submit"))
        app.compose.onNodeWithTag("draft-submit").performClick()
        app.waitForTag("draft-sent-done")
        // Sending the edited draft leaves approval "pending", version 3, the new caption and two
        // assets.
        assertEquals(listOf("pending", 3, "Tower at night", 2), listOf(stored().str("approval"), stored().getInt("version"), stored().str("caption"), stored().getJSONArray("assets").length()))
    }
}
