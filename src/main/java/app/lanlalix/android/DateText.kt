package app.lanlalix.android

import android.content.Context
import android.text.format.DateFormat
import java.time.Instant
import java.util.Date

/**
 * A server time (an ISO instant or epoch seconds) as the device's date and time; blank stays
 * blank and text that is neither shows as given.
 */
fun Context.dateText(value: String): String {
    if (value.isBlank()) return ""
    val millis = value.toLongOrNull()?.times(1000) ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() ?: return value
    return DateFormat.getMediumDateFormat(this).format(Date(millis)) + " " + DateFormat.getTimeFormat(this).format(Date(millis))
}
