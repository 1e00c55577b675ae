package app.lanlalix.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage

/** A server image by path or URL, cropped to fill [modifier]; a blank path shows nothing. */
@Composable
fun ObimImage(path: String, modifier: Modifier = Modifier, contentDescription: String? = null) {
    if (path.isBlank()) return
    val api = (LocalContext.current.applicationContext as LanlaLixApplication).repository.api
    AsyncImage(api.url(path), contentDescription, modifier, contentScale = ContentScale.Crop)
}
