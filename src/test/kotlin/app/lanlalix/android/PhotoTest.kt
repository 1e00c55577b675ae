/*
 * Tests the photo detail page with Robolectric and the in-process server. Pages are reached the
 * way a user reaches them: from Mika's activity inbox, from a spot, or from a moderation case.
 * Results are checked three ways: in the server's store, in its recorded `requests`, and through
 * Robolectric shadows that capture started intents and answer the document picker. `tapUntil`
 * repeats taps that the app drops while it is busy. The download tests share `downloadOriginal`,
 * which drives the picker and compares the saved bytes with the stub's original.
 */
package app.lanlalix.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lanlalix.stub.originalJpeg
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PhotoTest {
    @get:Rule val app = AppRule()

    /** Mika opens her photo p-tokyo-1 from the first row of her activity inbox. */
    private fun openFromInbox(): ActivityScenario<MainActivity> {
        val scenario = app.openHeaderAs("mika@lanlalix.test", 0)
        app.waitForTag("activity-row")
        app.compose.onAllNodesWithTag("activity-row")[0].performClick()
        app.waitForTag("album-ready-0")
        return scenario
    }

    /** [openFromInbox], then waits for the page's view to have come back with the photo's counts, which it takes over. */
    private fun openViewedFromInbox(): ActivityScenario<MainActivity> {
        // Reads the view count before opening, because opening posts a view and the page is ready
        // once it shows one more than this.
        val views = synchronized(app.server.store) { app.server.store.photos.getValue("p-tokyo-1").getInt("view_count") }
        return openFromInbox().also { app.waitEnabled(hasTestTag("stat-view_count") and hasText("${views + 1}")) }
    }

    @Test
    fun aPhotoShowsItsCaptionAuthorCountsAndCaptureData() {
        openViewedFromInbox()
        app.compose.onNodeWithText("Tower at dusk").assertExists()
        app.compose.onNodeWithText("Mika").assertExists()
        // "XF R" and "1/250 s" are the forms that `cleanLens` and `shutterDisplay` produce, as
        // `PhotoRulesTest` checks.
        listOf("Fujifilm X-T5", "XF R", "53 mm", "f/1.4", "1/250 s", "200").forEach { app.compose.onNodeWithText(it).assertExists() }
        assertTrue(app.server.requests.contains("POST /api/photos/p-tokyo-1/view"))
    }

    @Test
    fun tappingThePhotoOpensTheFullAlbumWhichSwipes() {
        openFromInbox()
        app.compose.onNodeWithTag("album-photo-0").performClick()
        // The counter shows the current position out of two, and a left swipe moves it to the
        // second photo.
        app.waitForText("1 / 2")
        app.compose.onNodeWithTag("full-album").performTouchInput { swipeLeft() }
        app.waitForText("2 / 2")
    }

    @Test
    fun likeAndSaveFollowTheServer() {
        // Keeps Mika's store account so that the checks below read her likes and favorites under
        // the store lock.
        val mika = app.server.store.accountByEmail("mika@lanlalix.test")!!
        var model: LanlaLixModel? = null
        // The view's counts, taken over when it comes back, would otherwise overwrite the like's.
        openViewedFromInbox().onActivity { model = ViewModelProvider(it)[LanlaLixModel::class.java] }
        // Mika's like shows once the library has loaded; a tap before that would like it again, and one
        // while the page's own loads run is dropped, so the tap is repeated until the server has it.
        app.until { model!!.isLiked("photo", "p-tokyo-1") && !model!!.busy }
        // Mika already likes the photo, so the taps continue until the like is gone from her
        // account; the count then reads 0.
        tapUntil("stat-like_count") { "p-tokyo-1" !in mika.likedPhotoIds }
        app.waitEnabled(hasTestTag("stat-like_count") and hasText("0"))
        // The like then refreshes the library, and the app drops a tap made while an action runs.
        tapUntil("stat-favorite_count") { ("photo" to "p-tokyo-1") in mika.favorites }
        app.waitEnabled(hasTestTag("stat-favorite_count") and hasText("1"))
        synchronized(app.server.store) {
            assertFalse("p-tokyo-1" in mika.likedPhotoIds)
            assertTrue(("photo" to "p-tokyo-1") in mika.favorites)
        }
    }

    @Test
    fun sharingSendsThePhotosLink() {
        val scenario = openFromInbox()
        app.compose.onNodeWithTag("detail-share").performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The shared text is the public link built from the photo's id.
            assertEquals("https://gallery.example/s/photo/p-tokyo-1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun aReportedPhotoIsReachedFromItsCaseThenReportedAgainAndItsAuthorBlocked() {
        val mod = app.server.store.accountByEmail("mod@lanlalix.test")!!
        app.openHeaderAs(mod.email, 2, shown = 3)
        app.compose.onNodeWithText(app.text("safety.title")).performClick()
        app.compose.onNodeWithText(app.text("safety.cases")).performClick()
        val reported = "${app.text("safety.target.photo")} · ${app.text("safety.reason.spam")}"
        app.waitForText(reported)
        app.compose.onNodeWithText(reported).performClick()
        app.waitForText("Posted three times.")
        app.compose.onNodeWithText(app.text("safety.viewTarget")).performClick()
        app.waitForText("Morning on the Seine")
        // The owner allows no downloads: the page says so, and the server refuses the original.
        app.compose.onNodeWithText(app.text("photos.downloadDisabled")).assertExists()
        app.compose.onNodeWithTag("detail-report").performClick()
        app.compose.onNodeWithText(app.text("safety.report")).performClick()
        app.compose.onNodeWithText(app.text("safety.reason.rights")).performClick()
        app.compose.onNodeWithTag("report-send").performClick()
        app.waitForTag("detail-toolbar")
        synchronized(app.server.store) {
            // The new report is recorded with the moderator as reporter, the reason "rights" and
            // the photo as target.
            assertTrue(app.server.store.reports.any { it.optString("reporter_id") == mod.id && it.optString("reason") == "rights" && it.optString("target_id") == "p-paris-1" })
        }
        app.compose.onNodeWithTag("detail-report").performClick()
        app.compose.onNodeWithText(app.text("safety.block")).performClick()
        // Adding `hasClickAction` restricts the match to nodes that carry a click action and also
        // show the block text.
        val blockButton = hasText(app.text("safety.block")) and hasClickAction()
        app.waitEnabled(blockButton)
        app.compose.onNode(blockButton).performClick()
        app.compose.onNodeWithText(app.text("confirm")).performClick()
        // Blocking from the photo adds its owner's id to the moderator's blocked list.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { "u-owner" in mod.blocked } }
    }

    /** Taps [tag] again while the server's store doesn't yet show [done], for taps that the app drops while it is busy. */
    private fun tapUntil(tag: String, done: () -> Boolean) = repeat(20) {
        if (!synchronized(app.server.store, done)) { app.compose.onNodeWithTag(tag).performClick(); Thread.sleep(200); app.compose.waitForIdle() }
    }

    /**
     * Scrolls the first node that supports scroll-to-index, which is the page's lazy list, until a
     * node matching `matcher` is composed.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = app.compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(matcher)

    @Test
    fun theShownPageIsDownloadedIntoTheChosenDocument() {
        // Turns downloads on for Mika, the photo's author, so the original can be fetched.
        synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test")!!.downloadsEnabled = true }
        downloadOriginal(openFromInbox())
    }

    @Test
    fun theOriginalDownloadsFromAPhotoOpenedFromItsSpot() {
        synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test")!!.downloadsEnabled = true }
        val scenario = app.openTokyoTowerAs("gina.lanlalix@gmail.com")
        app.compose.onNodeWithTag("spot-detail").performScrollToNode(hasTestTag("spot-works"))
        app.waitForTag("work-tile-p-tokyo-1")
        app.compose.onNodeWithTag("work-tile-p-tokyo-1").performClick()
        app.waitForTag("album-ready-0")
        downloadOriginal(scenario)
    }

    /** Downloads the shown page of Mika's p-tokyo-1 into a document chosen in the system's picker. */
    private fun downloadOriginal(scenario: ActivityScenario<MainActivity>) {
        scrollTo(hasText(app.text("photos.download")))
        app.compose.onNodeWithText(app.text("photos.download")).performClick()
        val target = File(app.context.cacheDir, "saved.jpg")
        scenario.onActivity {
            // The shadow holds the document picker request. `receiveResult` answers it as if the
            // user had chosen `target`.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        // Waits until the app has written bytes into the chosen file.
        app.compose.waitUntil(10_000) { target.length() > 0 }
        // The saved bytes must equal the stub's original for this photo and album item, with no
        // re-encoding on the way.
        assertTrue(originalJpeg("p-tokyo-1", "a-tokyo-1").contentEquals(target.readBytes()))
        app.waitForText(app.text("photos.allSaved").format(2))
        app.compose.onNodeWithText(app.text("photos.downloadFailed")).assertDoesNotExist()
    }

    @Test
    fun thePhotosSpotOpensFromItsDestinationRow() {
        openFromInbox()
        scrollTo(hasTestTag("work-spot-destination"))
        app.compose.onNodeWithTag("work-spot-destination").performClick()
        app.waitForTag("spot-detail")
        assertTrue("GET /api/spots/s-tokyo-tower" in app.server.requests)
    }

    @Test
    fun theAuthorSeesWhoLikedThePhotoAndWhen() {
        // Three days ago in epoch seconds (3 × 86400 = 259200 s), which is the unit
        // `interactionDuration` takes.
        val likedAt = System.currentTimeMillis() / 1000 - 3 * 86400
        synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test")!!.interactedAt["like/photo/p-tokyo-1"] = likedAt }
        openFromInbox()
        scrollTo(hasTestTag("work-interactions"))
        app.compose.onNodeWithTag("work-interactions").performClick()
        app.waitForTag("interaction-person")
        app.compose.onNode(hasTestTag("interaction-person") and hasText("Mika")).assertExists()
        // The expected label is computed with the same helper and the device locale, so the test
        // does not fix the wording.
        app.compose.onNodeWithText(interactionDuration(likedAt, app.context.resources.configuration.locales[0])).assertExists()
    }

    @Test
    fun theServerRefusesAnOriginalWhoseAuthorAllowsNoDownloads() {
        app.signedIn("mod@lanlalix.test")
        val failure = runCatching {
            // Calls the repository's download directly with the moderator's session. It must fail
            // with 403 and the reason "original_download_disabled".
            runBlocking { LanlaLixRepository(app.context).download("/api/photos/p-paris-1/original", Uri.fromFile(File(app.context.cacheDir, "refused.jpg")), app.context) }
        }.exceptionOrNull() as ApiFailure
        assertEquals(403, failure.status)
        assertEquals("original_download_disabled", failure.reason)
    }
}
