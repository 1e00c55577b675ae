/*
 * Launches MainActivity against the rule's test server and waits for the welcome photo credit. It
 * then prints every text in the unmerged semantics tree and saves the window as a PNG file.
 */
package app.lanlalix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start command: opens MainActivity against the stub server, prints the texts of the
 * screen that opens and writes its picture to target/screenshot.png.
 */
@RunWith(AndroidJUnit4::class)
class LaunchApp {
    @get:Rule val app = AppRule()

    @Test
    fun start() {
        val scenario = app.launch()
        // The credit line appears once the start screen has loaded its welcome photo from the
        // server.
        app.waitForText("© ${app.server.store.welcomePhoto.getString("author")}")
        app.compose.waitForIdle()
        println("Screen texts:")
        app.compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap has the decor view's size, so the whole window is captured.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            // This relative path is resolved against the test's working directory.
            val file = File("target/screenshot.png")
            // PNG is lossless, so the quality argument of 100 does not change the output.
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
