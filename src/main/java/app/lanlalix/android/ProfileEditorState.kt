/*
 * Small helpers that read or replace the value inside Compose MutableState holders, so callers
 * pass the holder itself to change the editor's cover, crop and discard flags.
 */
package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// The profile editor's state, read and written through its holders.
internal fun profileEditorValue(value: MutableState<JSONObject>): JSONObject = value.value
internal fun profileEditorCover(cover: MutableState<String?>): String? = cover.value
/**
 * Passing null clears the cover; the write recomposes any composable that read this holder.
 */
internal fun setProfileEditorCover(cover: MutableState<String?>, data: String?) { cover.value = data }
internal fun setProfileEditorCrop(crop: MutableState<Boolean>, open: Boolean) { crop.value = open }
internal fun setProfileEditorDiscard(discard: MutableState<Boolean>, open: Boolean) { discard.value = open }
