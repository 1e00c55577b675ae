/*
 * Opens the system share chooser with a URL sent as plain text.
 */
package app.lanlalix.android

import android.content.Context
import android.content.Intent

fun share(context: Context, url: String) = context.startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
        null,
    ),
)
