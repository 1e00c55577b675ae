/*
 * Robolectric UI tests for the Explore tab: they drive the Compose screen through AppRule and
 * check both what appears and which requests reached the test server. Most tests start with
 * explore(), which signs the member in, can preset the chosen city, and then waits for the bottom
 * navigation. Server-side checks go through requested(), which polls the server's request log for
 * a substring. The map test reaches into AMap's private fields through marker(), so the map
 * provider and privacy preferences must be written before launch.
 */
package app.lanlalix.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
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
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.Marker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ExploreTest {
    @get:Rule val app = AppRule()
    /**
     * Account used by every test in this class. explore() signs it in, and the like and save test
     * looks up its favorites and likes in the server store.
     */
    private val mika = "mika@lanlalix.test"

    /** Signs Mika in with [key] as the Explore tab's city (none: no city chosen yet) and opens the app. */
    private fun explore(key: String? = "JP|tokyo"): ActivityScenario<MainActivity> {
        // Signing in happens before launch, so the app starts with a session already in place.
        app.signedIn(mika)
        app.quiet(mika)
        // Stores the whole city JSON from Cities.all, not just the key, in the "explore"
        // preferences. first throws if no catalog city has that key. commit writes synchronously,
        // so the value is present before the activity reads it.
        if (key != null) app.context.getSharedPreferences("explore", Context.MODE_PRIVATE).edit()
            .putString("city", Cities.all(app.context).first { it.str("key") == key }.toString()).commit()
        // Launch counts as finished only when the floating bottom navigation has appeared, with up
        // to 60 seconds allowed for the first composition.
        return app.launch().also { app.waitFor(hasTestTag("floating-bottom-navigation"), 60_000) }
    }

    /** The marker titled [title] on the tallest AMap stand-in view (the full-screen map), with its map's marker listener. */
    private fun marker(scenario: ActivityScenario<MainActivity>, title: String): Pair<AMap.OnMarkerClickListener, Marker>? {
        // Collects every TextureMapView in the window's view tree, depth first. Both the inline
        // map and the full-screen map can be present at once.
        val views = mutableListOf<TextureMapView>()
        fun walk(view: View) {
            if (view is TextureMapView) views += view
            (view as? ViewGroup)?.children?.forEach(::walk)
        }
        // onActivity runs the walk on the main thread, where touching views is allowed.
        scenario.onActivity { walk(it.window.decorView) }
        // If no map view has been attached yet, the result is null, so callers can keep polling.
        val map = views.maxByOrNull { it.height }?.map ?: return null
        // Reads a private field of AMap by reflection. This only works while the class has fields
        // with exactly these names.
        fun field(name: String) = AMap::class.java.getDeclaredField(name).apply { isAccessible = true }.get(map)
        // lastOrNull picks the most recently added marker with the title. The result is null when
        // no marker has that title yet.
        @Suppress("UNCHECKED_CAST") val marker = (field("markers") as List<Marker>).lastOrNull { it.title == title } ?: return null
        // Without a registered click listener there is nothing to invoke, so the result is null
        // then too.
        return (field("markerClickListener") as AMap.OnMarkerClickListener?)?.let { it to marker }
    }

    /** Waits for [condition] while the app's main thread runs on. */
    private fun requested(part: String) = app.until { app.server.requests.any { part in it } }

    /** A button inside [tag] that carries no text, label or tag of its own (an icon button). */
    private fun iconButtonIn(tag: String) = app.compose.onNode(
        hasAnyAncestor(hasTestTag(tag)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher("bare") {
            // A node counts as bare only if it has none of Text, TestTag and ContentDescription.
            // Because the tree is unmerged, only the node's own properties are checked.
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
        // "JP|tokyo" reaches the server URL-encoded as JP%7Ctokyo.
        requested("GET /api/public/content?kind=spot&sort=mostWorks&limit=10&city=JP%7Ctokyo&cover=random")
        app.compose.onNodeWithTag("explore-spot-s-tokyo-tower").performClick()
        // Once "explore-list" has left the tree, the tap on the row has navigated away from the
        // list.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("explore-list")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aChosenCityIsShownAndKept() {
        // With no stored city, the screen offers the city chooser instead of a list.
        explore(null)
        app.waitForTag("explore-choose-city")
        app.compose.onNodeWithTag("explore-choose-city").performClick()
        app.waitForTag("city-selector")
        // The search field is found by its placeholder text inside the selector. "kyo" is a
        // substring of Kyoto.
        app.compose.onNode(hasAnyAncestor(hasTestTag("city-selector")) and hasText(app.text("city.search"))).performTextInput("kyo")
        app.waitForText("Kyoto")
        app.compose.onNodeWithText("Kyoto").performClick()
        app.waitForTag("explore-spot-s-kyoto-gate")
        // The chosen city is written back under the same "city" key that explore() presets.
        val kept = app.context.getSharedPreferences("explore", Context.MODE_PRIVATE).getString("city", "")!!
        assertEquals("JP|kyoto", org.json.JSONObject(kept).str("key"))
    }

    @Test
    fun locatingPicksTheNearestCity() {
        // Location permissions have to be granted before the app asks for a fix. Otherwise no
        // position is read and no city can be picked.
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The fix is stamped with the current time. The test then expects the Paris spot and
        // country "FR".
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 48.86; longitude = 2.34; time = System.currentTimeMillis() })
        explore(null)
        app.waitForTag("explore-spot-s-paris-bridge")
        // Locating also stores the detected country in the separate "location" preferences.
        assertEquals("FR", app.context.getSharedPreferences("location", Context.MODE_PRIVATE).getString("country", ""))
    }

    @Test
    fun aSearchFindsSpotsByText() {
        explore()
        app.waitForTag("explore-search")
        // The Paris spot appears for "Pont" even though Tokyo is the chosen city.
        app.compose.onNodeWithTag("explore-search").performTextInput("Pont")
        app.waitForTag("explore-spot-s-paris-bridge")
        requested("limit=20&q=Pont")
    }

    @Test
    fun theRecentScopeListsSpotsOfEveryCity() {
        explore()
        app.waitForTag("explore-spot-s-tokyo-tower")
        // Switching to the all-spots scope makes the spot from Paris appear alongside Tokyo's, and
        // the reload is requested with sort=newest.
        app.compose.onNodeWithText(app.text("spotDirectory.allSpots")).performClick()
        app.waitForTag("explore-spot-s-paris-bridge")
        requested("sort=newest")
    }

    @Test
    fun theFullScreenMapOpensAndCloses() {
        explore()
        app.waitForTag("explore-map")
        // The inline map has a single button without its own text, label or tag, and it opens the
        // full-screen map.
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
        // A like is sent first, and then the lightweight library is reloaded.
        requested("PUT /api/spots/s-tokyo-tower/like")
        requested("GET /api/my/library?lightweight=true")
        // The save button may only be tapped once it is enabled after the like.
        app.waitEnabled(hasTestTag("explore-save-s-tokyo-tower"))
        app.compose.onNodeWithTag("explore-save-s-tokyo-tower").performClick()
        requested("PUT /api/my/favorites/spot/s-tokyo-tower")
        // The wait ends only when the spot pair is absent from the account's favorites. The store
        // is locked because the server thread writes it.
        app.compose.waitUntil(10_000) { synchronized(app.server.store) { ("spot" to "s-tokyo-tower") !in app.server.store.accountByEmail(mika)!!.favorites } }
        assertTrue(synchronized(app.server.store) { "s-tokyo-tower" in app.server.store.accountByEmail(mika)!!.likedSpotIds })
        app.waitForText(" 4")
    }

    @Test
    fun aCityWithoutSpotsOffersTheFirstSpot() {
        // Osaka is a catalog city with no spots in the fixture, so the empty state with its
        // create-first action is shown.
        explore("JP|osaka")
        app.waitForTag("explore-create-first")
        app.compose.onNodeWithTag("explore-create-first").performClick()
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("explore-city-first")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aTopicAndACoverOrderReloadTheList() {
        explore()
        app.waitForTag("explore-spot-s-tokyo-tower")
        app.compose.onNodeWithTag("explore-topic").performClick()
        app.compose.onNodeWithText(app.text("topic.street")).performClick()
        requested("topic=street")
        // Choosing the street topic drops the Tokyo Tower row from the list.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasTestTag("explore-spot-s-tokyo-tower")).fetchSemanticsNodes().isEmpty() }
        // The list's bare icon button opens the cover order menu.
        iconButtonIn("explore-list").performClick()
        app.compose.onNodeWithText(app.text("photos.sort.mostLiked")).performClick()
        // The second reload keeps the topic and adds the cover order, in that order within the
        // query.
        requested("topic=street&cover=mostLiked")
    }

    @Test
    fun theWorldMapCountsCoverageAndOpensACity() {
        explore()
        app.waitForTag("explore-world")
        app.compose.onNodeWithTag("explore-world").performClick()
        // The coverage string is a format string, filled here with the counts 2 and 3 that the
        // fixture's data yields.
        app.waitForText(String.format(app.text("world.coverage"), 2, 3))
        app.compose.onNodeWithTag("world-city-JP|kyoto").performClick()
        app.waitForText(app.text("world.openCity"))
        app.compose.onNodeWithText(app.text("world.openCity")).performClick()
        app.waitForText("Fushimi Inari Gates")
        // Opening a city from the world map asks for its notes section with an empty query and the
        // encoded city key.
        requested("kind=spot&section=notes&sort=newest&limit=20&q=&city=JP%7Ckyoto")
    }

    @Test
    fun theWorldMapIsSharedAsAPngImage() {
        explore()
        app.waitForTag("explore-world")
        app.compose.onNodeWithTag("explore-world").performClick()
        app.waitEnabled(hasTestTag("world-export"))
        app.compose.onNodeWithTag("world-export").performClick()
        app.waitEnabled(hasTestTag("world-export-share"))
        app.compose.onNodeWithTag("world-export-share").performClick()
        // The started activity is a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT.
        val send = shadowOf(app.context as Application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI's authority is the app's file provider, so the image is shared by content URI
        // rather than by file path.
        assertEquals("app.lanlalix.android.files", uri.authority)
        // The shared file is found under the cache directory by the URI's last path segment.
        val png = app.context.cacheDir.walk().first { it.name == uri.lastPathSegment }.readBytes()
        // A PNG signature has the letters "PNG" at bytes 1 to 3, after its first byte.
        assertEquals("PNG", String(png, 1, 3))
    }

    /** Opens the spot directory at [key]'s country, then at that city. */
    private fun directoryCity(key: String) {
        explore(null)
        app.waitForText(app.text("directory.browse"))
        app.compose.onNodeWithText(app.text("directory.browse")).performClick()
        // The country tag comes from the part of the key before '|'; for example, "JP|tokyo" gives
        // "directory-JP".
        app.waitForTag("directory-${key.substringBefore('|')}")
        app.compose.onNodeWithTag("directory-${key.substringBefore('|')}").performClick()
        app.waitForTag("directory-$key")
        app.compose.onNodeWithTag("directory-$key").performClick()
    }

    @Test
    fun theDirectoryOpensACountryThenACityThenASpot() {
        // The city page lists the spot together with its "Tokyo, JP" location line.
        directoryCity("JP|tokyo")
        app.waitForText("Shibuya Crossing")
        app.waitForText("Tokyo, JP")
        app.compose.onNodeWithText("Shibuya Crossing").performClick()
        requested("GET /api/spots/s-tokyo-shibuya")
    }

    @Test
    fun aSpotApprovedInACatalogCityWithoutSpotsIsListedUnderItsName() {
        // The store is locked because the server thread reads spots at the same time.
        synchronized(app.server.store) {
            // The Tokyo Tower JSON is copied through its string form, so changing the id, name and
            // city key leaves the original spot untouched.
            app.server.store.spots["s-osaka-pier"] = JSONObject(app.server.store.spots["s-tokyo-tower"].toString())
                .put("id", "s-osaka-pier").put("name", "Harbor Lantern Pier").put("city_key", "JP|osaka")
        }
        directoryCity("JP|osaka")
        app.waitForText("Harbor Lantern Pier")
        // The Osaka page lists the added spot under its own name even though the city had no spots
        // before.
        app.waitForText("Osaka, JP")
    }

    @Test
    fun theMapsLoadTheSpotsInViewAndAMarkerOpensItsPointSheet() {
        // Selects the amap provider, so the maps are AMap views that marker() can find.
        app.context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString("provider", "amap").commit()
        // Both privacy flags are set, so the map loads without asking for consent first.
        MapPrivacy.preferences(app.context).edit().putBoolean("accepted", true).putBoolean("decision_recorded", true).commit()
        val scenario = explore()
        app.waitForTag("explore-map")
        // Only the prefix of the bounding-box query is matched, so the exact bounds of the
        // viewport do not matter.
        requested("GET /api/public/map-spots?south=35.")
        iconButtonIn("explore-map").performClick()
        app.waitForTag("explore-map-fullscreen")
        // Markers are added asynchronously after the full-screen map opens, so the test polls
        // until the titled marker exists.
        app.until { marker(scenario, "Tokyo Tower") != null }
        // The listener is invoked directly on the main thread, just as a tap on the marker would
        // invoke it.
        marker(scenario, "Tokyo Tower")!!.let { (listener, tower) -> scenario.onActivity { listener.onMarkerClick(tower) } }
        app.waitForText(app.text("map.details"))
        // The point sheet's details action opens the spot and fetches it from the server.
        app.compose.onNodeWithText(app.text("map.details")).performClick()
        requested("GET /api/spots/s-tokyo-tower")
    }
}
