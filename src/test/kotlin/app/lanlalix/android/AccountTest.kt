/*
 * Drives the settings screens end to end through AppRule, which signs an account into a stub
 * server and launches MainActivity. The tests cover the support page's mail intent and clipboard
 * copy, moving from help into support, the downloads switch following the server's account record,
 * and accepting and then revoking the amap consent. Lookups go through app.text copy keys, so they
 * match the strings the app shows.
 */
package app.lanlalix.android

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule val app = AppRule()

    /**
     * Rows are found by their shown text and scrolled into view before the click.
     */
    private fun openRow(key: String) = app.compose.onNodeWithText(app.text(key)).performScrollTo().performClick()

    @Test
    fun supportOffersTheAddressToWriteToOrCopy() {
        app.openSettingsAs("mika@lanlalix.test")
        openRow("support.title")
        app.waitForTag("support-address")
        app.compose.onNodeWithTag("support-compose").performClick()
        // Under Robolectric a started activity is recorded, not run, so nextStartedActivity
        // returns the intent the compose button sent.
        val mail = shadowOf(app.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:$SUPPORT_EMAIL", mail.dataString)
        app.compose.onNodeWithTag("support-copy").performClick()
        app.waitForText(app.text("support.copied"))
        // Both !! require the clipboard service and a primary clip; either missing fails with a
        // NullPointerException.
        val clip = app.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(SUPPORT_EMAIL, clip.getItemAt(0).text)
    }

    @Test
    fun helpOpensItsTopicsAndLeadsToSupport() {
        app.openSettingsAs("mika@lanlalix.test")
        openRow("help.title")
        app.waitForTag("help-page")
        openRow("help.downloadTitle")
        app.waitForText(app.text("help.downloadBody"))
        openRow("support.title")
        app.waitForTag("support-address")
    }

    @Test
    fun theOriginalDownloadsSwitchReadsAndChangesTheServersChoice() {
        // The store is locked while downloads are switched on before launch, and mika keeps that
        // account object so the later wait can see the server's change.
        val mika = synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test")!!.also { it.downloadsEnabled = true } }
        app.openSettingsAs("mika@lanlalix.test")
        app.waitFor(hasTestTag("settings-downloads") and isOn())
        app.compose.onNodeWithTag("settings-downloads").performScrollTo().performClick()
        // The server's value can change after the click returns, so the test polls it under the
        // same lock for up to 10 seconds before checking the switch.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { !mika.downloadsEnabled } }
        app.waitFor(hasTestTag("settings-downloads") and isOff())
    }

    @Test
    fun theAmapConsentIsAskedAcceptedAndWithdrawnFromMapSettings() {
        app.openSettingsAs("mika@lanlalix.test")
        openRow("map.providerTitle")
        app.compose.onNodeWithTag("amap-consent").performScrollTo().performClick()
        app.waitForText(app.text("privacy.amapTitle"))
        app.compose.onNodeWithText(app.text("privacy.amapAccept")).performScrollTo().performClick()
        app.waitForText(app.text("privacy.amapEnabled"))
        // Consent is read back from storage through the context, not from the screen.
        assertTrue(MapPrivacy.accepted(app.context))
        app.compose.onNodeWithText(app.text("privacy.revoke")).performScrollTo().performClick()
        app.waitForText(app.text("privacy.amapDisabled"))
        assertFalse(MapPrivacy.accepted(app.context))
    }
}
