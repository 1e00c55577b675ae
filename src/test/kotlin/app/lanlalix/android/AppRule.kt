package app.lanlalix.android

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.lanlalix.stub.StubServer
import androidx.lifecycle.ViewModelProvider
import coil3.SingletonImageLoader
import java.io.File
import java.io.FileInputStream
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
            // Robolectric's native graphics look up their JNI classes once, on first use. Doing it here
            // keeps a cancelled image decode on a loader thread from being that first use, which aborts the JVM.
            File.createTempFile("warm", ".jpg").let { file -> FileInputStream(file).use { BitmapFactory.decodeFileDescriptor(it.fd) }; file.delete() }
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

    /** Keeps the update prompt and the settings reminder, which open on their own, away. */
    fun quiet(email: String) {
        context.getSharedPreferences("release-notices", Context.MODE_PRIVATE).edit().putLong("last-check", System.currentTimeMillis()).commit()
        val id = server.store.accountByEmail(email)!!.id
        context.getSharedPreferences("settings-reminders", Context.MODE_PRIVATE).edit().putInt("build.$id", 36).commit()
    }

    /** Signs the account in through the welcome screen's email form. */
    fun emailSignIn(email: String, password: String) {
        waitEnabled(hasTestTag("welcome.email"))
        compose.onNodeWithTag("welcome.email").performClick()
        field("android.email").performTextInput(email)
        field("android.password").performTextInput(password)
        compose.onNodeWithTag("email-auth-submit").performClick()
    }

    /** An email form field, found by its label. */
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasContentDescription(text(label)))

    /** The header's icon buttons, which carry no label: activity, management for staff, settings. */
    fun headerButtons() = compose.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasClickAction() and
            SemanticsMatcher("undescribed") { it.config.getOrNull(SemanticsProperties.ContentDescription) == null },
    )

    /** Signs a member in and opens settings from the Me tab's header. */
    fun openSettingsAs(email: String) {
        openHeaderAs(email, 1)
    }

    /** Signs the account in, opens the Me tab and taps the header's [button] once [shown] buttons are there (3 for staff). */
    fun openHeaderAs(email: String, button: Int, shown: Int = 2): ActivityScenario<MainActivity> {
        signedIn(email)
        quiet(email)
        val scenario = launch()
        waitForTag("nav-tab.me")
        compose.onNodeWithTag("nav-tab.me").performClick()
        compose.waitUntil(10_000) { headerButtons().fetchSemanticsNodes().size >= shown }
        headerButtons()[button].performClick()
        return scenario
    }

    fun waitEnabled(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 10_000) =
        until(timeout) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the app's main thread run between checks. */
    fun until(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    fun waitForTag(tag: String) = waitFor(hasTestTag(tag))
    fun waitForText(text: String) = waitFor(hasText(text))
    fun text(key: String) = copy(context, key)
}
