package app.lanlalix.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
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
        synchronized(app.server.store) { mika.blocked += "u-gina" }
        app.openSettingsAs("mika@lanlalix.test")
        app.compose.onNodeWithText(app.text("safety.title")).performClick()
        app.waitForText("Gina")
        app.compose.onNodeWithText(app.text("safety.unblock")).performClick()
        app.waitForText(app.text("safety.none"))
        assertTrue(synchronized(app.server.store) { mika.blocked.isEmpty() })
    }
}
