package app.lanlalix.android

import android.content.Context

/** Keeps the session token in the app's private preferences. */
class SessionVault(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString("token", null)
    fun write(token: String) { preferences.edit().putString("token", token).commit() }
    fun clear() { preferences.edit().remove("token").commit() }
}
