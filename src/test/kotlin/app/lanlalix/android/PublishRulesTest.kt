/*
 * Checks publishing rules that need no UI: the 1 to 9 photo bounds of a draft, how
 * PhotoPreparation.resize treats an opaque JPEG and a translucent PNG, and how
 * uploadWithReconciliation decides whether a failed upload still landed on the server. The image
 * helper writes fixture files into the app cache directory for the resize test. The upload helper
 * passes a fixed draft, one asset and the revision r1, with an upload step that always throws. The
 * result therefore depends only on the failure type and the record that the lookup returns.
 * Lookups are counted in a list shared across calls within one test.
 */
package app.lanlalix.android

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishRulesTest {
    /**
     * This is a getter, so each use asks the Robolectric application context for its cache
     * directory again.
     */
    private val dir: File get() = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir

    @Test
    fun aDraftHoldsOneToNinePhotos() {
        val store = DraftStore(ApplicationProvider.getApplicationContext())
        store.checkCount(1); store.checkCount(9)
        // 0 and 10 sit just outside 1..9, and each must throw DraftFailure with copy key
        // album.uploadHint.
        listOf(0, 10).forEach { assertEquals("album.uploadHint", assertThrows(DraftFailure::class.java) { store.checkCount(it) }.copyKey) }
    }

    /**
     * Writes an 80 by 60 bitmap filled with one colour. With alpha it is a translucent PNG;
     * without alpha it is an opaque JPEG at quality 95.
     */
    private fun image(name: String, alpha: Boolean): File = File(dir, name).also { file ->
        val bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(if (alpha) 0x40336699 else 0xFF336699.toInt()) }
        file.outputStream().use { bitmap.compress(if (alpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it) }
        // saveAttributes rewrites the JPEG with a capture time and camera make, which resize is
        // expected to carry into its output.
        if (!alpha) ExifInterface(file).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 18:30:00"); setAttribute(ExifInterface.TAG_MAKE, "Test"); saveAttributes() }
    }

    @Test
    fun aResizedPhotoIsAJpegWithinTheLimitKeepingItsExifAndTransparencyIsRefused() {
        // The source is only 80 by 60 despite its name, so this checks format and metadata rather
        // than downscaling.
        val out = PhotoPreparation.resize(image("big.jpg", false), File(dir, "out.jpg"))
        val exif = ExifInterface(out)
        assertEquals(listOf("2024:05:01 18:30:00", "Test"), listOf(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL), exif.getAttribute(ExifInterface.TAG_MAKE)))
        assertTrue(out.length() in 1..5_000_000)
        // The translucent PNG must be refused with photos.adjustUnavailable, and no output file
        // may be left behind.
        val refused = assertThrows(DraftFailure::class.java) { PhotoPreparation.resize(image("clear.png", true), File(dir, "clear.jpg")) }
        assertEquals("photos.adjustUnavailable", refused.copyKey)
        assertTrue(!File(dir, "clear.jpg").exists())
    }

    private val draft = JSONObject().put("id", "w1").put("spot_id", "s1").put("caption", "c").put("topics", org.json.JSONArray())
    private val asset = JSONObject().put("id", "w1").put("captured_at", 100L)
    /**
     * A copy of the draft with approval pending and original_revision r1, matching the revision
     * list given to the upload. Copying through toString keeps later puts off the original draft.
     */
    private val landed = JSONObject(draft.toString()).put("approval", "pending").put("original_revision", "r1")

    /**
     * The lookup lambda records one call and returns found with an assets array holding a copy of
     * the asset. runBlocking lets each test call this synchronously.
     */
    private fun upload(failure: IOException, found: JSONObject, lookups: MutableList<Int>) = runBlocking {
        uploadWithReconciliation(draft, listOf(asset), listOf("r1"), { throw failure }, { lookups += 1; found.put("assets", org.json.JSONArray().put(JSONObject(asset.toString()))) }, {})
    }

    @Test
    fun aTransientFailureIsReconciledWithWhatTheServerHoldsAndOthersAreNot() {
        val lookups = mutableListOf<Int>()
        // Both 503 and a plain IOException lead to a lookup that finds matching content, so the
        // call returns a record with asset_count 1 instead of failing.
        assertEquals(1, upload(ApiFailure(503, ""), JSONObject(landed.toString()), lookups).getInt("asset_count"))
        assertEquals(1, upload(IOException("reset"), JSONObject(landed.toString()), lookups).getInt("asset_count"))
        // A 400 is rethrown without any lookup, so after three calls only two lookups are counted.
        assertThrows(ApiFailure::class.java) { upload(ApiFailure(400, "invalid_request"), JSONObject(landed.toString()), lookups) }
        assertEquals(2, lookups.size)
        // A receipt for other content (another caption) proves nothing: the failure stands after every poll.
        assertThrows(ApiFailure::class.java) { upload(ApiFailure(408, ""), JSONObject(landed.toString()).put("caption", "other"), lookups) }
        // The count goes from 2 to 6, so the 408 case polled four times before its failure was
        // rethrown.
        assertEquals(6, lookups.size)
    }
}
