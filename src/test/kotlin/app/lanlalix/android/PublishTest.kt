/*
 * Drives the Publish tab of MainActivity against the stub server held by AppRule. It covers the
 * spot-proposal and submission lists, picking photos into a new draft, sending one photo or an
 * album, deleting a draft, choosing a nearby spot and proposing a new one. Helpers write a JPEG
 * with capture time, camera make and GPS. They also save a draft straight into DraftStore, open it
 * from the tab, and answer the photo picker through Robolectric's shadow activity. publishTab sets
 * scenario, so it must run before pick. Results are read from the server store under its lock and
 * from the device's DraftStore.
 */
package app.lanlalix.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lanlalix.stub.revision
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishTest {
    @get:Rule val app = AppRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Each access builds a new DraftStore activated for the signed-in test user's id, the same
     * store the app writes drafts into.
     */
    private val store get() = DraftStore(app.context).apply { activate("u-mika") }

    /** Signs Mika in and opens the Publish tab. */
    private fun publishTab() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        scenario = app.launch()
        app.waitForTag("nav-tab.publish")
        app.compose.onNodeWithTag("nav-tab.publish").performClick()
        app.waitForTag("publishing")
        // The tab's lists arrive one after the other; the last one fixes where the rows stand.
        app.compose.waitUntil(10_000) { app.server.requests.any { it.startsWith("GET /api/my/map-spots?kind=works") } }
        app.compose.waitForIdle()
    }

    /** A small JPEG taken at Tokyo Tower on 1 May 2024 at 18:30, as a camera would write it. */
    private fun jpeg(name: String, rgb: Int): File {
        // Headless mode lets ImageIO run on the test JVM without a display.
        System.setProperty("java.awt.headless", "true")
        val file = File(app.context.cacheDir, name)
        // A 64 by 48 image of a single colour. Different rgb arguments give different bytes and so
        // different revisions, which the album order test relies on.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 64, 48, IntArray(64 * 48) { rgb }, 0, 64) }, "jpg", file)
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 18:30:00")
            setAttribute(ExifInterface.TAG_MAKE, "Test")
            // This GPS position becomes the draft photo's latitude and, in the new-spot test, the
            // spot's standing point.
            setLatLong(35.6586, 139.7454)
            saveAttributes()
        }
        return file
    }

    /** A draft of [files] for Tokyo Tower kept on the device, as the editor leaves one. */
    private fun storedDraft(vararg files: File): JSONObject = runBlocking {
        // The draft carries a spot and caption, so openStoredDraft can find it by its caption
        // text.
        val draft = store.create(files.map(Uri::fromFile))
        store.save(draft.put("spot_id", "s-tokyo-tower").put("spot_name", "Tokyo Tower").put("caption", "Evening light"))
    }

    /** Answers the photo picker the editor started with [files]. */
    private fun pick(vararg files: File) {
        // Idling first ensures the editor has started the picker, so nextStartedActivityForResult
        // finds its intent.
        app.compose.waitForIdle()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val uris = files.map(Uri::fromFile)
            // The first URI seeds the ClipData and the rest are added as items, delivering a
            // multiple selection.
            val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
    }

    private fun editorClick(tag: String) {
        // The editor scrolls, so the target is brought on screen before it is clicked.
        app.compose.onNodeWithTag("draft-editor").performScrollToNode(hasTestTag(tag))
        app.compose.onNodeWithTag(tag).performClick()
    }

    private fun openStoredDraft() {
        publishTab()
        app.waitForText("Evening light")
        app.compose.onNodeWithText("Evening light").performClick()
        app.waitForTag("draft-editor")
    }

    @Test
    fun mySpotProposalsListTheSpotsICreated() {
        publishTab()
        app.compose.onNodeWithText(app.text("spot.myProposals")).performClick()
        app.waitForTag("server-list")
        app.waitForText("Tokyo Tower")
        // A spot this account did not create must not be listed.
        app.compose.onNodeWithText("Fushimi Inari Gates").assertDoesNotExist()
        assertTrue(app.server.requests.any { it.startsWith("GET /api/my/spots") })
    }

    @Test
    fun pickedPhotosStartADraftWithTheirCaptureDetails() {
        publishTab()
        app.compose.onNodeWithText(app.text("publish.photo")).performClick()
        app.compose.onNodeWithTag("draft-pick").performClick()
        pick(jpeg("a.jpg", 0x336699), jpeg("b.jpg", 0x996633))
        // Two photo rows mean both picked files were imported into the draft.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithTag("draft-photo").fetchSemanticsNodes().size == 2 }
        val draft = runBlocking { store.list() }.single()
        val photo = objects(draft, "photos").first()
        // The EXIF capture time is split into a dash-separated date and an hour:minute time, and
        // the make is kept under capture.cameraMake.
        assertEquals(listOf("2024-05-01", "18:30", "Test"), listOf(photo.str("date"), photo.str("time"), photo.getJSONObject("capture").str("cameraMake")))
        assertEquals(35.6586, photo.getDouble("latitude"), 1e-4)
        // Every stored photo file must have exactly the byte count its draft entry records.
        assertTrue(objects(draft, "photos").all { store.photo(draft, it).length() == it.getLong("bytes") })
    }

    @Test
    fun aDraftOfOnePhotoIsSentWithItsTopicsAndLeavesTheDevice() {
        val file = jpeg("one.jpg", 0x336699)
        val draft = storedDraft(file)
        openStoredDraft()
        app.compose.onNodeWithTag("draft-editor").performScrollToNode(hasText(app.text("topic.night")))
        app.compose.onNodeWithText(app.text("topic.night")).performClick()
        editorClick("draft-submit")
        app.waitForTag("draft-sent-done")
        val work = synchronized(app.server.store) { app.server.store.photos.getValue(draft.getString("id")) }
        // capture_local joins the photo's date and time without seconds, and topics holds only the
        // topic tapped in the editor.
        assertEquals(listOf("pending", "Evening light", "[\"night\"]", "2024-05-01T18:30"), listOf(work.str("approval"), work.str("caption"), work.getJSONArray("topics").toString(), work.str("capture_local")))
        // The revision stored on the server must equal the stub's revision of the untouched file
        // bytes.
        assertEquals(revision(file.readBytes()), work.str("original_revision"))
        // Once sent, the draft is no longer kept on the device.
        assertTrue(runBlocking { store.list() }.isEmpty())
    }

    @Test
    fun anAlbumIsSentInTheOrderItWasArranged() {
        val first = jpeg("first.jpg", 0x336699)
        val second = jpeg("second.jpg", 0x996633)
        val draft = storedDraft(first, second)
        openStoredDraft()
        // Selecting the second photo and moving it earlier swaps the pair, so the expected order
        // is second, first.
        app.compose.onAllNodesWithTag("draft-photo")[1].performClick()
        app.compose.onNodeWithTag("draft-move-earlier").performClick()
        app.compose.waitForIdle()
        editorClick("draft-submit")
        app.waitForTag("draft-sent-done")
        val work = synchronized(app.server.store) { app.server.store.photos.getValue(draft.getString("id")) }
        assertEquals(listOf(second, first).map { revision(it.readBytes()) }, objects(work, "assets").map { it.str("revision") })
        // Two photos are sent through the album endpoint.
        assertTrue(app.server.requests.contains("POST /api/photo-albums"))
    }

    @Test
    fun aDeletedDraftIsGoneFromTheDevice() {
        storedDraft(jpeg("gone.jpg", 0x336699))
        openStoredDraft()
        editorClick("draft-delete")
        app.compose.onNodeWithText(app.text("confirm")).performClick()
        app.waitForTag("publishing")
        assertTrue(runBlocking { store.list() }.isEmpty())
    }

    @Test
    fun allMySubmissionsListWithTheirStatus() {
        publishTab()
        app.waitForText(app.text("submissions.all"))
        app.compose.onNodeWithText(app.text("submissions.all")).performClick()
        app.waitForText("Tokyo Tower · ${app.text("review.status.approved")}")
        assertTrue(app.server.requests.any { it.startsWith("GET /api/my/submissions") })
    }

    @Test
    fun aDraftGoesToTheSpotChosenFromThoseAroundItsFirstPhoto() {
        // No spot is set here, so the editor has to offer spots around the first photo's position.
        val draft = runBlocking { store.save(store.create(listOf(Uri.fromFile(jpeg("near.jpg", 0x336699)))).put("caption", "Evening light")) }
        openStoredDraft()
        app.compose.onNodeWithTag("draft-editor").performScrollToNode(hasText(app.text("photos.selectSpot")))
        app.compose.onNodeWithText(app.text("photos.selectSpot")).performClick()
        app.waitForText("Shibuya Crossing")
        app.compose.onNodeWithText("Shibuya Crossing").performClick()
        editorClick("draft-submit")
        app.waitForTag("draft-sent-done")
        // Shibuya Crossing is picked, so the sent work must point at its spot id.
        assertEquals("s-tokyo-shibuya", synchronized(app.server.store) { app.server.store.photos.getValue(draft.getString("id")).str("spot_id") })
    }

    @Test
    fun aProposedSpotIsCreatedAtSubmitAndHoldsThePhotos() {
        // The subject point as its picker hands it back: the map, which draws nothing here, takes no tap.
        val subject = json("id" to "selected", "latitude" to 35.6591, "longitude" to 139.7460, "source" to "manual", "address" to "")
        // new_spot carries a name, a subject and a subject location but no spot id, so submitting
        // must create the spot first.
        val draft = runBlocking { store.save(store.create(listOf(Uri.fromFile(jpeg("new.jpg", 0x336699)))).put("caption", "Evening light").put("new_spot", json("name" to "Shiba Park lawn", "subject" to "Tokyo Tower", "subject_location" to subject))) }
        openStoredDraft()
        editorClick("best-time-blue_hour")
        editorClick("topic-landmark")
        // The standing point starts where the photo was taken.
        app.compose.onNodeWithText(app.text("spot.standingPoint")).performClick()
        // Accepts the standing point at its starting value.
        app.compose.onNodeWithText("OK").performClick()
        editorClick("draft-submit")
        app.waitForTag("draft-sent-done")
        val (work, spot) = synchronized(app.server.store) { app.server.store.photos.getValue(draft.getString("id")).let { it to app.server.store.spots.getValue(it.str("spot_id")) } }
        assertEquals(listOf("Shiba Park lawn", "Tokyo Tower", "pending", "u-mika", "[\"blue_hour\"]", "pending", "[\"landmark\"]"), listOf(spot.str("name"), spot.str("subject"), spot.str("moderation_state"), spot.str("created_by"), spot.getJSONArray("best_times").toString(), work.str("approval"), spot.getJSONArray("topics").toString()))
        // The spot latitude 35.6586 is the photo's GPS latitude, while the subject keeps 35.6591,
        // so the two points stay separate.
        assertEquals(listOf(35.6586, 35.6591), listOf(spot.getDouble("latitude"), spot.getJSONObject("subject_location").getDouble("latitude")))
    }
}
