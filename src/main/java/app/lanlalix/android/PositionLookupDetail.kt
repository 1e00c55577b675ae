package app.lanlalix.android

import android.content.Context
import org.json.JSONObject

// Looks up the details for a picked place.
suspend fun positionLookupDetail(context: Context, id: String): JSONObject? {
    // The string goes through unchanged; any null result comes from the lookup itself.
    return PlaceLookup.detail(context, id)
}
