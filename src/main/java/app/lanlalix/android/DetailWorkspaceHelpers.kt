/*
 * Extension functions read like and save state from the model's cached library JSON, and
 * refreshLibrary replaces that cache, so the checks see only the last fetched copy. Two formatters
 * prepare display text.
 */
package app.lanlalix.android

import android.content.Context
import android.icu.text.CompactDecimalFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

// Top-level helpers for the detail workspace: whether an item is liked or saved, refreshing the
// cached library, formatting compact counts, and building a capture date label.
fun LanlaLixModel.isLiked(kind: String, id: String) = library.strings(if(kind=="photo")"liked_photo_ids" else "liked_spot_ids").contains(id)
/**
 * Matching both kind and target_id keeps a photo and a spot sharing an id apart.
 */
fun LanlaLixModel.isSaved(kind: String, id: String) = library.objects("favorites").any { it.str("kind")==kind && it.str("target_id")==id }
/**
 * If the request fails, the old library stays.
 */
suspend fun LanlaLixModel.refreshLibrary() { library = repo.api.request("/api/my/library?lightweight=true") }

fun compactCount(context: Context, value: Int): String {
    val locale = context.resources.configuration.locales[0]
    // Negative counts show as zero; in English, 1200 becomes "1.2K".
    return CompactDecimalFormat.getInstance(locale, CompactDecimalFormat.CompactStyle.SHORT)
        .format(value.coerceAtLeast(0))
}

// Prefers the local capture string (date or date-time), falling back to the epoch seconds value.
fun captureDateText(item: JSONObject, asset: JSONObject = item, locale: Locale): String {
    val local = asset.str("capture_local").ifBlank { item.str("capture_local") }
    // The asset's value wins, the item's is the fallback, and 0 if neither has one.
    val timestamp = asset.optLong("captured_at", item.optLong("captured_at"))
    val date = runCatching {
        // A ten-character value is read as a date at midnight, anything else as an ISO date-time;
        // a parse failure falls to the timestamp.
        if (local.length == 10) LocalDate.parse(local).atStartOfDay() else LocalDateTime.parse(local)
    }.getOrNull() ?: timestamp.takeIf { it > 0 }?.let {
        Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDateTime()
    } ?: return ""
    val datePart = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(date)
    val timePart = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).format(date)
    // A 00:00 time is dropped, so date-only values and true midnight captures both show just the
    // date.
    return if (date.hour == 0 && date.minute == 0) datePart else "$datePart · $timePart"
}
