/*
 * Pins down explore rules against the bundled city data: name normalizing and search, the nearest
 * city, exploreCamera picking a centre, zoom or frame from spots, explorePosition, and
 * screenGroups clustering markers by screen cell. spot builds the minimal latitude and longitude
 * JSON these helpers read.
 */
package app.lanlalix.android

import android.content.Context
import android.graphics.Point
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExploreRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun spot(latitude: Double, longitude: Double) = json("latitude" to latitude, "longitude" to longitude)

    @Test
    fun citySearchStripsAccentsAndRanksExactAliasesFirst() {
        assertEquals("sao paulo", Cities.normalize("  São Paulo "))
        assertEquals(listOf("BR|sao paulo"), Cities.search(context, "São").map { it.str("key") })
        // Only the first result is checked, so other matches for "NYC" may follow it.
        assertEquals("US|new york", Cities.search(context, "NYC").first().str("key"))
        assertEquals(listOf("JP|kyoto"), Cities.search(context, "京都").map { it.str("key") })
        assertEquals(emptyList<String>(), Cities.search(context, "atlantis").map { it.str("key") })
    }

    @Test
    fun theNearestCityWeighsLongitudeByLatitude() {
        assertEquals("JP|osaka", Cities.nearest(context, 34.70, 135.45)!!.str("key"))
        assertEquals("FR|paris", Cities.nearest(context, 49.5, 0.1)!!.str("key"))
    }

    @Test
    fun theCameraFramesTheSpotsOrFallsBackToTheCity() {
        val city = json("latitude" to 35.0, "longitude" to 135.0)
        // With no spots the camera centres on the city at zoom 12, and with an empty city it falls
        // back to zoom 2.
        assertEquals(MapIntent("k", 35.0, 135.0, 12f), exploreCamera("k", city, emptyList()))
        assertEquals(2f, exploreCamera("k", JSONObject(), emptyList()).zoom)
        // Two identical spots give their own centre at zoom 15 rather than a frame of zero size.
        assertEquals(MapIntent("k", 34.9, 135.7, 15f), exploreCamera("k", city, listOf(spot(34.9, 135.7), spot(34.9, 135.7))))
        // The expected frame of 34 to 36 by 135 to 137 shows the spot at latitude 99 is left out.
        val framed = exploreCamera("k", city, listOf(spot(34.0, 135.0), spot(36.0, 137.0), spot(99.0, 0.0)))
        assertEquals(MapFrame(34.0, 135.0, 36.0, 137.0), framed.frame)
        assertEquals(35.0, framed.latitude, 1e-9)
        // Spots 0.0001 degrees apart still get a zoom of 16.
        assertEquals(16f, exploreCamera("k", city, listOf(spot(35.0, 135.0), spot(35.0001, 135.0001))).zoom)
        // A spot a full degree north of the city yields null, while one 0.1 degrees off comes back
        // with its latitude.
        assertNull(explorePosition(city, spot(36.0, 135.0)))
        assertEquals(34.9, explorePosition(city, spot(34.9, 135.1))!!.getDouble("latitude"), 1e-9)
    }

    @Test
    fun markersClusterByScreenCellIncludingNegativeOnes() {
        val points = listOf(spot(1.0, 10.0), spot(2.0, 40.0), spot(3.0, -10.0), spot(4.0, 60.0))
        // Longitude maps straight to x, so with 50 px cells 10 and 40 share cell 0, -10 falls in
        // cell -1 instead of joining cell 0, and 60 lands in cell 1.
        val groups = screenGroups(points, 50f) { Point(it.getDouble("longitude").toInt(), 0) }
        assertEquals(listOf(listOf(1.0, 2.0), listOf(3.0), listOf(4.0)), groups.map { g -> g.map { it.getDouble("latitude") } })
    }
}
