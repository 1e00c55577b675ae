package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Reloads the gallery page; the last flag is true when the previous load had not failed. */
class GalleryLoadAction(private val failed: MutableState<Boolean>, private val personal: Boolean, private val model: LanlaLixModel, private val spot: JSONObject, private val notes: Boolean, private val key: String, private val busy: MutableState<Boolean>, private val ordering: MutableState<String>, private val page: MutableState<JSONObject>) {
    /**
     * The flag is evaluated before galleryPageLoad runs, so any change galleryPageLoad makes to
     * failed cannot alter it.
     */
    suspend operator fun invoke() { galleryPageLoad(personal, model, spot, notes, key, busy, ordering, page, failed, !failed.value) }
}
