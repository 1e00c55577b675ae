/*
 * Builds the sign-in welcome screen and the locale helpers it uses for fonts, language labels and
 * legal page addresses. The screen shows a full-bleed photo under a dark gradient, a header with
 * the language picker, a headline, the sign-in buttons and the legal links. LoginScreen fetches
 * the available sign-in methods and an optional remote welcome photo once on entry. The buttons'
 * enabled state and the unavailable notice follow from that fetched map. termsUrl derives its page
 * name from privacyUrl's result, so both links share one locale-to-page mapping.
 */
package app.lanlalix.android

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject
import java.util.Locale

/**
 * Chinese and Thai headlines use the sans-serif family and every other language gets serif, so
 * zh-TW gives SansSerif and fr gives Serif.
 */
fun welcomeHeadlineFamily(locale: Locale): GenericFontFamily = if (locale.language in listOf("zh", "th")) FontFamily.SansSerif else FontFamily.Serif

/**
 * Chinese picks between Traditional and Simplified labels, and any other language shows its
 * upper-cased code. For example, zh-HK gives 繁體, zh-CN gives 简体 and pt-BR gives PT.
 */
fun languageShortName(locale: Locale): String = if (locale.language == "zh") {
    // Traditional is chosen by the Hant script or by a TW, HK or MO region, so zh-Hant-CN still
    // counts as Traditional.
    if (locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO")) "繁體" else "简体"
} else locale.language.uppercase(Locale.ROOT)

@Composable
fun LanguagePicker(onPhoto: Boolean = false, showIcon: Boolean = true, fullName: Boolean = false, modifier: Modifier = Modifier) {
    // Whether the dropdown is expanded; it is local to this picker and resets when the picker
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    Box {
        // With fullName the label is the locale's display name in its own language (es-ES reads
        // "español (España)"); otherwise it is the short form from languageShortName.
        TextButton(onClick = { open = true }, modifier = modifier.testTag("welcome.language")) {
            // White tint and text are used when the picker sits over the welcome photo, and the
            // primary theme color elsewhere.
            if (showIcon) { Icon(Icons.Outlined.Language, contentDescription = t("language"), modifier = Modifier.size(18.dp), tint = if (onPhoto) Color.White else MaterialTheme.colorScheme.primary) }
            Text(
                (if (showIcon) " " else "") + if (fullName) configuration.locales[0].getDisplayName(configuration.locales[0]) else languageShortName(configuration.locales[0]),
                color = if (onPhoto) Color.White else MaterialTheme.colorScheme.primary,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The device-following entry is offered first, before the supported tags, and it
            // closes the menu like every other item.
            DropdownMenuItem(text = { Text("Follow device") }, onClick = { open = false; AndroidLanguages.change(context, "") })
            AndroidLanguages.supported.forEach { tag ->
                val label = when(tag) { "en" -> "English"; "zh-Hans" -> "简体中文"; "zh-Hant" -> "繁體中文"; "ja" -> "日本語"; "es" -> "Español"; else -> "ไทย" }
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; AndroidLanguages.change(context, tag) })
            }
        }
    }
}

fun privacyUrl(context: Context): String {
    // Only the first configured locale decides the page.
    val locale = context.resources.configuration.locales[0]
    // Simplified Chinese is served at the privacy root
    val page = when (locale.language) {
        "zh" -> if (locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO")) "zh-Hant.html" else ""
        "ja", "es", "th" -> "${locale.language}.html"; else -> "en.html"
    }
    // Examples: ja gives ja.html, zh-TW gives zh-Hant.html, zh-CN gives the bare privacy path, and
    // fr falls back to en.html.
    return "https://viewpoint.example/privacy/$page"
}

/**
 * Takes the last path segment of the privacy address and strips .html, so ja becomes
 * terms-ja.html. For Simplified Chinese the privacy address ends in a slash, the segment is blank,
 * and ifBlank supplies zh-Hans, giving terms-zh-Hans.html.
 */
fun termsUrl(context: Context): String = "https://viewpoint.example/privacy/terms-${privacyUrl(context).substringAfterLast('/').removeSuffix(".html").ifBlank { "zh-Hans" }}.html"

@Composable
fun LoginScreen(model: LanlaLixModel) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Holds the server's sign-in method flags. It stays an empty object if the fetch fails, so
    // optBoolean returns false and both buttons remain disabled.
    var methods by remember { mutableStateOf(JSONObject()) }
    // Set after the methods request finishes whether or not it succeeded, so the unavailable
    // notice cannot flash before the request is made.
    var methodsChecked by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<String?>(null) }
    var author by remember { mutableStateOf("Sam Carter") }
    // Saveable, so the email dialog stays open across state restoration, while the other values
    // here start over.
    var emailOpen by rememberSaveable { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once each time the screen enters composition. Methods come
    // first, and the photo request cannot block the buttons.
    LaunchedEffect(Unit) {
        runCatching { methods = model.repo.authMethods() }
        methodsChecked = true
        runCatching {
            val welcome = model.repo.api.request("/api/public/welcome-photo")
            // The author is set before the photo address, and only a response carrying an id
            // replaces either value. On any failure the photo stays null and the bundled image is
            // shown.
            if (welcome.has("id")) { author = welcome.str("author"); photo = model.repo.api.url("/api/public/welcome-photos/${model.repo.segment(welcome.getString("id"))}/image") }
        }
    }
    Box(Modifier.fillMaxSize().testTag("welcome.screen")) {
        // A null photo loads the bundled drawable, which is also the placeholder and error image,
        // so the background never goes blank.
        AsyncImage(
            photo ?: R.drawable.welcome_dome, contentDescription = null, modifier = Modifier.fillMaxSize(),
            placeholder = painterResource(R.drawable.welcome_dome), error = painterResource(R.drawable.welcome_dome),
            onSuccess = { loaded = photo != null },
            onError = { loaded = false },
            contentScale = ContentScale.Crop,
        )
        // The black overlay is 55% at the top, thins to 5% at 30% of the height, then turns a dark
        // blue-grey at 82% by 58% and becomes opaque from 80% down.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(.55f), .3f to Color.Black.copy(.05f), .58f to Color(0xFF0B1117).copy(.82f), .8f to Color(0xFF0B1117))))
        // Insets and keyboard padding keep the content clear of system bars and the on-screen
        // keyboard.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 28.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Image(painterResource(R.drawable.brand_icon), contentDescription = null, modifier = Modifier.width(28.dp).height(38.dp), contentScale = ContentScale.Fit)
                LanguagePicker(onPhoto = true)
            }
            // The weighted, scrollable column takes the space under the header. Bottom arrangement
            // pins the content low when it fits, and it scrolls when it does not, such as with the
            // keyboard up.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 32.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(
                    t("welcome.eyebrow"),
                    color = Color(0xFFF5BD70), fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                    letterSpacing = if (LocalConfiguration.current.locales[0].language == "th") 0.sp else 1.1.sp,
                )
                Image(
                    painterResource(R.drawable.brand_wordmark), contentDescription = "LanlaLix",
                    modifier = Modifier.padding(top = 22.dp).widthIn(max = 290.dp).fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    t("welcome.headline"), color = Color.White, fontFamily = welcomeHeadlineFamily(LocalConfiguration.current.locales[0]), fontSize = 36.sp,
                    lineHeight = 44.sp, letterSpacing = 0.sp, fontWeight = FontWeight.Normal,
                    modifier = Modifier.padding(top = 22.dp).testTag("welcome.headline"),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
                Text(t("welcome.subtitle"), color = Color.White.copy(.65f), modifier = Modifier.padding(top = 22.dp), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(24.dp))
                Button(
                    { model.action { loginWithGoogle(model, activity) } },
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !model.busy && methods.optBoolean("google") && BuildConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(Color.White, Color.Black, Color.White.copy(.35f), Color.Black.copy(.6f)),
                ) { Icon(Icons.Default.AccountCircle, null, Modifier.size(18.dp)); Text(" Google", fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(10.dp))
                Button(
                    { emailOpen = true }, Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("welcome.email"),
                    enabled = !model.busy && methods.optBoolean("email_login"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(Color.White, Color.Black, Color.White.copy(.35f), Color.Black.copy(.6f)),
                ) { Icon(Icons.Default.Email, null, Modifier.size(18.dp)); Text(" ${t("android.email_continue")}") }
                // Shown only after the methods check, and only when neither the Google nor the
                // email flag is true.
                if (methodsChecked && !methods.optBoolean("google") && !methods.optBoolean("email_login")) {
                    Text(t("android.auth_unavailable"), color = Color.White.copy(.8f), modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodySmall)
                }
                Text(t("login.disclosure"), color = Color.White.copy(.7f), modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Both legal links compute their address at click time from the current
                    // locale.
                    TextButton({ external(context, privacyUrl(context)) }, contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) { Text(t("privacy_policy"), color = Color.White, style = MaterialTheme.typography.bodySmall) }
                    TextButton({ external(context, termsUrl(context)) }, contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) { Text(t("terms_of_service"), color = Color.White, style = MaterialTheme.typography.bodySmall) }
                }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        "Viewpoint.example", color = Color.White.copy(.65f), style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clickable { external(context, "https://viewpoint.example") },
                    )
                    Spacer(Modifier.weight(1f))
                    // The fetched author is credited only once its photo has actually loaded;
                    // otherwise the credit falls back to the default name.
                    Text("© ${if (loaded) author else "Sam Carter"}", color = Color.White.copy(.65f), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 200.dp))
                }
            }
        }
    }
    // The dialog is composed outside the background Box, receives the same methods map, and clears
    // the flag on close.
    if (emailOpen) EmailAuthentication(model, methods) { emailOpen = false }
}
