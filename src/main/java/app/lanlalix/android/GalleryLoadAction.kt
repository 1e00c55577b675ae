package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Reloads the gallery page; the last flag is true when the previous load had not failed. */
class GalleryLoadAction(private val failedDelegate: MutableState<Boolean>, private val personal: Boolean, private val model: LanlaLixModel, private val spot: JSONObject, private val notes: Boolean, private val key: String, private val busyDelegate: MutableState<Boolean>, private val orderingDelegate: MutableState<String>, private val pageDelegate: MutableState<JSONObject>) {
    /**
     * The flag is evaluated before galleryLoad runs, so any change galleryLoad makes to
     * failedDelegate cannot alter it.
     */
    suspend operator fun invoke() { galleryPageLoad(personal, model, spot, notes, key, busyDelegate, orderingDelegate, pageDelegate, failedDelegate, !(failedDelegate.value)) }
}
