package app.lanlalix.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ExploreTest {
    @get:Rule val app = AppRule()
    private val mika = "mika@lanlalix.test"

    /** Signs Mika in with [key] as the Explore tab's city (none: no city chosen yet) and opens the app. */
    private fun explore(key: String? = "JP|tokyo") {
        app.signedIn(mika)
        app.quiet(mika)
        if (key != null) app.context.getSharedPreferences("explore", Context.MODE_PRIVATE).edit()
            .putString("city", Cities.all(app.context).first { it.str("key") == key }.toString()).commit()
        app.launch()
        app.waitFor(hasTestTag("floating-bottom-navigation"), 60_000)
    }

    private fun requested(part: String) = app.compose.waitUntil(10_000) { app.server.requests.any { part in it } }

    /** A button inside [tag] that carries no text, label or tag of its own (an icon button). */
    private fun iconButtonIn(tag: String) = app.compose.onNode(
        hasAnyAncestor(hasTestTag(tag)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher("bare") {
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.TestTag) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        },
        useUnmergedTree = true,
    )

    @Test
    fun aCitysSpotsAreListedAndOpen() {
        explore()
        app.waitForTag("explore-spot-s-tokyo-shibuya")
        app.waitForTag("explore-spot-s-tokyo-tower")
        requested("GET /api/public/content?kind=spot&sort=mostWorks&limit=10&city=JP%7Ctokyo&cover=random")
        app.compose.onNodeWithTag("explore-spot-s-tokyo-tower").performClick()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("explore-list")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aChosenCityIsShownAndKept() {
        explore(null)
        app.waitForTag("explore-choose-city")
        app.compose.onNodeWithTag("explore-choose-city").performClick()
        app.waitForTag("city-selector")
        app.compose.onNode(hasAnyAncestor(hasTestTag("city-selector")) and hasText(app.text("city.search"))).performTextInput("kyo")
        app.waitForText("Kyoto")
        app.compose.onNodeWithText("Kyoto").performClick()
        app.waitForTag("explore-spot-s-kyoto-gate")
        val kept = app.context.getSharedPreferences("explore", Context.MODE_PRIVATE).getString("city", "")!!
        assertEquals("JP|kyoto", org.json.JSONObject(kept).str("key"))
    }

    @Test
    fun locatingPicksTheNearestCity() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 48.86; longitude = 2.34; time = System.currentTimeMillis() })
        explore(null)
        app.waitForTag("explore-spot-s-paris-bridge")
        assertEquals("FR", app.context.getSharedPreferences("location", Context.MODE_PRIVATE).getString("country", ""))
    }

    @Test
    fun aSearchFindsSpotsByText() {
        explore()
        app.waitForTag("explore-search")
        app.compose.onNodeWithTag("explore-search").performTextInput("Pont")
        app.waitForTag("explore-spot-s-paris-bridge")
        requested("limit=20&q=Pont")
    }

    @Test
    fun theRecentScopeListsSpotsOfEveryCity() {
        explore()
        app.waitForTag("explore-spot-s-tokyo-tower")
        app.compose.onNodeWithText(app.text("spotDirectory.allSpots")).performClick()
        app.waitForTag("explore-spot-s-paris-bridge")
        requested("sort=newest")
    }

    @Test
    fun theFullScreenMapOpensAndCloses() {
        explore()
        app.waitForTag("explore-map")
        iconButtonIn("explore-map").performClick()
        app.waitForTag("explore-map-fullscreen")
        app.compose.onNodeWithTag("explore-map-close").performClick()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("explore-map-fullscreen")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aRowLikesAndSavesItsSpot() {
        explore()
        app.waitForTag("explore-like-s-tokyo-tower")
        app.compose.onNodeWithTag("explore-like-s-tokyo-tower").performClick()
        requested("PUT /api/spots/s-tokyo-tower/like")
        requested("GET /api/my/library?lightweight=true")
        app.waitEnabled(hasTestTag("explore-save-s-tokyo-tower"))
        app.compose.onNodeWithTag("explore-save-s-tokyo-tower").performClick()
        requested("PUT /api/my/favorites/spot/s-tokyo-tower")
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { ("spot" to "s-tokyo-tower") !in app.server.store.accountByEmail(mika)!!.favorites } }
        assertTrue(synchronized(app.server.store) { "s-tokyo-tower" in app.server.store.accountByEmail(mika)!!.likedSpotIds })
        app.waitForText(" 4")
    }

    @Test
    fun aCityWithoutSpotsOffersTheFirstSpot() {
        explore("JP|osaka")
        app.waitForTag("explore-create-first")
        app.compose.onNodeWithTag("explore-create-first").performClick()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("explore-city-first")).fetchSemanticsNodes().isEmpty() }
    }
}
