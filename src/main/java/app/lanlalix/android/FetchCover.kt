/*
 * Downloads the image at coverPath on the IO dispatcher and Base64-encodes it. It then stores the
 * text in cover and sets crop to true.
 */
package app.lanlalix.android

import android.util.Base64
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun fetchCover(
    model: LanlaLixModel,
    coverPath: String,
    cover: MutableState<String?>,
    crop: MutableState<Boolean>,
) {
    val encoded = withContext(Dispatchers.IO) {
        // A non-successful response throws ApiFailure with invalid_cover, leaving cover and crop
        // untouched.
        model.repo.api.http.newCall(
            Request.Builder().url(
                model.repo.api.url(
                    coverPath,
                ),
            ).build(),
        ).execute().use { response ->
            if (!response.isSuccessful) throw ApiFailure(
                response.code,
                "invalid_cover",
            )
            // A missing body fails checkNotNull and an image over 5,000,000 bytes fails require.
            // Both throw before any state changes.
            checkNotNull(response.body).bytes().let {
                    image ->
                require(image.size <= 5_000_000)
                // NO_WRAP keeps the output free of line breaks.
                Base64.encodeToString(image, Base64.NO_WRAP)
            }
        }
    }
    cover.value = encoded
    crop.value = true
}
