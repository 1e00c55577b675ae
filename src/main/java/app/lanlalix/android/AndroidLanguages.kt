/*
 * Keeps the user's language choice as a tag in the "appearance" preferences, where blank means
 * follow the system. locale and wrap read that tag, and change writes it and restarts the
 * surrounding activity so the new tag takes effect.
 */
package app.lanlalix.android

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object AndroidLanguages {
    val supported = listOf("zh-Hans", "zh-Hant", "en", "ja", "es", "th")

    fun selected(context: Context) =
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("language", "") ?: ""

    /**
     * Blank or unknown stored tags fall back to the first system locale.
     */
    fun locale(context: Context): Locale = selected(context)
        .takeIf { it in supported }
        ?.let(Locale::forLanguageTag)
        ?: context.resources.configuration.locales[0]

    fun wrap(context: Context): Context {
        val tag = selected(context)
        // wrap does not check supported, so any non-blank stored tag is applied.
        if (tag.isBlank()) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return context.createConfigurationContext(configuration)
    }

    fun change(context: Context, tag: String) {
        // An unsupported tag throws before anything is stored.
        require(tag.isBlank() || tag in supported)
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit()
            .putString("language", tag)
            .apply()
        var current = context
        // Unwraps nested wrappers; a context with no activity underneath is saved but not
        // recreated.
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        (current as? Activity)?.recreate()
    }
}
