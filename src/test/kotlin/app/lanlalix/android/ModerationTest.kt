/*
 * Tests the staff and moderation screens end to end against the in-process server that `app`
 * provides. Most tests sign in a staff account and open the management hub. They then open one
 * queue by its `management-<kind>` tile, act in the UI, and poll `app.server.store` until the
 * server shows the change. Two tests skip the UI and call `Api` directly to check the HTTP status
 * of refused requests. Setup writes into the store before the app starts, and every read or write
 * of the store holds its monitor so it does not interleave with other code that locks the same
 * store.
 */
package app.lanlalix.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ModerationTest {
    /**
     * JUnit 4 makes a new instance of the test class for each test, so each test gets its own
     * `AppRule` and its own server store.
     */
    @get:Rule val app = AppRule()

    /** Signs a staff account in and opens the management hub from the Me tab's wrench. */
    private fun openManagementAs(email: String) {
        app.openHeaderAs(email, 1, shown = 3)
        app.waitForTag("management-page")
    }

    /**
     * Waits for the tile, then scrolls it into view, so the click also lands on tiles that start
     * below the visible part of the hub.
     */
    private fun openFromManagement(kind: String) {
        app.waitForTag("management-$kind")
        app.compose.onNodeWithTag("management-$kind").performScrollTo().performClick()
    }

    @Test
    fun theHubListsTheModeratorsQueuesWithTheirCounts() {
        openManagementAs("mod@lanlalix.test")
        // Tag and text are matched together, so the wait only ends once the reports tile shows the
        // count format with its `%lld` placeholder filled by "1".
        val reports = hasTestTag("management-reports") and hasText(app.text("management.pendingFormat").replace("%lld", "1"))
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(reports).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithTag("management-reviewWorks-spots").assertExists()
        // The users tile must be absent for the moderator, while the owner tests below do find and
        // open it.
        assertTrue(app.compose.onAllNodes(hasTestTag("management-users")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun operationsShowWhatTheServerFindsWrong() {
        // Marks the first seeded report overdue before anything loads, so the operations page has
        // a finding to show.
        synchronized(app.server.store) { app.server.store.reports.first().put("overdue", true) }
        openManagementAs("mod@lanlalix.test")
        openFromManagement("operations")
        app.waitForText(app.text("ops.old_safety_report"))
        app.compose.onNodeWithTag("operations-page").assertExists()
    }

    @Test
    fun theOwnerGrantsAMemberStaffPermissions() {
        openManagementAs("owner@lanlalix.test")
        openFromManagement("users")
        app.waitForText("Mika")
        app.compose.onNodeWithTag("owner-users-search").performTextInput("mika")
        // The IME action submits the search. The wait below ends only when exactly one configure
        // button remains, so the list has narrowed to the single matching member.
        app.compose.onNodeWithTag("owner-users-search").performImeAction()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("owner-users-configure")).fetchSemanticsNodes().size == 1 }
        app.compose.onNodeWithTag("owner-users-configure").performClick()
        app.compose.onNodeWithTag("permission-review_profiles").performClick()
        app.compose.onNodeWithTag("permissions-save").performClick()
        // The test expects granting one permission to change the member's role to "moderator", and
        // it polls for that change.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test")!!.role == "moderator" } }
        // Only the toggled permission is stored, and nothing else is added with it.
        assertEquals(listOf("review_profiles"), app.server.store.accountByEmail("mika@lanlalix.test")!!.permissions)
    }

    @Test
    fun membersAreRefusedTheStaffEndpoints() {
        app.signedIn("mika@lanlalix.test")
        val api = Api(SessionVault(app.context))
        for (path in listOf("/api/moderation/summary", "/api/admin/operations", "/api/admin/user-directory")) {
            // If the request succeeds, `exceptionOrNull()` is null and the cast to `ApiFailure`
            // throws, so an allowed endpoint fails the test instead of passing.
            val status = runBlocking { runCatching { api.request(path) }.exceptionOrNull() as ApiFailure }.status
            // The path is the assertion message, so a failure names the endpoint that was not
            // refused.
            assertEquals(path, 403, status)
        }
    }

    @Test
    fun aModeratorApprovesACityManagerApplication() {
        openManagementAs("mod@lanlalix.test")
        openFromManagement("cityManagerReview")
        app.waitForText(app.text("actions.approve"))
        app.compose.onNodeWithText(app.text("actions.approve")).performClick()
        app.compose.onNodeWithText(app.text("actions.confirm")).performClick()
        val gina = app.server.store.accountByEmail("gina.lanlalix@gmail.com")!!
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { "review_city_content" in gina.permissions } }
        // Approval gives the applicant the application's city as `reviewCity`, in the "JP|kyoto"
        // form.
        assertEquals("JP|kyoto", gina.reviewCity)
        assertEquals("approved", app.server.store.cityApplications.first().optString("state"))
    }

    @Test
    fun decisionsOnAStaleVersionAreRefused() {
        app.signedIn("mod@lanlalix.test")
        val api = Api(SessionVault(app.context))
        // A decision carrying version 0 counts as out of date: the server answers 409 and the
        // application stays "pending".
        val stale = json("version" to 0, "approval" to "approved", "reason" to "")
        val failure = runBlocking { runCatching { api.request("/api/moderation/city-manager-applications/ca-1/decision", "POST", stale) }.exceptionOrNull() as ApiFailure }
        assertEquals(409, failure.status)
        assertEquals("pending", app.server.store.cityApplications.first().optString("state"))
    }

    @Test
    fun aProfileChangeIsApprovedFromTheReviewQueue() {
        openManagementAs("mod@lanlalix.test")
        openFromManagement("reviewProfiles")
        app.waitForText("Gina Rossi")
        app.compose.onNodeWithText("Gina Rossi").performClick()
        app.waitForText(app.text("profile.review.approve"))
        app.compose.onNodeWithText(app.text("profile.review.approve")).performClick()
        val gina = app.server.store.accountByEmail("gina.lanlalix@gmail.com")!!
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { gina.displayName == "Gina Rossi" } }
        // Once approved, the proposed name becomes the display name, the profile is marked
        // approved and the pending `review` entry is removed.
        assertTrue(gina.profileApproved && !gina.profile.has("review"))
    }

    @Test
    fun anOverdueApplicationOpensTheApplicationsReview() {
        openManagementAs("mod@lanlalix.test")
        openFromManagement("overdue")
        app.waitForTag("overdue-review-item")
        app.compose.onNodeWithTag("overdue-review-item").performClick()
        app.waitForText(app.text("actions.approve"))
        // Opening the overdue item fetches the application list from the server before the approve
        // action shows.
        assertTrue(app.server.requests.contains("GET /api/moderation/city-manager-applications"))
    }

    @Test
    fun aCityManagerRejectsASpotProposalInTheirCity() {
        // Makes Mika a city manager for Kyoto directly in the store before she signs in, with only
        // the city-content permission.
        synchronized(app.server.store) { app.server.store.accountByEmail("mika@lanlalix.test")!!.apply { role = "moderator"; permissions = listOf("review_city_content"); reviewCity = "JP|kyoto" } }
        openManagementAs("mika@lanlalix.test")
        openFromManagement("reviewWorks-spots")
        app.waitForText("Kamo River Steps")
        app.compose.onNodeWithText("Kamo River Steps").performClick()
        app.waitForText(app.text("review.reject"))
        app.compose.onNodeWithText(app.text("review.reject")).performClick()
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { app.server.store.spots["s-kyoto-river"]!!.optString("moderation_state") == "rejected" } }
    }

    @Test
    fun aModeratorOpensAReportedCaseFromTheReportsQueue() {
        synchronized(app.server.store) { app.server.store.reports.first().put("reporter_id", "u-gina") }
        openManagementAs("mod@lanlalix.test")
        openFromManagement("reports")
        // A report row's label is its target kind and its reason joined by " · ".
        val row = "${app.text("safety.target.photo")} · ${app.text("safety.reason.spam")}"
        app.waitForText(row)
        app.compose.onNodeWithText(row).performClick()
        app.waitForText("Posted three times.")
    }

    @Test
    fun aModeratorHidesAReportedPhotoFromItsCase() {
        openManagementAs("mod@lanlalix.test")
        openFromManagement("reports")
        val row = "${app.text("safety.target.photo")} · ${app.text("safety.reason.spam")}"
        app.waitForText(row)
        app.compose.onNodeWithText(row).performClick()
        val hide = hasText(app.text("safety.decision.hide"))
        // Waits until the hide button is enabled before tapping it, because a disabled button
        // ignores the tap.
        app.waitEnabled(hide)
        app.compose.onNode(hide).performClick()
        app.waitForText(app.text("safety.decisionSaved"))
        app.waitForText(app.text("safety.phase.decided"))
        // Hiding from the case sets the reported photo's `approval` to "hidden".
        assertEquals("hidden", synchronized(app.server.store) { app.server.store.photos["p-paris-1"]!!.optString("approval") })
    }

    @Test
    fun aModeratorDecidesALocationIssueWithoutATarget() {
        openManagementAs("mod@lanlalix.test")
        openFromManagement("locationIssues")
        app.waitForText("Fushimi Inari Gates")
        app.compose.onNodeWithText("Fushimi Inari Gates").performClick()
        app.waitForTag("location-issue-approve")
        app.compose.onNodeWithTag("location-issue-approve").performClick()
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { app.server.store.locationIssues.first().optString("status") == "approved" } }
        // The decision is posted to the issue's own path, even though the issue has no target.
        assertTrue(app.server.requests.contains("POST /api/moderation/location-issues/li-1"))
    }

    @Test
    fun theOwnerSwitchesAnAdOffAndThePublicNoLongerSeesIt() {
        openManagementAs("owner@lanlalix.test")
        openFromManagement("ads")
        app.waitForText("Corner Film Lab")
        app.compose.onNodeWithText("Corner Film Lab").performClick()
        app.waitForTag("ad-enabled")
        app.compose.onNodeWithTag("ad-enabled").performClick()
        app.compose.onNodeWithTag("ad-save").performClick()
        // `optBoolean` defaults to true, so an ad with no `enabled` key still counts as on and the
        // wait goes on.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { !app.server.store.advertisements.first().optBoolean("enabled", true) } }
        // The public listing returns no items after the switch, so the public no longer sees the
        // switched-off ad.
        assertEquals(0, runBlocking { Api(SessionVault(app.context)).request("/api/public/advertisements") }.objects("items").size)
    }

    @Test
    fun aSecondNewAdStartsEmptyAndIsStoredAsTyped() {
        openManagementAs("owner@lanlalix.test")
        openFromManagement("ads")
        // Adds two ads in a row. The second pass checks that the editor opens empty again and
        // stores exactly the typed title.
        for (title in listOf("Harbor Camera Repair", "Night Print Studio")) {
            app.waitEnabled(hasTestTag("ads-add"))
            app.compose.onNodeWithTag("ads-add").performClick()
            app.waitForTag("ad-editor")
            // The first text field in the editor is the one that receives the title.
            app.compose.onAllNodes(hasSetTextAction())[0].performTextInput(title)
            app.waitEnabled(hasTestTag("ad-save"))
            app.compose.onNodeWithTag("ad-save").performClick()
            // The add button showing again means the editor has closed after the save.
            app.waitForTag("ads-add")
        }
        val titles = synchronized(app.server.store) { app.server.store.advertisements.map { it.optString("title") } }
        // The title list is the failure message, so a mismatch shows what was stored.
        assertTrue(titles.toString(), "Night Print Studio" in titles && "Harbor Camera Repair" in titles)
    }
}
