/*
 * Displays authored text, swapping in a translation from an optional store supplied through a
 * composition local and falling back to the source string. AuthoredText derives a language code
 * from the app locale, reads any stored translation under a "language|value" key and asks the
 * store to request one. When the shown translation came from the "google" provider and differs
 * from the source, it adds a clickable attribution image below the text.
 */
package app.lanlalix.android

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Defaults to null, so AuthoredText without a provider skips lookup and request and shows the
 * source text.
 */
val LocalContentTranslations = staticCompositionLocalOf<ContentTranslations?> { null }

/** Maps the app locale to a translation language code, falling back to English when unsupported. */
fun translationLanguage(context: Context): String {
    val locale = AndroidLanguages.locale(context)
    return if (locale.language == "zh") {
        // For example, zh with country TW gives zh-Hant, while zh with country CN and no Hant
        // script gives zh-Hans.
        if (locale.script == "Hant" || listOf("TW", "HK", "MO").contains(locale.country)) "zh-Hant" else "zh-Hans"
    } else {
        AndroidLanguages.supported.firstOrNull { it == locale.language } ?: "en"
    }
}

@Composable
fun AuthoredText(
    value: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {}
) {
    val store = LocalContentTranslations.current
    val context = LocalContext.current
    val language = translationLanguage(context)
    // The key joins language and source text, for example "fr|Hello"; the providers lookup below
    // uses the same key.
    val translated = store?.values?.get("$language|$value")
    // Runs after composition and again whenever the text, language or store changes; the Text
    // shows only what the store already holds.
    LaunchedEffect(value, language, store) { store?.request(value, language) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = translated ?: value,
            color = color,
            maxLines = maxLines,
            overflow = overflow,
            onTextLayout = onTextLayout,
            style = style
        )
        // Credit is shown only for a translation that actually differs from the source text.
        val provider = if (translated != null && translated != value) store?.providers?.get("$language|$value") else null
        // Only "google" has a credit; any other provider, or null, adds nothing under the text.
        when (provider) {
            "google" -> {
                // White content colour is treated like a dark background, so the white logo stays
                // visible.
                val dark = isSystemInDarkTheme() || color == Color.White
                Image(
                    painter = painterResource(if (dark) R.drawable.google_translate_white else R.drawable.google_translate_color),
                    contentDescription = t("translation.credit"),
                    modifier = Modifier
                        .size(width = 122.dp, height = 16.dp)
                        .clickable { external(context, "https://translate.google.com") }
                )
            }
        }
    }
}
