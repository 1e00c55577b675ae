/*
 * Builds the crop controls of a cover-region editor, its save and cancel buttons, and a function
 * that turns a chosen region into an avatar image. The caller owns the zoom, left, top and
 * viewport states. The preview writes its size into viewport on every layout change, while
 * gestures and three sliders write to the same zoom, left and top values. croppedAvatar reads only
 * the fractional x, y, width and height of a JSON region and does not depend on the editor state.
 */
package app.lanlalix.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import org.json.JSONObject
import java.io.ByteArrayOutputStream

@Composable
private fun CoverRegionCropControls(
    image: ByteArray,
    content: JSONObject,
    ratio: Float,
    circular: Boolean,
    encoded: String,
    zoom: MutableFloatState,
    base: Float,
    left: MutableFloatState,
    top: MutableFloatState,
    viewport: MutableState<IntSize>,
) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The handler is rebuilt when base, ratio or one of the state objects changes.
            // Viewport is passed as a state object rather than a key, so the handler can read its
            // latest size.
            val gesture = remember(base, ratio, zoom, left, top) {
                CoverRegionPanZoomHandler(ratio, base, zoom, viewport, left, top)
            }
            // The pointer input is keyed on the encoded image, so gesture handling restarts when a
            // different image is loaded.
            RegionImage(
                image,
                content,
                Modifier
                    .testTag("crop-preview")
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .then(if (circular) Modifier.clip(CircleShape) else Modifier)
                    .onSizeChanged { viewport.value = it }
                    .pointerInput(encoded, gesture),
            )
            Text(t("cover.instructions"))
            Text(t("android.crop_zoom"), style = MaterialTheme.typography.bodySmall)
            // Zoom is limited to 1..3, while the left and top sliders use the default 0..1 range
            // as fractions.
            Slider(zoom.value, { zoom.value = it }, valueRange = 1f..3f)
            Text(t("android.crop_horizontal"), style = MaterialTheme.typography.bodySmall)
            Slider(left.value, { left.value = it })
            Text(t("android.crop_vertical"), style = MaterialTheme.typography.bodySmall)
            Slider(top.value, { top.value = it })
        }
}

@Composable
internal fun CoverRegionSaveButton(
    onSave: (JSONObject) -> Unit,
    region: JSONObject,
) {
        TextButton({ onSave(region) }) { Text(t("action.save")) }
}

@Composable
internal fun CoverRegionCancelButton(onClose: () -> Unit) {
        TextButton(onClose) { Text(t("action.cancel")) }
}

// Crops the square region out of the encoded image and returns it as a 512x512 JPEG in Base64.
fun croppedAvatar(encoded: String, region: JSONObject): String {
    val bytes = Base64.decode(encoded, Base64.DEFAULT)
    val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    // The fraction is clamped to a valid pixel index, so width 1000 gives x 0.25 → 250 and x 1.2 →
    // 999.
    val left = (original.width * region.getDouble("x")).toInt().coerceIn(0, original.width - 1)
    val top = (original.height * region.getDouble("y")).toInt().coerceIn(0, original.height - 1)
    // The side keeps the square inside the bitmap. For example, 1000x800 with x, y 0.5 and width,
    // height 0.6 gives candidates 600, 480, 500 and 400, so the side is 400.
    val side = minOf(
        (original.width * region.getDouble("width")).toInt(),
        (original.height * region.getDouble("height")).toInt(),
        original.width - left,
        original.height - top,
    ).coerceAtLeast(1)
    // When the crop covers the whole bitmap, createBitmap can return the source itself, which is
    // why the finally block compares by identity.
    val cropped = Bitmap.createBitmap(original, left, top, side, side)
    val output = Bitmap.createScaledBitmap(cropped, 512, 512, true)
    return try {
        val stream = ByteArrayOutputStream()
        output.compress(Bitmap.CompressFormat.JPEG, 92, stream)
        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    } finally {
        // Each bitmap is recycled only if it is a distinct object, so no shared bitmap is freed
        // early.
        if (output !== cropped) output.recycle()
        if (cropped !== original) cropped.recycle()
        original.recycle()
    }
}
