/*
 * Passes the request straight to locate and returns its record or null.
 */
package app.lanlalix.android

import android.content.Context
import org.json.JSONObject

internal suspend fun requestLocation(context: Context): JSONObject? = locate(context)
