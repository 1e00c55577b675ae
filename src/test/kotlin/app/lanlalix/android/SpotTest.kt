/*
 * Exercises the spot detail page. Each test opens Tokyo Tower as one of two seeded accounts, acts
 * on a section, and checks the screen, the server's request log and store, or the intents handed
 * to Android. The scrollTo helper scrolls the lazy spot-detail list so that a section is composed
 * before it is searched. Intents the app starts are read from Robolectric's shadow Application.
 * Store reads and edits take the store's lock, and an edit made before opening the spot decides
 * what the page loads.
 */
package app.lanlalix.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SpotTest {
    @get:Rule val app = AppRule()

    private fun openTokyoTowerAs(email: String, page: String = "spot-detail") = app.openTokyoTowerAs(email, page)

    private fun scrollTo(tag: String) = app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasTestTag(tag))

    /**
     * Robolectric records activities started through the Application; nextStartedActivity takes
     * the oldest one off that record, so each call sees a new intent, or null when nothing was
     * started.
     */
    private fun nextStarted(): Intent = shadowOf(app.context as Application).nextStartedActivity

    @Test
    fun aSpotOpensWithItsCreatorTopicsAndPhotos() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.waitForText("Mika")
        // The two topic labels are joined with " · " in one text node.
        app.waitForText(app.text("topic.landmark") + " · " + app.text("topic.night"))
        scrollTo("spot-works")
        app.waitForTag("work-tile-p-tokyo-1")
        // Opening the spot must also have posted a view.
        assertTrue(app.server.requests.contains("POST /api/spots/s-tokyo-tower/view"))
    }

    @Test
    fun savingTheSpotCountsIt() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("stat-favorite_count").performClick()
        // The click only sends the request; the wait keeps the store check from running before the
        // request arrives.
        app.compose.waitUntil(10_000) { "PUT /api/my/favorites/spot/s-tokyo-tower" in app.server.requests }
        assertTrue(synchronized(app.server.store) { ("spot" to "s-tokyo-tower") in app.server.store.accountByEmail("gina.lanlalix@gmail.com")!!.favorites })
    }

    @Test
    fun likingTheSpotCountsIt() {
        // The like count is read before the app loads anything and serves as the baseline for the
        // +1 below.
        val spot = synchronized(app.server.store) { app.server.store.spots.getValue("s-tokyo-tower") }
        val likes = synchronized(app.server.store) { spot.optInt("like_count") }
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        // The spot as loaded (its creator shows), so that load can't come back after the like.
        app.waitForText("Mika")
        app.compose.onNodeWithTag("stat-like_count").performClick()
        app.until { synchronized(app.server.store) { "s-tokyo-tower" in app.server.store.accountByEmail("gina.lanlalix@gmail.com")!!.likedSpotIds } }
        // The stat must end up showing exactly one more than the baseline.
        app.waitEnabled(hasTestTag("stat-like_count") and hasText("${likes + 1}"))
    }

    @Test
    fun sharingSendsTheSpotsLink() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("detail-share").performClick()
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // intent wraps its target.
        val sent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("https://photo-atlas.example/s/spot/s-tokyo-tower", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun navigateOpensDirectionsToTheSpot() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("spot-navigate").performClick()
        // The destination is the spot's latitude and longitude, 35.6586,139.7454.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=35.6586,139.7454", nextStarted().dataString)
    }

    @Test
    fun theSpotShowsTodaysSunTimes() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("spot-timing")
        app.waitForText(app.text("sky.sunrise"))
    }

    @Test
    fun theCreatorRenamesTheSpot() {
        openTokyoTowerAs("mika@lanlalix.test")
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasText(app.text("spots.edit.action")))
        app.compose.onNodeWithText(app.text("spots.edit.action")).performClick()
        app.waitForTag("spot-editor")
        // The name field is the editable node whose text contains the localized name label.
        val name = app.compose.onNode(hasSetTextAction() and hasText(app.text("spots.name"), substring = true))
        // Clearing first matters because performTextInput appends.
        name.performTextClearance()
        name.performTextInput("Tokyo Tower by night")
        app.waitEnabled(hasTestTag("spot-editor-save"))
        app.compose.onNodeWithTag("spot-editor-save").performClick()
        // The stored version reaching 2 shows that the save arrived.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { app.server.store.spots.getValue("s-tokyo-tower").getInt("version") == 2 } }
        app.waitForTag("spot-detail")
        // The page is scrolled back to the top, where the new name is shown.
        app.compose.onNodeWithTag("spot-detail").performScrollToIndex(0)
        app.waitForText("Tokyo Tower by night")
    }

    @Test
    fun shootingNotesShowTheirCaptions() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("spot-notes-section")
        app.waitForTag("shooting-note-p-tokyo-1")
        app.waitForText("Tower at dusk")
    }

    @Test
    fun theGalleryShowsAllPhotosNewestFirst() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("spot-gallery")
        app.compose.onNodeWithTag("spot-gallery").performClick()
        app.waitForTag("work-tile-p-tokyo-1")
        // The first gallery load asks for 20 works, newest first, with notes_only=false.
        assertTrue("GET /api/public/spots/s-tokyo-tower/works?limit=20&sort=newest&notes_only=false" in app.server.requests)
    }

    @Test
    fun theGallerySortsByTheChosenOrder() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("spot-gallery")
        app.compose.onNodeWithTag("spot-gallery").performClick()
        app.compose.onNodeWithContentDescription("Sort").performClick()
        app.compose.onNodeWithText(app.text("profile.sort.mostViewed")).performClick()
        // Choosing most viewed must trigger a reload with sort=mostViewed.
        app.until { "GET /api/public/spots/s-tokyo-tower/works?limit=20&sort=mostViewed&notes_only=false" in app.server.requests }
    }

    @Test
    fun myMapOpensOnlyMyPhotosOfASpot() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        app.launch()
        app.waitForTag("nav-tab.publish")
        app.compose.onNodeWithTag("nav-tab.publish").performClick()
        // The row matcher needs a clickable Tokyo Tower node and skips the one carrying the
        // approved-state label.
        val row = hasText("Tokyo Tower") and hasClickAction() and !hasText(app.text("spot.state.approved"))
        // performScrollToNode throws while no such row has loaded; runCatching turns that into a
        // retry for until.
        app.until { runCatching { app.compose.onNodeWithTag("publishing").performScrollToNode(row) }.isSuccess }
        app.compose.onNode(row).performClick()
        app.waitForTag("work-tile-p-tokyo-1")
        // Only the account's own tile may appear; the p-tokyo-red tile must be absent.
        app.compose.onNodeWithTag("work-tile-p-tokyo-red").assertDoesNotExist()
    }

    @Test
    fun anAdOnTheSpotOpensItsDetailAndItsWebsite() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        // The ads arrive after the spot.
        app.until { runCatching { scrollTo("detail-advertisement") }.isSuccess }
        app.compose.onNodeWithTag("detail-advertisement").performClick()
        app.waitForText("Same-day scans of 35 mm and 120 film.")
        app.compose.onNodeWithTag("advertisement-website").performClick()
        // The website button hands the ad's link to Android as the started intent's data.
        assertEquals("https://lab.example.org/", nextStarted().dataString)
    }

    @Test
    fun addingMyPhotoOpensADraftForThisSpot() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("spot-add-photo")
        app.compose.onNodeWithTag("spot-add-photo").performClick()
        app.waitForTag("draft-editor")
        // The draft editor shows the spot's name, so it was opened for this spot.
        app.waitForText("Tokyo Tower")
    }

    @Test
    fun whoSavedTheSpotIsListed() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("spot-interactions")
        app.compose.onNodeWithTag("spot-interactions").performClick()
        app.waitForTag("interactions-page")
        app.waitForTag("interaction-person")
        app.compose.onNodeWithText("Mika").assertExists()
    }

    @Test
    fun theToolbarMenuBlocksTheSpotsCreator() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("detail-report").performClick()
        // Blocking is reached through the report menu; the hint text confirms that the block step
        // opened.
        app.compose.onNodeWithText(app.text("safety.block")).performClick()
        app.waitForText(app.text("safety.blockHint"))
    }

    @Test
    fun aRejectedProposalShowsItsStateAndReasonToItsCreator() {
        synchronized(app.server.store) {
            // The rejection is written to the store before opening, so the page loads the spot
            // already rejected with this reason.
            app.server.store.spots.getValue("s-tokyo-tower").put("moderation_state", "rejected").put("moderation_reason", "The cover is blurred.")
        }
        // The creator waits for the private-spot-information page instead of spot-detail.
        openTokyoTowerAs("mika@lanlalix.test", "private-spot-information")
        app.waitForText(app.text("spot.state.rejected"))
        app.waitForText("The cover is blurred.")
        app.waitForText(app.text("privateSpot.editPrivately"))
    }

    @Test
    fun withoutAGeocoderAnswerTheAddressReadsUnavailable() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        scrollTo("position-description")
        // With no geocoder result, the address section falls back to the unavailable text.
        app.waitForText(app.text("address.unavailable"))
    }

    @Test
    fun theSubjectsPositionFallsBackWhenNoPlaceCanBeFound() {
        openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasTestTag("spot-subject"))
        app.compose.onNodeWithText("architecture").performClick()
        app.waitForTag("subject-position")
        // Up to 20 seconds is allowed, and either the unavailable or the empty places text passes.
        // onAllNodes is used because it returns an empty list rather than failing while neither
        // text shows.
        app.compose.waitUntil(20_000) {
            app.compose.onAllNodes(hasText(app.text("places.unavailable")) or hasText(app.text("places.empty"))).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

/** Opens Tokyo Tower (created by Mika) from the account's activity inbox, and waits for the [page] tag. */
internal fun AppRule.openTokyoTowerAs(email: String, page: String = "spot-detail") = openHeaderAs(email, 0).also {
    waitForText("Tokyo Tower")
    // onNodeWithText needs exactly one matching node, so the title must appear only once on the
    // page it is opened from.
    compose.onNodeWithText("Tokyo Tower").performClick()
    waitForTag(page)
}
