/*
 * Checks that `croppedAvatar` cuts the chosen region from a base64 image and returns it,
 * base64-encoded, as a 512-pixel square. The region's x, y, width and height are fractions of the
 * source size.
 */
package app.lanlalix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric's native graphics mode makes bitmaps hold real pixels, so drawing, compressing and
 * decoding here act on actual colours.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileRulesTest {
    @Test
    fun anAvatarIsTheChosenRegionAsA512PixelSquare() {
        // Red on the left half, blue on the right; the region is the right half.
        val source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // The 200×100 source is red, with x 100 to 200 painted blue.
        Canvas(source).apply { drawColor(Color.RED); drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.BLUE }) }
        val png = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // x 0.5 and width 0.5 select pixels 100 to 200 across, and height 1.0 selects the full 100
        // rows. That is a 100×100 blue square, scaled up to 512×512.
        val region = JSONObject().put("x", 0.5).put("y", 0.0).put("width", 0.5).put("height", 1.0)
        val jpeg = Base64.decode(croppedAvatar(Base64.encodeToString(png, Base64.NO_WRAP), region), Base64.DEFAULT)
        val avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(512, avatar.width)
        assertEquals(512, avatar.height)
        val middle = avatar.getPixel(256, 256)
        // Thresholds instead of an exact colour leave room for loss in the re-encoded image.
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 60)
    }
}
