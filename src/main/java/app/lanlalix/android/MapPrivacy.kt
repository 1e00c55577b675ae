/*
 * Tracks map consent: an observable flag asking for the prompt, and the user's answer persisted in
 * preferences.
 */
package app.lanlalix.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object MapPrivacy {
    var requested by mutableStateOf(false)
        private set

    fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("map-consent", Context.MODE_PRIVATE)
    fun accepted(context: Context): Boolean = preferences(context).getBoolean("accepted", false)
    /**
     * A first choice is needed only when neither a decision flag nor an accepted value is stored.
     */
    fun needsFirstChoice(context: Context): Boolean = !preferences(context).getBoolean("decision_recorded", false) && !preferences(context).contains("accepted")
    fun request() { requested = true }
    fun choose(context: Context, accept: Boolean) {
        // Both keys are written, so either answer ends the first-choice state; apply writes
        // asynchronously.
        preferences(context).edit().putBoolean("accepted", accept).putBoolean("decision_recorded", true).apply()
        requested = false
    }
}
