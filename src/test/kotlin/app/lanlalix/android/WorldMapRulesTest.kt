/*
 * Checks the world map's math and export: the projection and its pan clamp, the city and country
 * coverage counts, and the size of the exported bitmap.
 */
package app.lanlalix.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WorldMapRulesTest {
    /**
     * Builds a row with the given key and latitude at longitude 0.
     */
    private fun city(key: String, latitude: Double = 0.0) = json("city_key" to key, "latitude" to latitude, "longitude" to 0.0)

    @Test
    fun theProjectionFitsTheMapAtTwoToOneAndClampsThePan() {
        val size = Size(1000f, 400f)
        assertEquals(Offset(500f, 200f), WorldMapProjection.point(0.0, 0.0, size, 1f, Offset.Zero))
        // A 2:1 map fitted to 400 px of height is 800 px wide, so it starts at (1000 − 800) / 2 =
        // 100 and the 90° N, 180° W corner lands at (100, 0).
        assertEquals(Offset(100f, 0f), WorldMapProjection.point(90.0, -180.0, size, 1f, Offset.Zero))
        assertEquals(Offset(30f, -30f), WorldMapProjection.clamp(Offset(99f, -99f), size, 1f))
        // The expected limits equal half of the scaled map's overflow plus 30. At scale 2 the map
        // is 1600 × 800, giving 300 + 30 and 200 + 30; at scale 1 nothing overflows, leaving 30.
        assertEquals(Offset(330f, -230f), WorldMapProjection.clamp(Offset(999f, -999f), size, 2f))
    }

    @Test
    fun coverageCountsEachCityAndRealCountryOnce() {
        val rows = listOf(city("fr|paris"), city("FR|lyon"), city("FR|lyon"), city("ZZ|sea"), city("JP|tokyo", 91.0), city(""))
        // The duplicate FR|lyon, the latitude 91 row and the empty key drop out; keys that differ
        // only in case stay apart.
        assertEquals(listOf("fr|paris", "FR|lyon", "ZZ|sea"), WorldCoverage.cities(rows).map { it.str("city_key") })
        // fr and FR count as one country, and ZZ isn't counted.
        assertEquals(1, WorldCoverage.countries(rows))
    }

    @Test
    fun theExportedImageHasItsFixedSize() {
        val image = WorldMapExporter.render(ApplicationProvider.getApplicationContext(), listOf(city("JP|tokyo", 35.7)))
        assertEquals(WorldMapExporter.WIDTH to WorldMapExporter.HEIGHT, image.width to image.height)
    }
}
