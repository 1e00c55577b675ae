package app.lanlalix.android

/** Saves the item (kind photo, spot or user) when the library doesn't hold it, else unsaves it, then reloads the library. */
suspend fun LanlaLixModel.toggleSaved(kind: String, id: String) {
    repo.save(kind, id, !isSaved(kind, id))
    refreshLibrary()
}
