/*
 * Tests the profile screens: Mika's own Me tab, other users' profiles, the profile editor and its
 * review flow, badges, external links, the completion reminder and the cover crop dialog. `meTab`
 * and `otherProfile` each sign Mika in before launching. `meTab` also seeds the reminder's
 * dismissal time, because the reminder depends on it. `otherProfile` and the cover test replace
 * the activity's content with a single composable and capture its callbacks. Results are checked
 * in the server store, in its recorded requests, or in intents caught by Robolectric's application
 * shadow.
 */
package app.lanlalix.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, so each use looks the account up in the store again.
     */
    private val mika get() = app.server.store.accountByEmail(MIKA)!!

    /** Signs Mika in and opens the Me tab, with the completion reminder dismissed [dismissedAgo] ms ago. */
    private fun meTab(dismissedAgo: Long = 0) {
        app.signedIn(MIKA)
        app.quiet(MIKA)
        // The reminder preference is keyed by user id and holds the dismissal time in ms. The
        // default of 0 ms ago means "just dismissed", so the reminder stays hidden. `commit()`
        // writes the value before `launch()` runs.
        app.context.getSharedPreferences("profile-reminders", Context.MODE_PRIVATE).edit().putLong(mika.id, System.currentTimeMillis() - dismissedAgo).commit()
        app.launch()
        app.waitForTag("nav-tab.me")
        app.compose.onNodeWithTag("nav-tab.me").performClick()
        app.waitForText("ID · mika")
    }

    /** Shows another user's profile as the "profile" route does, recording the routes it opens. */
    private fun otherProfile(id: String): MutableList<String> {
        app.signedIn(MIKA)
        app.quiet(MIKA)
        val opened = mutableListOf<String>()
        app.launch().onActivity { activity ->
            val model = ViewModelProvider(activity)[LanlaLixModel::class.java]
            // Shows only `ProfileWorkspace` for `id`; its navigation callback records the route
            // kind instead of opening it.
            activity.setContent { LanlaLixAppTheme { ProfileWorkspace(model, id, { kind, _ -> opened += kind }, {}) } }
        }
        // Ready once the name shown matches the user's display name in the store.
        app.waitFor(hasTestTag("profile-name") and hasText(app.server.store.accounts[id]!!.displayName))
        return opened
    }

    /**
     * Robolectric records activities started from the application context, and this returns the
     * next one.
     */
    private fun startedIntent(): Intent = shadowOf(app.context as Application).nextStartedActivity

    private fun editor() {
        app.compose.onNodeWithTag("profile-edit").performClick()
        app.waitForTag("profile-editor")
    }

    /**
     * Finds an editor field by its label text among the nodes that accept text input.
     */
    private fun editorField(label: String) = app.compose.onNode(hasSetTextAction() and hasText(app.text(label)))

    private fun save() {
        // The save button can sit below the visible part of the editor, so it is scrolled into
        // view first.
        app.compose.onNodeWithTag("profile-editor").performScrollToNode(hasText(app.text("profile.save")))
        app.compose.onNodeWithText(app.text("profile.save")).performClick()
    }

    @Test
    fun myProfileShowsOnTheMeTabWithMyNotes() {
        meTab()
        app.waitFor(hasTestTag("profile-name") and hasText("Mika"))
        app.waitForTag("collection-photo")
        assertTrue(app.server.requests.any { it.startsWith("GET /api/my/content?kind=photo&section=notes") })
    }

    @Test
    fun anotherUsersSavedAndLikedTabsFollowWhatTheyShare() {
        app.server.store.accounts.getValue("u-gina").profile.put("show_liked", true)
        otherProfile("u-gina")
        // With `show_liked` set and saved items not shared, the Saved tab is disabled and the
        // Liked tab enabled.
        app.compose.onNode(hasText(app.text("profile.tab.saved")) and isNotEnabled()).assertExists()
        app.compose.onNode(hasText(app.text("profile.tab.liked")) and isEnabled()).assertExists()
    }

    @Test
    fun anEditIsSubmittedForReviewWithinTheFieldLimits() {
        meTab()
        editor()
        editorField("android.profile_display_name").performTextReplacement("Mika Sakura Tanaka Photographer")
        editorField("photographer.bio").performTextReplacement("Night views")
        save()
        app.waitForTag("profile-review-status")
        val proposed = mika.profile.getJSONObject("review").getJSONObject("proposed")
        // The 31-character name is cut to its first 24 characters, "Mika Sakura Tanaka Photo".
        assertEquals("Mika Sakura Tanaka Photo", proposed.getString("display_name"))
        assertEquals("Night views", proposed.getString("bio"))
    }

    @Test
    fun usernamesNeedThreeToThirtyLettersOrNumbers() {
        meTab()
        editor()
        fun saveEnabledWith(username: String): Boolean {
            editorField("android.profile_username").performTextReplacement(username)
            app.compose.onNodeWithTag("profile-editor").performScrollToNode(hasText(app.text("profile.save")))
            return app.compose.onAllNodes(hasText(app.text("profile.save")) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // "ab" has two characters and "ab_c" contains an underscore, so both keep Save disabled.
        // "abc" is the shortest name accepted, and an empty username leaves Save enabled.
        assertFalse(saveEnabledWith("ab"))
        assertFalse(saveEnabledWith("ab_c"))
        assertTrue(saveEnabledWith("abc"))
        assertTrue(saveEnabledWith(""))
    }

    @Test
    fun aPendingChangeCanBeDiscarded() {
        // Seeds a pending review before launch, so the status and the discard action are there
        // from the start.
        mika.profile.put("review", JSONObject().put("state", "pending").put("proposed", JSONObject().put("display_name", "Mika T")))
        meTab()
        app.waitForTag("profile-review-status")
        editor()
        app.compose.onNodeWithTag("profile-editor").performScrollToNode(hasText(app.text("profile.review.discard")))
        app.compose.onNodeWithText(app.text("profile.review.discard")).performClick()
        app.compose.onNodeWithText(app.text("confirm")).performClick()
        app.compose.waitUntil(10_000) { !mika.profile.has("review") }
        assertTrue(app.server.requests.contains("POST /api/my/profile-review/discard"))
    }

    @Test
    fun pioneerCitiesAreListedFromTheBadge() {
        meTab()
        app.compose.onNodeWithTag("profile-badge-city").performClick()
        app.waitFor(hasTestTag("badge-title") and hasText("Tokyo"))
    }

    @Test
    fun spotMilestonesAreEarnedAtTheirThresholds() {
        meTab()
        app.compose.onNodeWithTag("profile-badge-spot").performClick()
        app.waitFor(hasTestTag("badge-title") and hasText("Tokyo Tower"))
        // The unmerged tree is needed because each status text sits under its milestone's tagged
        // node. Milestone 1 is earned and milestone 5 is locked.
        app.compose.onNode(hasText(app.text("milestone.earned")) and hasParent(hasTestTag("milestone-1")), useUnmergedTree = true).assertExists()
        app.compose.onNode(hasText(app.text("milestone.locked")) and hasParent(hasTestTag("milestone-5")), useUnmergedTree = true).assertExists()
    }

    @Test
    fun savingAUserBookmarksThem() {
        otherProfile("u-gina")
        app.compose.onNodeWithTag("profile-save-user").performClick()
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { ("user" to "u-gina") in mika.favorites } }
    }

    @Test
    fun sharingMyProfileSendsItsLink() {
        meTab()
        app.compose.onNodeWithTag("profile-share").performClick()
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://lanlalix.app/u/mika", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun instagramAndXiaohongshuOpenOutsideTheApp() {
        mika.profile.put("instagram_id", "mika.shots").put("xiaohongshu_id", "mika 123")
        meTab()
        app.compose.onNodeWithTag("profile-instagram").performClick()
        assertEquals("https://www.instagram.com/mika.shots/", startedIntent().dataString)
        app.compose.onNodeWithTag("profile-xiaohongshu").performClick()
        // The space in the id is encoded as %20 in the search link.
        assertEquals("https://www.xiaohongshu.com/search_result?keyword=mika%20123&type=51", startedIntent().dataString)
    }

    @Test
    fun aUsersSpotsOpenFromTheirSpotCount() {
        meTab()
        app.compose.onNodeWithText(app.text("profile.spots")).performClick()
        app.waitFor(hasText("Tokyo Tower") and hasAnyAncestor(hasTestTag("collection-spot")))
        assertTrue(app.server.requests.any { it.startsWith("GET /api/public/users/u-mika/content?kind=spot") })
    }

    @Test
    fun theCompletionReminderReturnsAfterAWeekAndCanBeDismissed() {
        // 8 days is 691,200,000 ms, more than a week, so the reminder shows again. 6 days, in the
        // next test, is 518,400,000 ms and keeps it hidden.
        meTab(dismissedAgo = 8L * 24 * 60 * 60 * 1000)
        app.waitForText(app.text("profile.completeHint"))
        app.compose.onNodeWithText(app.text("upgrade.later")).performClick()
        app.compose.onNodeWithText(app.text("profile.completeHint")).assertDoesNotExist()
        val stored = app.context.getSharedPreferences("profile-reminders", Context.MODE_PRIVATE).getLong(mika.id, 0)
        // Dismissing writes the current time back, so the stored value is less than a minute old.
        assertTrue(System.currentTimeMillis() - stored < 60_000)
    }

    @Test
    fun theCompletionReminderStaysAwayWithinAWeek() {
        meTab(dismissedAgo = 6L * 24 * 60 * 60 * 1000)
        app.compose.onNodeWithText(app.text("profile.completeHint")).assertDoesNotExist()
    }

    @Test
    fun theCoverCropFollowsADragAfterZoomingIn() {
        // A 16:9 picture, red on the left half and blue on the right, fills the frame at zoom 1.
        val picture = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply { drawColor(Color.RED); drawRect(80f, 0f, 160f, 90f, Paint().apply { color = Color.BLUE }) }
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val saved = mutableListOf<JSONObject>()
        app.launch().onActivity { activity ->
            activity.setContent { LanlaLixAppTheme { CoverRegionEditor(Base64.encodeToString(png, Base64.NO_WRAP), {}, { saved += it }) } }
        }
        app.waitForText(app.text("cover.hint"))
        val slider = app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sets the zoom slider to 2, so the frame shows half the picture's width.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        // The frame lies between the hint and the slider, about as wide as the slider; two drags
        // across it to the right bring the picture's left half into it.
        val hint = app.compose.onNodeWithText(app.text("cover.hint")).fetchSemanticsNode().boundsInRoot
        val track = slider.fetchSemanticsNode().boundsInRoot
        val frameY = (hint.bottom + track.top) / 2
        app.compose.onNodeWithText(app.text("cover.hint")).performTouchInput {
            // Each drag runs from 0.4 track widths left of centre to the track's right edge, that
            // is 0.9 track widths to the right.
            repeat(2) { swipe(Offset(track.center.x - track.width * 0.4f - hint.left, frameY - hint.top), Offset(track.right - hint.left, frameY - hint.top)) }
        }
        val dialog = app.compose.onNode(isDialog())
        fun red(dx: Float) = dialog.captureToImage().asAndroidBitmap().let { shown ->
            val bounds = dialog.fetchSemanticsNode().boundsInRoot
            // Reads the pixel at the frame's height, `dx` from the track's centre, mapped into the
            // dialog image's coordinates.
            val pixel = shown.getPixel((track.center.x + dx - bounds.left).toInt(), (frameY - bounds.top).toInt())
            Color.red(pixel) > 200 && Color.blue(pixel) < 60
        }
        // Waits until points one eighth of the track width either side of centre are both red,
        // meaning the left half fills the frame.
        app.until { red(-track.width / 8) && red(track.width / 8) }
        app.compose.onNodeWithText(app.text("action.save")).performClick()
        // At zoom 2 the saved region is the left edge (x 0) with half the width (0.5).
        assertEquals(listOf(0.0, 0.5), saved.single().let { listOf(it.getDouble("x"), it.getDouble("width")) })
    }

    companion object { const val MIKA = "mika@lanlalix.test" }
}
