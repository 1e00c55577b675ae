/*
 * Groups JSON points into screen-grid cells and draws marker bitmaps, caching them in a shared
 * 64-entry LRU cache. screenGroups buckets points by their projected grid cell. mapMarker renders
 * either a drawn work icon or the brand image, plus a count badge when count exceeds one.
 */
package app.lanlalix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.content.Context
import android.util.LruCache
import org.json.JSONObject
import kotlin.math.floor

private val markerCache = LruCache<String, Bitmap>(64)

// Buckets points by the screen grid cell (of size spacing) their projection falls into.
fun screenGroups(
    points: List<JSONObject>,
    spacing: Float,
    project: (JSONObject) -> Point
): List<List<JSONObject>> = points.groupBy { point ->
    val projected = project(point)
    // floor, not truncation, keeps negative coordinates apart: with spacing 50, x = -10 gives cell
    // -1, not 0.
    floor(projected.x / spacing).toInt() to floor(projected.y / spacing).toInt()
}.values.toList()

/**
 * Locks so the get-then-put on the shared cache runs as one step, and one key is not rendered
 * twice at once.
 */
@Synchronized
fun mapMarker(context: Context, count: Int = 1, work: Boolean = false): Bitmap {
    // Counts of 100 and above share a key, since they all render "99+".
    val key = "${context.resources.displayMetrics.densityDpi}-${count.coerceAtMost(100)}-$work"
    return markerCache.get(key) ?: run {
        val density = context.resources.displayMetrics.density
        val width = (36 * density).toInt()
        val height = (40 * density).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // After scaling, the drawing coordinates below are in dp, so at density 2 the 36 by 40 dp
        // marker fills 72 by 80 px.
        canvas.scale(density, density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (work) {
            paint.color = Color.rgb(163, 74, 28)
            canvas.drawRoundRect(2f, 4f, 32f, 34f, 8f, 8f, paint)
            paint.color = Color.WHITE
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.6f
            canvas.drawRoundRect(8f, 11f, 26f, 26f, 2f, 2f, paint)
            canvas.drawLines(floatArrayOf(9f, 24f, 15f, 18f, 15f, 18f, 19f, 22f, 19f, 22f, 23f, 17f, 23f, 17f, 26f, 21f), paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(13f, 15f, 1.8f, paint)
        } else {
            // Decodes at one eighth of the source size before the image is stretched into the 26
            // by 32 dp box.
            val options = BitmapFactory.Options().apply { inScaled = false; inSampleSize = 8 }
            val brandBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.brand_icon, options)
            canvas.drawBitmap(brandBitmap, null, RectF(3f, 4f, 29f, 36f), paint)
        }
        if (count > 1) {
            paint.color = Color.WHITE
            canvas.drawCircle(27f, 8f, 8f, paint)
            paint.color = Color.rgb(26, 33, 43)
            paint.textSize = 9f
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(if (count > 99) "99+" else count.toString(), 27f, 11f, paint)
        }
        // The cached bitmap goes to every caller with this key.
        markerCache.put(key, bitmap)
        bitmap
    }
}
