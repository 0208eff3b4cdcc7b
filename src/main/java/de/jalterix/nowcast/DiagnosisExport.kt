/*
 * Exports a diagnosis ZIP to the chosen Uri through the view model and reports progress, success
 * or failure in the result state.
 */
package de.jalterix.nowcast

import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun diagnosisExport(
    uri: Uri,
    result: MutableState<String>,
    vm: MainViewModel,
    precise: MutableState<Boolean>,
    includeImages: MutableState<Boolean>,
) {
    result.value = "Export läuft …"
    // runCatching also catches cancellation, so any exception from the export ends in the failure
    // text.
    runCatching {
        vm.export(uri, precise.value, includeImages.value)
    }.onSuccess {
        result.value = "Diagnose-ZIP gespeichert. Es wurde nichts versendet."
    }.onFailure {
        result.value = "Export fehlgeschlagen. Bitte ein anderes Ziel wählen."
    }
}
