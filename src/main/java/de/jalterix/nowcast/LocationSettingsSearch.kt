/*
 * Runs a place search for the current query and stores the hits and a status message, while the
 * searching flag marks the call as running.
 */
package de.jalterix.nowcast

import androidx.compose.runtime.MutableState

internal suspend fun locationSettingsSearch(
    searching: MutableState<Boolean>, vm: MainViewModel,
    query: MutableState<String>, results: MutableState<List<SavedLocation>>, message: MutableState<String>,
) {
    searching.value = true; message.value = "Ortssuche läuft …"
    try {
        val res = runCatching { vm.search(query.value) }
        res.onSuccess { list ->
            results.value = list
            message.value = if (list.isEmpty()) "Keine Treffer geliefert." else "Bitte einen Ort bestätigen."
        }
        // On failure the results keep their previous list; only the message changes.
        if (res.isFailure) {
            message.value = "Ortssuche derzeit nicht verfügbar. Koordinaten können manuell gesetzt werden."
        }
    } finally {
        searching.value = false
    }
}
