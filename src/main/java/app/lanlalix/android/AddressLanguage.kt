/*
 * Chooses the language an address should be shown in and hides an address whose script would not
 * fit that choice. country finds the point's two-letter region, and locale maps that region to a
 * local language only when the app already uses that language, otherwise English. fallback joins
 * the two and returns either the stored address or an empty string.
 */
package app.lanlalix.android

import android.content.Context
import org.json.JSONObject
import java.util.Locale

object AddressLanguage {
    fun locale(country: String, app: Locale): Locale {
        val region = country.uppercase(Locale.ROOT)
        return when {
            // The region only decides whether Chinese applies; the script comes from the app
            // locale, so app zh-TW with region CN gives zh-Hant.
            app.language == "zh" && region in setOf("CN", "HK", "TW", "MO") -> {
                val traditional = "Hant" == app.script || app.country in setOf("TW", "HK", "MO")
                Locale.forLanguageTag(if (traditional) "zh-Hant" else "zh-Hans")
            }
            app.language == "ja" && region == "JP" -> Locale.JAPANESE
            app.language == "th" && region == "TH" -> Locale.forLanguageTag("th")
            app.language == "es" && region in SPANISH -> Locale.forLanguageTag("es")
            else -> Locale.ENGLISH
        }
    }

    fun country(context: Context, point: JSONObject): String {
        val field = str(point, "country_code")
            .ifBlank { str(point, "city_key").substringBefore('|') }
        // A city_key such as "JP|x" yields "JP"; a value whose length is not exactly two is
        // ignored and the coordinates are tried, and with no nearest city the result is empty.
        return if (field.length == 2) field.uppercase(Locale.ROOT)
        else if (validPosition(point))
            Cities.nearest(context, point.getDouble("latitude"), point.getDouble("longitude"))
                ?.let { str(it, "country") } ?: ""
        else ""
    }

    fun fallback(context: Context, point: JSONObject, app: Locale): String {
        val address = str(point, "address")
        // CJK ideographs, kana or Thai script cannot be shown in an English address.
        val cjk = address.any { it in '\u3400'..'\u9fff' || it in '\u3040'..'\u30ff' || it in '\u0e00'..'\u0e7f' }
        // For example, a Japanese app locale and a US point resolve to English, so a Japanese
        // address is returned as "".
        return if (locale(country(context, point), app).language == "en" && cjk) "" else address
    }

    private val SPANISH = setOf(
        "ES", "MX", "AR", "BO", "CL", "CO", "CR", "CU", "DO", "EC", "SV", "GQ", "GT",
        "HN", "NI", "PA", "PY", "PE", "PR", "UY", "VE"
    )
}
