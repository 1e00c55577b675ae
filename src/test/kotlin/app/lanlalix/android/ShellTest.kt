/*
 * Tests the app shell across launches: resuming a stored session, recreating the activity on a
 * language change, signing out, reading and accepting terms, the release notice, the one-time
 * settings reminder, inbox badges, batched translation requests, and back navigation from pages.
 * SharedPreferences files are edited directly to reset or inspect what the app keeps between
 * launches. The stub server's request log shows which API calls were made. Where timing matters,
 * the main looper is advanced by hand with ShadowLooper.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val app = AppRule()

    @Test
    fun aStoredSessionResumesIntoTheWorkspace() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        app.launch()
        app.waitForTag("floating-bottom-navigation")
        // Resuming a session goes through GET /api/me.
        assertTrue(app.server.requests.contains("GET /api/me"))
    }

    @Test
    fun theLanguageChoiceIsKeptAndTheActivityRecreated() {
        val scenario = app.launch()
        var before: MainActivity? = null
        scenario.onActivity { before = it }
        app.waitForTag("welcome.language")
        app.compose.onNodeWithTag("welcome.language").performClick()
        app.compose.onNodeWithText("日本語").performClick()
        // The language button shows the chosen code once the new locale is active.
        app.waitForText(" JA")
        assertEquals("ja", AndroidLanguages.selected(app.context))
        // A different MainActivity instance shows that the activity was recreated.
        scenario.onActivity { assertNotSame(before, it) }
    }

    @Test
    fun signingOutEndsTheSessionAndShowsTheWelcomeScreen() {
        app.openSettingsAs("mika@lanlalix.test")
        app.compose.onNodeWithTag("settings-logout").performScrollTo().performClick()
        app.waitForTag("welcome.screen")
        assertTrue(app.server.requests.contains("DELETE /api/session"))
        // Signing out leaves the session vault empty.
        assertNull(SessionVault(app.context).read())
    }

    @Test
    fun theTermsCanBeReadFromPrivacyAndLegal() {
        app.openSettingsAs("mika@lanlalix.test")
        app.compose.onNodeWithText(app.text("legal.title")).performClick()
        app.compose.onNodeWithText(app.text("terms.title")).performClick()
        // The terms page must show the second English section title from the stub's terms.
        app.waitForText(app.server.store.terms.getJSONObject("languages").getJSONObject("en").getJSONArray("sections").getJSONObject(1).getString("title"))
        assertTrue(app.server.requests.contains("GET /api/legal"))
    }

    @Test
    fun termsTheServerAsksForAreAcceptedBeforeTheAppGoesOn() {
        app.signedIn("taro@lanlalix.test")
        app.quiet("taro@lanlalix.test")
        app.launch()
        // Waits until the accept button is enabled before checking and tapping it.
        app.waitEnabled(hasTestTag("terms-accept"))
        app.compose.onNodeWithText(app.server.store.terms.getJSONObject("languages").getJSONObject("en").getJSONArray("sections").getJSONObject(0).getString("title")).assertExists()
        app.compose.onNodeWithTag("terms-accept").performClick()
        app.waitForTag("floating-bottom-navigation")
        // Accepting stores the server's current terms version on the account.
        assertEquals(app.server.store.termsVersion, app.server.store.accountByEmail("taro@lanlalix.test")!!.termsVersion)
    }

    @Test
    fun aNewerReleaseIsOfferedUntilDismissed() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        val notices = app.context.getSharedPreferences("release-notices", Context.MODE_PRIVATE)
        // Removing last-check makes the next launch run a release check.
        notices.edit().remove("last-check").commit()
        val first = app.launch()
        app.waitForText(app.text("update.title"))
        app.compose.onNodeWithText(app.text("update.later")).performClick()
        // Tapping later records the offered release id as dismissed.
        assertEquals("android-140", notices.getString("dismissed", null))
        first.close()
        // A later check finds the same release and stays quiet.
        notices.edit().remove("last-check").commit()
        // The requests made so far are counted, so the wait below needs a new check beyond them.
        val checks = app.server.requests.count { it.startsWith("GET /api/public/release/android") }
        app.launch()
        app.waitForTag("floating-bottom-navigation")
        app.compose.waitUntil(10_000) {
            // Idling inside the wait lets posted main-looper work, including the check, run.
            ShadowLooper.idleMainLooper()
            app.server.requests.count { it.startsWith("GET /api/public/release/android") } > checks
        }
        app.compose.waitForIdle()
        // The dismissed release is not offered again.
        assertTrue(app.compose.onAllNodesWithText(app.text("update.title")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theSettingsReminderShowsOncePerApprovedUser() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        val reminders = app.context.getSharedPreferences("settings-reminders", Context.MODE_PRIVATE)
        // Clearing the preferences makes the reminder due for this user.
        reminders.edit().clear().commit()
        val first = app.launch()
        app.waitForText(app.text("upgrade.settingsContinue"))
        app.compose.onNodeWithText(app.text("upgrade.settingsContinue")).performClick()
        // Continuing stores a value under a key built from build. and the user id, which stops it
        // on later launches.
        assertEquals(36, reminders.getInt("build.u-mika", 0))
        first.close()
        app.launch()
        app.waitForTag("floating-bottom-navigation")
        // Two seconds of clock time give the reminder a chance to appear before the check that it
        // did not.
        app.compose.mainClock.advanceTimeBy(2_000)
        assertTrue(app.compose.onAllNodesWithText(app.text("upgrade.settingsContinue")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun badgesCountWhatTheInboxesHold() {
        app.signedIn("mod@lanlalix.test")
        app.quiet("mod@lanlalix.test")
        app.launch()
        app.waitForTag("nav-tab.me")
        app.compose.onNodeWithTag("nav-tab.me").performClick()
        app.waitForTag("management-inbox-badge")
        val summary = app.server.requests.filter { it.startsWith("GET /api/moderation/") }
        assertTrue(summary.contains("GET /api/moderation/summary"))
        // useUnmergedTree finds the badge node even if its semantics are merged into its parent's.
        app.compose.onNodeWithTag("management-inbox-badge", useUnmergedTree = true).assertExists()
        // The bell sums the activity, case, location, contribution and city application counts.
        app.waitFor(hasTestTag("activity-inbox-badge") and hasText("2"))
    }

    @Test
    fun authoredTextIsSentForTranslationInBatches() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        var model: LanlaLixModel? = null
        app.launch().onActivity { model = androidx.lifecycle.ViewModelProvider(it)[LanlaLixModel::class.java] }
        app.waitForTag("floating-bottom-navigation")
        // All 45 requests are queued within one idle moment, so the worker can batch them.
        app.compose.runOnIdle { (1..45).forEach { model!!.translations.request("Caption $it", "ja") } }
        // The worker waits 120 ms on the main looper to gather texts into one batch.
        app.compose.waitUntil(10_000) {
            // Each step advances 150 ms, past the 120 ms gathering wait.
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
            model!!.translations.values.size == 45
        }
        // 45 texts arrive as exactly two POST requests rather than one per text.
        assertEquals(2, app.server.requests.count { it == "POST /api/translations" })
        // Results are keyed as language|text, and the stub returns the text unchanged.
        assertEquals("Caption 7", model!!.translations.values["ja|Caption 7"])
    }

    @Test
    fun tabsAndTheMeHeaderOpenTheirPagesAndBackCloses() {
        app.signedIn("mika@lanlalix.test")
        app.quiet("mika@lanlalix.test")
        val scenario = app.launch()
        app.waitForTag("nav-tab.publish")
        app.compose.onNodeWithTag("nav-tab.publish").performClick()
        app.waitForText(app.text("tab.publish"))
        app.compose.onNodeWithTag("nav-tab.me").performClick()
        // A member has the activity and settings buttons, not management.
        app.compose.waitUntil(10_000) { app.headerButtons().fetchSemanticsNodes().size >= 2 }
        app.headerButtons()[0].performClick()
        app.waitForTag("activity-page")
        app.waitForTag("activity-row")
        // Back closes the activity page and returns to the tabbed workspace.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.waitForTag("floating-bottom-navigation")
        assertFalse(app.compose.onAllNodes(hasTestTag("activity-page")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aPageOpenedFromTheActivityInboxClosesBackToIt() {
        // openHeaderAs with index 0 opens the activity page from the Me header.
        val scenario = app.openHeaderAs("mika@lanlalix.test", 0)
        app.waitForTag("activity-row")
        app.compose.onAllNodes(hasTestTag("activity-row"))[0].performClick()
        // Opening a row replaces the activity page with the row's own page.
        app.until { app.compose.onAllNodes(hasTestTag("activity-page")).fetchSemanticsNodes().isEmpty() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back from that page returns to the activity list, not to the tabs.
        app.waitForTag("activity-row")
    }
}

