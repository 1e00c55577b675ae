package app.lanlalix.android

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** A state read and written through a screen's own getter and setter, for the account steps that take states. */
internal fun <T> forward(get: () -> T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = get()
        set(next) = set(next)
    override fun component1() = value
    override fun component2() = set
}

/** Shows an error key, as the account screens report their failures. */
internal fun LanlaLixModel.setError(key: String) { error = key }

/** The receiver forms of the link, Apple and Google helpers that the account steps call. */
internal fun Context.external(url: String) = external(this, url)
internal fun Context.openAppleVerification(value: JSONObject) = openAppleVerification(this, value)
internal suspend fun Activity.googleIdentity(nonce: String) = googleIdentity(this, nonce)
