/*
 * UI tests of safety features, run against the stub server held by AppRule: the blocked-users list
 * and unblocking, marking an answered city-manager application read, the safety case inbox, and
 * the screen a suspended account sees. Each test seeds or reads accounts and records in the server
 * store inside synchronized blocks on that store. It then signs in, navigates by localized text
 * from app.text, and waits for the expected UI or store state.
 */
package app.lanlalix.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lanlalix.stub.unreadCases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SafetyTest {
    @get:Rule val app = AppRule()

    @Test
    fun blockedUsersAreListedInSafetySettingsAndCanBeUnblocked() {
        val mika = app.server.store.accountByEmail("mika@lanlalix.test")!!
        // The block is seeded before sign-in, so the first load of the safety page lists it.
        synchronized(app.server.store) { mika.blocked += "u-gina" }
        app.openSettingsAs("mika@lanlalix.test")
        app.compose.onNodeWithText(app.text("safety.title")).performClick()
        app.waitForText("Gina")
        app.compose.onNodeWithText(app.text("safety.unblock")).performClick()
        // With its only block removed, the page shows the empty-list message.
        app.waitForText(app.text("safety.none"))
        assertTrue(synchronized(app.server.store) { mika.blocked.isEmpty() })
    }

    @Test
    fun anAnsweredCityManagerApplicationIsMarkedReadWhenItsListOpens() {
        val gina = app.server.store.accountByEmail("gina.lanlalix@gmail.com")!!
        val application = app.server.store.cityApplications.first()
        // Marks the application as answered and unread and sets an unread count of 1 before
        // opening settings.
        synchronized(app.server.store) { application.put("state", "approved").put("read", false); gina.cityApplicationUnread = 1 }
        app.openSettingsAs(gina.email)
        app.compose.onNodeWithText(app.text("cityManager.apply")).performScrollTo().performClick()
        // Opening the list must clear both the record's read flag and the account's unread count;
        // this is polled until both hold.
        app.until { synchronized(app.server.store) { application.optBoolean("read") && gina.cityApplicationUnread == 0 } }
    }

    @Test
    fun safetyCasesShowTheirUnreadCountAndOpeningOneShowsItsTimelineAndMarksItRead() {
        val gina = app.server.store.accountByEmail("gina.lanlalix@gmail.com")!!
        app.openSettingsAs(gina.email)
        app.compose.onNodeWithText(app.text("safety.title")).performClick()
        // The inbox badge must show one unread case for this account.
        app.waitFor(hasTestTag("inbox-count") and hasText("1"))
        app.compose.onNodeWithText(app.text("safety.cases")).performClick()
        // A case row's label joins the target and reason texts with a middle dot.
        val received = "${app.text("safety.target.spot")} · ${app.text("safety.reason.unsafe")}"
        app.waitForText(received)
        app.compose.onNodeWithText(received).performClick()
        app.waitForText("The path is open again.")
        app.compose.onNodeWithText(app.text("safety.event.decision")).assertExists()
        // Opening the case marks it read on the server, leaving no unread cases.
        assertEquals(0, synchronized(app.server.store) { app.server.store.unreadCases(gina) })
    }

    @Test
    fun aSuspendedAccountSeesItsCasesInsteadOfTheWorkspaceAndCanSignOut() {
        app.signedIn("sora@lanlalix.test")
        app.quiet("sora@lanlalix.test")
        app.launch()
        // Instead of the workspace, this account lands on the suspended screen.
        app.waitForText(app.text("safety.suspendedTitle"))
        app.compose.onNodeWithText(app.text("safety.supportCases")).performClick()
        val received = "${app.text("safety.target.user")} · ${app.text("safety.reason.harassment")}"
        app.waitForText(received)
        app.compose.onNodeWithText(received).performClick()
        app.waitForText("Account suspended.")
        app.compose.onNodeWithText(app.text("safety.visitSource")).assertExists()
        // Closing the case view makes the sign-out button reachable.
        app.compose.onNodeWithText(app.text("common.cancel")).performClick()
        app.compose.onNodeWithText(app.text("account.logout")).performClick()
        app.waitForTag("welcome.screen")
    }
}
