/*
 * Picks a city's display label for a locale from a JSON object keyed by language tag; for Chinese
 * it prefers keys in the requested script, and otherwise converts a label written in the other
 * script.
 */
package app.lanlalix.android

import android.icu.text.Transliterator
import android.os.Build
import java.util.Locale
import org.json.JSONObject

fun cityLocalizedLabel(labels: JSONObject?, locale: Locale): String? {
  labels ?: return null
  if (locale.language != "zh") return labels.firstLabel(locale.language)
  // A zh locale counts as traditional by Hant script or by a TW, HK or MO region, so zh-CN and
  // zh-SG both take the simplified keys.
  val traditional = locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO")
  val exact = if (traditional) labels.firstLabel("zh-Hant", "zh-TW", "zh-HK")
  else labels.firstLabel("zh-Hans", "zh-CN")
  if (exact != null) return exact
  val fallback = if (traditional) labels.firstLabel("zh", "zh-CN", "zh-Hans")
  else labels.firstLabel("zh", "zh-TW", "zh-Hant", "zh-HK")
  if (fallback == null) return null
  // Convert the other Chinese script where the platform transliterator exists.
  return if (Build.VERSION.SDK_INT < 29) fallback
  else Transliterator.getInstance(
    if (traditional) "Simplified-Traditional" else "Traditional-Simplified"
  ).transliterate(fallback)
}

private fun JSONObject.firstLabel(vararg keys: String) = keys.firstNotNullOfOrNull { key ->
  str(key)?.takeIf { it.isNotBlank() }
}
