package app.lanlalix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Withdraws the work, stores the result, then opens "draft" with the imported submission. */
class WorkWithdrawAndImportAction(private val model: LanlaLixModel, private val onOpen: (String, JSONObject?) -> Unit, private val workState: MutableState<JSONObject?>) {
    suspend operator fun invoke() {
        // Stored first because the import below reads workState.value, so the draft comes from
        // the withdrawn work.
        workState.value = model.repo.withdraw(workState.value!!)
        model.changed()
        onOpen("draft", model.repo.importSubmission(workState.value!!))
    }
}
