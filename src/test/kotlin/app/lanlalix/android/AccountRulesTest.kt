/*
 * Checks the amap consent rule: with amap as the provider and no choice made, a place search fails
 * with the map_search_disabled copy key and sets a request, and a decline clears that request and
 * counts as the first choice.
 */
package app.lanlalix.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun amapSearchWaitsForConsentAndAsksForItOnce() {
        // commit writes at once, so useAmap sees the provider on the next line.
        context.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString("provider", "amap").commit()
        assertTrue(useAmap(context))
        assertTrue(MapPrivacy.needsFirstChoice(context))
        // runCatching keeps the failure, and the cast fails the test if the error is absent or of
        // another type.
        val refused = runCatching { runBlocking { PlaceLookup.search(context, "Tower", useAmap(context), JSONObject()) } }
        assertEquals("android.map_search_disabled", (refused.exceptionOrNull() as DraftFailure).copyKey)
        assertTrue(MapPrivacy.requested)
        // A decline is a choice too: it is kept, and not asked for again on its own.
        MapPrivacy.choose(context, false)
        assertFalse(MapPrivacy.requested)
        assertFalse(MapPrivacy.needsFirstChoice(context))
        assertFalse(MapPrivacy.accepted(context))
    }
}
