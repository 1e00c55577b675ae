package app.lanlalix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The LanlaLix logo — the mark ([R.drawable.brand_icon]) plus the wordmark
 * ([R.drawable.brand_wordmark]). On light backgrounds the wordmark's near-white
 * pixels are recolored so it stays readable; [compact] shows the mark only.
 */
@Composable
fun BrandLogo(onPhoto: Boolean = false, large: Boolean = false, compact: Boolean = false) {
    val context = LocalContext.current
    val isDarkMode = isSystemInDarkTheme()
    // A photo backdrop keeps the light wordmark even in light theme.
    val darkPaint = isDarkMode || onPhoto

    // Keyed only on darkPaint, so decoding and recoloring rerun just when the background choice
    // flips.
    val wordmarkBitmap = remember(darkPaint) {
        val opts = BitmapFactory.Options().apply {
            inScaled = false
            // Decodes at a quarter of each dimension, e.g. 800×200 becomes 200×50; inScaled =
            // false skips density scaling on top.
            inSampleSize = 4
        }
        val original = context.resources.run {
            BitmapFactory.decodeResource(this, R.drawable.brand_wordmark, opts)
        }.copy(Bitmap.Config.ARGB_8888, true)  // mutable ARGB_8888 copy so getPixels/setPixels below can edit it
        if (!darkPaint) {
            // On a light background, snap visible near-white neutral pixels (R≈G≈B, all above 225)
            // to solid #0F141A at their original alpha.
            val pixels = IntArray(original.width * original.height)
            original.getPixels(pixels, 0, original.width, 0, 0, original.width, original.height)
            for (i in pixels.indices) {
                val argb = pixels[i]
                val r = Color.red(argb)
                val g = Color.green(argb)
                val b = Color.blue(argb)
                val a = Color.alpha(argb)
                // Skips fully transparent and tinted pixels: (230, 240, 235) has min 230 and
                // spread 10, so it is recolored; (240, 240, 200) is not.
                if (a > 0 && minOf(r, g, b) > 225 && (maxOf(r, g, b) - minOf(r, g, b)) < 20) {
                    pixels[i] = Color.argb(a, 15, 20, 26)  // #0F141A
                }
            }
            original.setPixels(pixels, 0, original.width, 0, 0, original.width, original.height)
        }
        original.asImageBitmap()
    }

    // With large, the mark becomes 41.6×51.2 dp, the wordmark 166.4×51.2 dp and the gap −6.4 dp.
    val scale = if (large) 1.6f else 1f
    // Both images have null descriptions, so the merged row exposes one "LanlaLix" label.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = "LanlaLix" },
        // Negative spacing pulls the wordmark closer to the mark.
        horizontalArrangement = Arrangement.spacedBy((-4f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.brand_icon),
            contentDescription = null,
            modifier = Modifier.width(26.dp * scale).height(32.dp * scale),
            contentScale = ContentScale.Fit,
        )
        if (!compact) {
            Image(
                bitmap = wordmarkBitmap,
                contentDescription = null,
                modifier = Modifier.width(104.dp * scale).height(32.dp * scale),
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
