/*
 * Unit checks for three formatting helpers: shutter times, lens names, and "time since" labels for
 * interactions.
 */
package app.lanlalix.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhotoRulesTest {
    @Test
    fun shutterTimesShowAsReciprocalsUnderASecondAndUnreadableOnesStayAsGiven() {
        // 0.004 s gives the reciprocal 1/0.004 = 250, and "1/250 sec" normalises to the same text.
        // "5/2" is 2.5, which is not under a second, so it stays a decimal.
        assertEquals("1/250 s", shutterDisplay("0.004"))
        assertEquals("1/250 s", shutterDisplay("1/250 sec"))
        assertEquals("2.5 s", shutterDisplay("5/2"))
        // 0.8 s has reciprocal 1.25, which rounds to 1 and gives "1/1 s". Text that is not a
        // number is trimmed and kept, and a zero denominator comes back unchanged.
        assertEquals("1/1 s", shutterDisplay("0.8"))
        assertEquals("bulb", shutterDisplay(" bulb "))
        assertEquals("1/0", shutterDisplay("1/0"))
    }

    @Test
    fun lensNamesLoseFocalLengthsAndApertures() {
        // Focal lengths and apertures are dropped in both spaced and unspaced forms, and a name
        // made only of a focal length becomes empty.
        assertEquals("XF R", cleanLens("XF 35mm f/1.4 R"))
        assertEquals("Summilux ASPH", cleanLens("Summilux 50 mm F / 1.4 ASPH"))
        assertEquals("", cleanLens("50mm"))
    }

    @Test
    fun interactionTimesShowTheTwoLargestUnits() {
        // 90061 s is 86400 + 3600 + 60 + 1, which is 1 day, 1 hour, 1 minute and 1 second; only
        // the two largest units are kept. From 100 to 400 is 300 s, which gives 5 minutes. A
        // timestamp of 0 gives an empty label.
        assertEquals("1 day, 1 hour", interactionDuration(1, Locale.ENGLISH, now = 1 + 90061))
        assertEquals("5 minutes", interactionDuration(100, Locale.ENGLISH, now = 400))
        assertEquals("", interactionDuration(0, Locale.ENGLISH, now = 400))
    }
}
