package app.lanlalix.android

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lanlalix.stub.StubServer
import androidx.lifecycle.ViewModelProvider
import coil3.SingletonImageLoader
import java.net.URI
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Runs a test against a fresh stub server at the app's server address, and starts MainActivity
 * as the launcher would.
 */
class AppRule : TestRule {
    lateinit var server: StubServer
    val compose: ComposeTestRule = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private val stub = object : ExternalResource() {
        override fun before() {
            server = StubServer(URI(BuildConfig.SERVER_URL).port).also { it.start() }
        }

        override fun after() {
            scenarios.forEach { it.close() }
            server.stop()
            // The next test's application sets its own image loader and makes its own models; the
            // view model factory otherwise keeps the first test's application for the process.
            SingletonImageLoader.reset()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(stub).around(compose).apply(base, description)

    /** Stores a session for the account, as a sign-in would have. */
    fun signedIn(email: String) {
        val token = synchronized(server.store) { server.store.openSession(server.store.accountByEmail(email)!!) }
        SessionVault(context).write(token)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForTag(tag: String) = waitFor(hasTestTag(tag))
    fun waitForText(text: String) = waitFor(hasText(text))
    fun text(key: String) = copy(context, key)
}
