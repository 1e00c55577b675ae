package app.lanlalix.android

/** Failures the app names itself, each with the copy key that tells the user. */
enum class LanlaLixError(private val copyKey: String) {
    /** A download could not be saved: refused by the server or not written. */
    Saving("photos.downloadFailed");

    fun key() = copyKey
}
