/*
 * Measures two cache folders under filesDir by summing the length of every regular file beneath
 * each, including subfolders. A missing folder adds nothing and gives zero.
 */
package app.lanlalix.android

import android.content.Context
import java.io.File

fun settingsDetailMeasureCaches(
    context: Context,
    imageBytes: androidx.compose.runtime.MutableLongState,
    weatherBytes: androidx.compose.runtime.MutableLongState,
) {
    // Coil's on-disk image cache.
    imageBytes.longValue =
        File(context.filesDir, "media-cache").walkTopDown()
            .filter { it.isFile }.sumOf { it.length() }
    // Cached weather conditions.
    weatherBytes.longValue =
        File(context.filesDir, "conditions-cache").walkTopDown()
            .filter { it.isFile }.sumOf { it.length() }
}
