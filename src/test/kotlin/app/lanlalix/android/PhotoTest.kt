package app.lanlalix.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.lanlalix.stub.originalJpeg
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PhotoTest {
    @get:Rule val app = AppRule()

    @Test
    fun theServerRefusesAnOriginalWhoseAuthorAllowsNoDownloads() {
        app.signedIn("mod@lanlalix.test")
        val failure = runCatching {
            runBlocking { LanlaLixRepository(app.context).download("/api/photos/p-paris-1/original", Uri.fromFile(File(app.context.cacheDir, "refused.jpg")), app.context) }
        }.exceptionOrNull() as ApiFailure
        assertEquals(403, failure.status)
        assertEquals("original_download_disabled", failure.reason)
    }
}
