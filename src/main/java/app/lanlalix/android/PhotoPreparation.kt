/*
 * Decodes photo files into bitmaps whose longest side is held to a limit and writes them back out
 * as quality-95 JPEG. resize decodes at up to 6000 px and refuses images with alpha or with a gain
 * map lost in decoding. It then tries descending size caps, copying EXIF each time, and returns
 * the first file of at most 5,000,000 bytes whose HDR state, color space and chosen capture tags
 * match the source. display writes one 2560 px JPEG with no checks. decode serves both, and also
 * re-reads resize output for verification.
 */
package app.lanlalix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object PhotoPreparation {
    /**
     * Scales during decode on API 28 and later: an 8000x6000 file with max 6000 gets scale 0.75
     * and decodes to 6000x4500. Older versions subsample by an integer factor and rotate by hand
     * from EXIF.
     */
    internal fun decode(file: File, max: Int): Bitmap =
        if (Build.VERSION.SDK_INT >= 28)
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                val scale = min(1.0, max.toDouble() / max(info.size.width, info.size.height))
                // Asks for a software-backed bitmap rather than a hardware one.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                if (scale < 1.0)
                    decoder.setTargetSize(
                        max(1, (info.size.width * scale).toInt()),
                        max(1, (info.size.height * scale).toInt()),
                    )
            }
        else {
            // The first pass reads only dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // Throws IllegalArgumentException when the header gives no usable size.
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            var options = BitmapFactory.Options().apply {
                // Integer division: 12000/6000 gives 2, but 8000/6000 gives 1, so that image is
                // decoded at full 8000 px.
                inSampleSize = max(1, max(bounds.outWidth, bounds.outHeight) / max)
            }
            val bitmap = BitmapFactory.decodeFile(file.path, options) ?: throw DraftFailure("photo.error")
            // Unreadable EXIF falls back to normal orientation, leaving pixels as decoded.
            val orientation = runCatching {
                ExifInterface(file).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            // NORMAL and unrecognized values leave the identity matrix.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE ->
                {
                    // Transpose is a 90° rotation followed by a horizontal mirror; transverse does
                    // the same from -90°.
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 ->
                    matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE ->
                {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 ->
                    matrix.setRotate(-90f)
            }
            // With an identity matrix over the whole bitmap, createBitmap can hand back the same
            // instance, so the source is recycled only when a new bitmap came out.
            val normalized = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            if (normalized != bitmap)
                bitmap.recycle()
            normalized
        }

    /**
     * Always false below API 34.
     */
    private fun hdr(bitmap: Bitmap) = Build.VERSION.SDK_INT >= 34 && bitmap.hasGainmap()

    /**
     * Copies every public String TAG_ constant found on ExifInterface by reflection, skips the
     * reserved set, then writes orientation 1 and the new size. It returns untouched if the source
     * EXIF cannot be read, and it ignores per-tag write failures.
     */
    private fun copyExif(source: File, target: File, width: Int, height: Int) {
        val input = runCatching { ExifInterface(source) }.getOrNull() ?: return
        val output = ExifInterface(target)
        val reserved = setOf(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_PIXEL_X_DIMENSION,
            ExifInterface.TAG_PIXEL_Y_DIMENSION,
            "Xmp",
            ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT,
            ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH,
        )
        ExifInterface::class.java.fields.filter {
            it.name.startsWith("TAG_") && it.type == String::class.java
        }.forEach { field ->
            val tag = field.get(null) as String
            if (tag !in reserved)
                input.getAttribute(tag)?.let { runCatching { output.setAttribute(tag, it) } }
        }
        // The written pixels already carry the decoded orientation, so readers must not rotate
        // them again.
        output.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
        output.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width.toString())
        output.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height.toString())
        output.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, width.toString())
        output.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, height.toString())
        output.saveAttributes()
    }

    /**
     * Exact string equality comes first. Exposure, f-number and 35 mm focal length are compared
     * numerically within a relative 1e-6, floored at 1e-12: 1/125 s allows 8e-9. GPS is compared
     * through latLong within 1e-7 degrees. Any other mismatch fails.
     */
    private fun sameCaptureValue(before: ExifInterface, after: ExifInterface, tag: String): Boolean {
        if (before.getAttribute(tag) == after.getAttribute(tag))
            return true
        if (tag in setOf(
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_F_NUMBER,
                ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM
            )
        ) {
            val expected = before.getAttributeDouble(tag, Double.NaN)
            val actual = after.getAttributeDouble(tag, Double.NaN)
            // The NaN default makes a missing or unparsable value count as different.
            return expected.isFinite() && actual.isFinite() &&
                abs(expected - actual) <= max(1e-12, abs(expected) * 1e-6)
        }
        if (tag !in setOf(ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE))
            return false
        // latLong is null unless both coordinates parse.
        val expected = before.latLong ?: return false
        val actual = after.latLong ?: return false
        return expected.indices.all { abs(expected[it] - actual[it]) <= 1e-7 }
    }

    fun resize(source: File, target: File): File {
        // When this is null, the capture-tag comparison below is skipped entirely.
        val original = runCatching { ExifInterface(source) }.getOrNull()
        // Look for gain-map markers in the file header to detect HDR originals.
        val originalHasGainMap = source.inputStream().use {
            // Reads at most 256 KiB in one read call. An empty file returns -1, which maxOf clamps
            // to 0. ISO-8859-1 maps each byte to one char, so byte markers can be searched as
            // text.
            val buffer = ByteArray(minOf(256 * 1024, source.length().toInt()))
            val count = it.read(buffer)
            val metadata = String(buffer, 0, maxOf(0, count), Charsets.ISO_8859_1)
            metadata.contains("hdr-gain-map") || "hdrgm:" in metadata || "21496" in metadata
        }
        val bitmap = decode(source, 6000)
        return try {
            // Refused because JPEG cannot store transparency.
            if (bitmap.hasAlpha())
                throw DraftFailure("photos.adjustUnavailable")
            // A gain map present in the file but absent after decoding would be silently dropped,
            // so the photo is refused instead.
            if (originalHasGainMap && !hdr(bitmap))
                throw DraftFailure("photos.adjustUnavailable")
            // Larger caps come first. A 4000x3000 bitmap is unchanged under 6000, 5120 and 4096,
            // so those three attempts are identical.
            for (maximum in listOf(6000, 5120, 4096, 3200, 2560, 2048)) {
                val scale = min(1.0, maximum.toDouble() / max(bitmap.width, bitmap.height))
                val width = max(1, (bitmap.width * scale).toInt())
                val height = max(1, (bitmap.height * scale).toInt())
                val output = Bitmap.createScaledBitmap(bitmap, width, height, true)
                try {
                    target.outputStream().use {
                        check(output.compress(Bitmap.CompressFormat.JPEG, 95, it))
                    }
                    // Must run after compress, because it rewrites the EXIF of the file just
                    // written.
                    copyExif(source, target, output.width, output.height)
                    // The size is measured with EXIF included. An oversize file moves to the next
                    // cap, and exhausting every cap reaches the throw below.
                    if (target.length() > 5_000_000)
                        continue
                    // A small decode is enough because only HDR state and color space are
                    // compared.
                    val decodedOutput = decode(target, 512)
                    try {
                        if (hdr(bitmap) != hdr(decodedOutput) ||
                            bitmap.colorSpace != decodedOutput.colorSpace
                        )
                            throw DraftFailure("photos.adjustUnavailable")
                    } finally {
                        decodedOutput.recycle()
                    }
                    val exactTags = listOf(
                        "DateTimeOriginal",
                        "Make",
                        "Model",
                        "LensModel",
                        ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                        ExifInterface.TAG_F_NUMBER,
                        ExifInterface.TAG_EXPOSURE_TIME,
                        ExifInterface.TAG_GPS_LATITUDE,
                        ExifInterface.TAG_GPS_LONGITUDE,
                    )
                    val exported = ExifInterface(target)
                    // Only tags the original actually has are required to survive.
                    for (tag in exactTags) {
                        if (original?.getAttribute(tag) != null &&
                            !sameCaptureValue(original, exported, tag)
                        )
                            throw DraftFailure("photos.adjustUnavailable")
                    }
                    return target
                } finally {
                    if (output != bitmap)
                        output.recycle()
                }
            }
            throw DraftFailure("photos.adjustUnavailable")
        } catch (error: Exception) {
            target.delete()
            throw error
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Unlike resize, there is no size loop, no EXIF copy and no target deletion on failure.
     */
    fun display(source: File, target: File): File {
        val bitmap = decode(source, 2560)
        try {
            target.outputStream()
                .use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        } finally {
            bitmap.recycle()
        }
        return target
    }
}
