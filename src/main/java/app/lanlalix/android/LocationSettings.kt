/*
 * Opens the system location-services or app-details settings screen. It returns false instead of
 * throwing when no activity handles the intent or the launch is refused.
 */
package app.lanlalix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object LocationSettings {
    fun services(context: Context) = launch(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

    fun appPermissions(context: Context) = launch(
        context,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
    )

    private fun launch(context: Context, intent: Intent): Boolean = try {
        // NEW_TASK is needed because the given context may not be an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}
