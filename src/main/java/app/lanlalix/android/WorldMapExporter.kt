/*
 * Produces a 1600 by 1000 bitmap: a header with the app name and a coverage label, then land cells
 * from a bundled pixel-grid asset, then a red dot for each city from WorldCoverage.cities. Land
 * cells and pins share one projection call with the same size, scale 1 and zero offset, and are
 * then shifted down by MAP_TOP so both line up below the header.
 */
package app.lanlalix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.json.JSONObject

/** Draws the world coverage map for sharing: the land pixels, a pin per city and the coverage line. */
object WorldMapExporter {
    const val WIDTH = 1600
    const val HEIGHT = 1000
    /**
     * Every projected y gets this added, so the map starts 160 px down, under the header baselines
     * at 80 and 130.
     */
    private const val MAP_TOP = 160f

    fun render(context: Context, cities: List<JSONObject>): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(247, 247, 245))
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 30, 30); textSize = 44f }
        canvas.drawText("LanlaLix", 60f, 80f, ink)
        // ink.apply changes the same Paint, so from here on ink is 32 px and green.
        canvas.drawText(WorldCoverage.label(context, cities), 60f, 130f, ink.apply { textSize = 32f; color = Color.rgb(62, 124, 107) })
        // The map takes the area below the header at 2:1, as on screen.
        val size = Size(WIDTH.toFloat(), HEIGHT - MAP_TOP)
        // use closes the reader even if parsing throws; a missing asset or malformed JSON leaves
        // render with that exception.
        val root = context.assets.open("WorldPixels.json").bufferedReader().use { JSONObject(it.readText()) }
        val pixels = root.getJSONArray("pixels")
        // The grid's columns fill the smaller of the width and twice the height; at 1600 by 840,
        // min(1600, 1680) is 1600, so a 160-column grid gives 10 px cells.
        val cell = minOf(size.width, size.height * 2f) / root.getInt("columns")
        // Latitude 90 and longitude -180 project to the map's top-left corner, which grid
        // positions count from.
        val origin = WorldMapProjection.point(90.0, -180.0, size, 1f, Offset.Zero)
        val land = Paint().apply { color = Color.rgb(170, 170, 165) }
        for (i in 0 until pixels.length()) {
            val p = pixels.getJSONArray(i)
            // Each cell starts 0.12 in and is 0.76 wide, leaving gaps between squares; with 10 px
            // cells, column 3 spans 31.2 to 38.8 px past the origin.
            val x = origin.x + (p.getInt(0) + .12f) * cell
            val y = MAP_TOP + origin.y + (p.getInt(1) + .12f) * cell
            canvas.drawRect(x, y, x + .76f * cell, y + .76f * cell, land)
        }
        val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(214, 69, 65) }
        WorldCoverage.cities(cities).forEach { city ->
            val point = WorldMapProjection.point(city.getDouble("latitude"), city.getDouble("longitude"), size, 1f, Offset.Zero)
            // getDouble throws if a city lacks latitude or longitude.
            canvas.drawCircle(point.x, MAP_TOP + point.y, 9f, pin)
        }
        return bitmap
    }
}
