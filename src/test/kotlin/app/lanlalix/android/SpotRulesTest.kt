/*
 * Checks rule functions without the UI: which language an address is shown in, sun times from
 * SkyCalculator, and the order in which a spot's subject location is resolved. Robolectric
 * supplies the application Context these functions take, and JSON inputs are built inline.
 */
package app.lanlalix.android

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SpotRulesTest {
    /**
     * Passes when the times are at most 180 seconds apart, so "04:27" against "04:25" (120 s)
     * passes and "04:29" (240 s) fails; a null time fails through !!.
     */
    private fun near(expected: String, actual: LocalTime?) =
        assertTrue("$actual is not near $expected", abs(actual!!.toSecondOfDay() - LocalTime.parse(expected).toSecondOfDay()) <= 180)

    @Test
    fun aChineseAppKeepsChineseAddressesInTaiwanAndMacau() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A Taiwan address under a Taiwan locale comes back unchanged.
        assertEquals("台北市信義區", AddressLanguage.fallback(context, json("country_code" to "TW", "address" to "台北市信義區"), Locale.TAIWAN))
        // Macau with a zh-MO locale maps to Traditional Chinese, tagged zh-Hant.
        assertEquals("zh-Hant", AddressLanguage.locale("MO", Locale.forLanguageTag("zh-MO")).toLanguageTag())
    }

    @Test
    fun sunTimesFollowTheSpotsPlaceAndDayAndThePolarDaysHaveNone() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Tokyo at midsummer: sunrise 04:25 and sunset 19:00 JST (UTC+9, estimated from the longitude).
        val tokyo = SkyCalculator.calculate(context, 35.6586, 139.7454, LocalDate.of(2025, 6, 21))
        assertEquals(9 * 3600, tokyo.zone.totalSeconds)
        near("04:25", tokyo.sunrise?.toLocalTime())
        near("19:00", tokyo.sunset?.toLocalTime())
        // The twilight windows bracket each event: blue hour begins before sunrise and golden hour
        // ends after it, and the same holds in mirror image around sunset.
        assertTrue(tokyo.morningBlueStart!! < tokyo.sunrise!! && tokyo.sunrise!! < tokyo.morningGoldenEnd!!)
        assertTrue(tokyo.eveningGoldenStart!! < tokyo.sunset!! && tokyo.sunset!! < tokyo.eveningBlueEnd!!)
        // Tromsø at 69.65° N lies above the Arctic Circle: at the June solstice the sun stays up,
        // so polar is "alwaysAbove" with no sunrise, and in December it stays down.
        val tromsoSummer = SkyCalculator.calculate(context, 69.65, 18.96, LocalDate.of(2025, 6, 21))
        assertEquals("alwaysAbove", tromsoSummer.polar)
        assertNull(tromsoSummer.sunrise)
        assertEquals("alwaysBelow", SkyCalculator.calculate(context, 69.65, 18.96, LocalDate.of(2025, 12, 21)).polar)
        // A spot without a position has no sky.
        assertNull(skyResultForSpot(context, JSONObject(), androidx.compose.runtime.mutableStateOf(LocalDate.now())))
    }

    @Test
    fun theSubjectIsTheSavedPlaceThenTheNamedPlaceThenNearbySearchResults() = runBlocking {
        val spot = JSONObject("""{"id":"s","subject":"Tower","latitude":35.0,"longitude":139.0,"subject_place_id":"place-1"}""")
        val named = JSONObject("""{"id":"place-1","latitude":35.01,"longitude":139.01}""")
        val near = JSONObject("""{"id":"near","latitude":35.1,"longitude":139.1}""")
        val far = JSONObject("""{"id":"far","latitude":36.0,"longitude":139.0}""")
        // JSONObject(spot.toString()) parses a fresh copy, so adding subject_location leaves spot
        // itself without one.
        val saved = JSONObject(spot.toString()).put("subject_location", JSONObject("""{"latitude":35.2,"longitude":139.2,"source":"manual"}"""))
        // A manually saved location beats both the named place and the search.
        assertEquals(35.2, resolveSubjectLocation(saved, { named }, { listOf(near) }).selected!!.getDouble("latitude"), 0.0)
        // Without a saved location, the subject_place_id lookup supplies the selection.
        assertEquals("place-1", resolveSubjectLocation(spot, { named }, { listOf(near) }).selected!!.str("id"))
        // An expired saved location and a failing place lookup fall through to the search, within 50 km.
        val expired = JSONObject(spot.toString()).put("subject_location", JSONObject("""{"latitude":35.2,"longitude":139.2,"expires_at":1}"""))
        // The candidates come back with the duplicate near dropped and far excluded. Near is about
        // 14 km from the spot (0.1° each way at latitude 35), while far is about 111 km away (one
        // degree of latitude), beyond the 50 km limit.
        val found = resolveSubjectLocation(expired, { throw java.io.IOException() }, { listOf(near, far, near) })
        assertNull(found.selected)
        assertEquals(listOf("near"), found.candidates.map { it.str("id") })
    }
}
