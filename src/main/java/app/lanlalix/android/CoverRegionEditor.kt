/*
 * Shows part of an image and lets the user choose that part. RegionImage draws an image so that a
 * fractional region fills its bounds, centred on the region's midpoint. The region's x, y, width
 * and height are each a share of the image size. CoverRegionEditor decodes a Base64 image and
 * keeps zoom and a pan position x, y in 0..1 as saveable state. From these it derives a region of
 * fixed aspect (16:9, or 1:1 for avatars) and hands it to the dialog's save button. Gestures and
 * the slider change zoom, x and y, and a launched effect pulls them back within the limits of the
 * measured frame.
 */
package app.lanlalix.android

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.unit.max as maxDp
import androidx.compose.ui.unit.min as minDp

/**
 * Draws data cropped to region. A null region or missing keys mean the whole image, centred.
 * onReady runs only when the image loads successfully.
 */
@Composable
fun RegionImage(
    data: Any?,
    region: JSONObject?,
    modifier: Modifier = Modifier,
    onReady: () -> Unit = {}
) {
    // Width and height are clamped to 0.05..1, so the scale below stays finite and magnifies at
    // most 20 times. x and y are not clamped.
    val w = (region?.optDouble("width", 1.0) ?: 1.0).toFloat().coerceIn(0.05f, 1f)
    val h = (region?.optDouble("height", 1.0) ?: 1.0).toFloat().coerceIn(0.05f, 1f)
    // cx and cy are the region's midpoint as fractions of the image; for example, x 0.25 and width
    // 0.5 give cx 0.5.
    val cx = (region?.optDouble("x", 0.0) ?: 0.0).toFloat() + w / 2f
    val cy = (region?.optDouble("y", 0.0) ?: 0.0).toFloat() + h / 2f
    // Scale so the region fills the bounds, then center the region's midpoint.
    val scale = object : ContentScale {
        // Taking the larger ratio makes the region cover both axes and crops the other. Example: a
        // 1000x1000 source, a 0.5x0.5 region and 200x200 bounds give max(200/500, 200/500) = 0.4,
        // a 400x400 image.
        override fun computeScaleFactor(srcSize: Size, dstSize: Size) =
            max(dstSize.width / (srcSize.width * w), dstSize.height / (srcSize.height * h)).let {
                ScaleFactor(it, it)
            }
    }
    val alignment = object : Alignment {
        // Shifts the scaled image so its point (cx, cy) lands at the centre of space. In the
        // example above, 100 - 400 * 0.5 = -100, so pixels 100..300 of the scaled image show,
        // which is the region 0.25..0.75.
        override fun align(size: IntSize, space: IntSize, layoutDirection: LayoutDirection): IntOffset =
            IntOffset(
                (space.width / 2f - size.width * cx).toInt(),
                (space.height / 2f - size.height * cy).toInt()
            )
    }
    // clipToBounds keeps the scaled image, which is larger than the bounds, from drawing outside
    // them.
    AsyncImage(data, null, modifier = modifier.clipToBounds(), onSuccess = { onReady() }, alignment = alignment, contentScale = scale)
}

/**
 * Edits the crop of a Base64 encoded image in a dialog. zoom, x and y give the region that the
 * confirm button saves, and the same values drive the preview offset.
 */
@Composable
fun CoverRegionEditor(encoded: String, onClose: () -> Unit, onSave: (JSONObject) -> Unit, avatar: Boolean = false) {
    // Keyed on encoded, so a new image restarts at zoom 1 and centred, while the same image keeps
    // its state across recreation. viewport is not saved and is measured again.
    var zoom by rememberSaveable(encoded) { mutableFloatStateOf(1f) }
    var x by rememberSaveable(encoded) { mutableFloatStateOf(.5f) }
    var y by rememberSaveable(encoded) { mutableFloatStateOf(.5f) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    val bytes = remember(encoded) { Base64.decode(encoded, Base64.DEFAULT) }
    // Reads only the image's dimensions into outWidth and outHeight, without decoding pixels.
    val bounds = remember(encoded) { BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) } }
    val ratio = if (avatar) 1f else 16f / 9f
    val source = bounds.outWidth.toFloat() / bounds.outHeight
    // w and h are the region's share of the image width and height at the target ratio. Example: a
    // 4000x3000 photo (source 1.33) as a cover gives w = 1/zoom and h = 0.75/zoom. At zoom 2 that
    // is 0.5 and 0.375, or 2000x1125 pixels, which is 16:9.
    val w = min(1f, ratio / source) / zoom
    val h = min(1f, source / ratio) / zoom
    // x and y place the left and top edge within the free space (1 - w) and (1 - h), from 0 to 1.
    // At zoom 2 in the example above, x 0.5 gives a region x of 0.25.
    val region = json("x" to (1f - w) * x, "y" to (1f - h) * y, "width" to w, "height" to h)
    AlertDialog(onClose, confirmButton = { CoverRegionSaveButton(onSave, region) }, dismissButton = { CoverRegionCancelButton(onClose) }, title = { Text(t(if (avatar) "profile.avatar" else "cover.crop")) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(t(if (avatar) "profile.avatar.hint" else "cover.hint"), style = MaterialTheme.typography.bodyMedium, color = LocalContentColor.current.copy(0.72f))
            // factor is the Crop scale that makes the whole image cover the measured frame at zoom
            // 1. The 1 px floor avoids a zero size before the first measure.
            val factor = ContentScale.Crop.computeScaleFactor(Size(bounds.outWidth.toFloat(), bounds.outHeight.toFloat()), Size(max(1f, viewport.width.toFloat()), max(1f, viewport.height.toFloat())))
            val imageWidth = bounds.outWidth * factor.scaleX * zoom
            val imageHeight = bounds.outHeight * factor.scaleY * zoom
            val viewportWidth = max(1f, viewport.width.toFloat())
            val viewportHeight = max(1f, viewport.height.toFloat())
            // Half of how far the zoomed image overflows the frame on each axis. Zero means that
            // axis can't be panned.
            val horizontalRange = max(0f, (imageWidth - viewportWidth) / 2f)
            val verticalRange = max(0f, (imageHeight - viewportHeight) / 2f)
            BoxWithConstraints(modifier = Modifier, contentAlignment = Alignment.Center) {
                // The frame keeps 12 dp margins on each side. Avatars are square and at most 260
                // dp wide; covers are 16:9.
                val frameWidth = if (avatar) minDp(maxWidth - 24.dp, 260.dp) else maxWidth - 24.dp
                val frameHeight = if (avatar) frameWidth else (frameWidth * 9f / 16f)
                val availableHeight = maxDp(0.dp, maxHeight - 96.dp)
                // Dp divided by Dp gives a plain ratio. The frame shrinks evenly to fit the height
                // left after 96 dp, and never grows.
                val scale = min(1f, availableHeight / frameHeight)
                val displayWidth = frameWidth * scale
                val displayHeight = frameHeight * scale
                // In pixels, as the factor is, so the unmeasured 1 px viewport asks for no zoom.
                val minimumZoom = max(1f, max(viewportWidth / (bounds.outWidth.toFloat() * factor.scaleX), viewportHeight / (bounds.outHeight.toFloat() * factor.scaleY)))
                // Runs after any change of its keys and clamps state back into range. It raises
                // zoom to the minimum and resets x or y to 0.5 on an axis with no slack, which
                // also corrects slider values that are only floored at 1.
                LaunchedEffect(zoom, x, y, minimumZoom, horizontalRange, verticalRange) {
                    if (zoom < minimumZoom) zoom = minimumZoom
                    if (horizontalRange == 0f && x != .5f) x = .5f
                    if (verticalRange == 0f && y != .5f) y = .5f
                }
                Box(
                    Modifier
                        .size(displayWidth, displayHeight)
                        .clip(if (avatar) RoundedCornerShape(percent = 50) else RoundedCornerShape(12.dp))
                        .background(Color.Black)
                        .onSizeChanged { viewport = it }
                        .pointerInput(bounds, viewport, minimumZoom) {
                            // The keys restart this detector when bounds, viewport or minimumZoom
                            // change, so the captured factor and viewport sizes stay current.
                            // zoom, x and y are state and are read fresh on each event.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                val newZoom = (zoom * gestureZoom).coerceAtLeast(minimumZoom)
                                // Ranges are taken at the new zoom, so an axis that has just lost
                                // its slack snaps to the centre.
                                val newImageWidth = bounds.outWidth * factor.scaleX * newZoom
                                val newImageHeight = bounds.outHeight * factor.scaleY * newZoom
                                val newHorizontalRange = max(0f, (newImageWidth - viewportWidth) / 2f)
                                val newVerticalRange = max(0f, (newImageHeight - viewportHeight) / 2f)
                                // Turns pixels dragged into a change of x, scaled by the free
                                // space (1 - w) at the zoom in effect now.
                                val deltaX = (pan.x / viewportWidth) * (1f - min(1f, ratio / source) / zoom)
                                val deltaY = (pan.y / viewportHeight) * (1f - min(1f, source / ratio) / zoom)
                                // Subtracting makes dragging right lower x. Example: a 1000 px
                                // frame, a 100 px pan and w 0.5 at zoom 2 change x by 0.1 * 0.5 =
                                // 0.05, from 0.5 to 0.45.
                                x = if (newHorizontalRange == 0f) .5f else (x - deltaX).coerceIn(0f, 1f)
                                y = if (newVerticalRange == 0f) .5f else (y - deltaY).coerceIn(0f, 1f)
                                // zoom is set last, so the deltas above use the zoom in effect
                                // before this event.
                                zoom = newZoom
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    val density = LocalDensity.current
                    // The image loads at the size of its first layout, so it waits for the measured frame.
                    if (viewportWidth > 1f) AsyncImage(
                        ImageRequest.Builder(LocalPlatformContext.current).data(bytes).build(),
                        null,
                        modifier = with(density) {
                            // requiredSize lets the image exceed the frame, which the parent
                            // clips. The offset shifts x 0 right by half the overflow to show the
                            // left edge, x 1 to the right edge, and 0.5 to the centre. With no
                            // overflow, x is held at 0.5 and the offset is zero.
                            Modifier
                                .requiredSize(imageWidth.toDp(), imageHeight.toDp())
                                .offset(((0.5f - x) * (imageWidth - viewportWidth)).toDp(), ((0.5f - y) * (imageHeight - viewportHeight)).toDp())
                        }
                    )
                }
            }
            // The slider spans zoom 1..6 and floors at 1. The effect above then lifts zoom to
            // minimumZoom when that is higher.
            Slider(zoom, { newZoom -> zoom = newZoom.coerceAtLeast(1f) }, valueRange = 1f..6f, colors = SliderDefaults.colors(activeTrackColor = Color(0xff0f4cd8)))
        }
    })
}
