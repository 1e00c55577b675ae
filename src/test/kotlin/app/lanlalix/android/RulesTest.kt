/*
 * Unit checks of shared rules without the full UI. They cover how str reads a JSON null, the
 * length and character-class rules of validNewPassword, and how LanlaLixModel.action handles busy
 * state, overlapping actions and errors. ShadowLooper.idleMainLooper drains the main looper so
 * that launched work runs between steps.
 */
package app.lanlalix.android

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun aJsonNullReadsAsBlank() {
        val row = JSONObject("""{"backup_at": null, "checked_at": "2026-12-17T04:00:00Z"}""")
        assertEquals(listOf("", "2026-12-17T04:00:00Z"), listOf(row.str("backup_at"), row.str("checked_at")))
    }

    @Test
    fun newPasswordsNeedEightToTwentyCodePointsOfEachKindAndNoSpaces() {
        assertTrue(validNewPassword("Lanla!2024"))
        assertFalse(validNewPassword("La!2024"))
        // The emoji is a surrogate pair: 9 chars but 8 code points, which passes. "La!2024" with 7
        // code points fails, so length counts code points.
        assertTrue(validNewPassword("La!2024\uD83D\uDE00"))
        assertFalse(validNewPassword("Lanla!2024Lanla!2024x"))
        assertFalse(validNewPassword("lanla!2024"))
        assertFalse(validNewPassword("LANLA!2024"))
        // This one and the next three each break one rule: no symbol, no digit, an ordinary space,
        // and then a no-break space, which is refused too.
        assertFalse(validNewPassword("Lanla!abcd"))
        assertFalse(validNewPassword("Lanla2024x"))
        assertFalse(validNewPassword("Lanla 2024!"))
        assertFalse(validNewPassword("Lanla\u00A02024!"))
    }

    @Test
    fun anActionStartedWhileAnotherRunsIsDropped() {
        val model = LanlaLixModel(ApplicationProvider.getApplicationContext())
        // Idling once lets the model's start-up work finish before actions are tested.
        ShadowLooper.idleMainLooper()
        val gate = CompletableDeferred<Unit>()
        var second = false
        // The gate holds the first action open so busy stays true until it completes.
        model.action { gate.await() }
        ShadowLooper.idleMainLooper()
        assertTrue(model.busy)
        // Started while busy, this block is dropped and never runs, even after the first action
        // ends.
        model.action { second = true }
        gate.complete(Unit)
        ShadowLooper.idleMainLooper()
        assertFalse(model.busy)
        assertFalse(second)
    }

    @Test
    fun aFailedActionReportsItsErrorAndTermsFailuresAskForConsent() {
        val model = LanlaLixModel(ApplicationProvider.getApplicationContext())
        model.action { throw ApiFailure(401, "invalid_credentials") }
        ShadowLooper.idleMainLooper()
        // The reported error key is the API code prefixed with android.
        assertEquals("android.invalid_credentials", model.error)
        model.action { throw ApiFailure(428, "terms_acceptance_required") }
        ShadowLooper.idleMainLooper()
        // A 428 with the terms code raises legalNeeded.
        assertTrue(model.legalNeeded)
    }
}
