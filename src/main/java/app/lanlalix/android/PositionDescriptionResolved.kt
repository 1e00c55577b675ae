package app.lanlalix.android

import android.content.Context
import java.util.Locale
import org.json.JSONObject

// Resolves the position's address in the given locale.
suspend fun positionDescriptionResolved(context: Context, position: JSONObject, locale: Locale): String? {
    // The locale is passed through unchanged, so callers choose the result's language.
    return PositionAddress.resolve(context, position, locale)
}
