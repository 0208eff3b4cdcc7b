/*
 * Copies an existing archive file unchanged to a chosen Uri on the IO dispatcher and writes a
 * success or failure text into the result state.
 */
package de.jalterix.nowcast

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun diagnosisOldExport(
    context: Context,
    uri: Uri,
    source: File,
    result: MutableState<String>,
) {
    result.value = runCatching {
        withContext(Dispatchers.IO) { diagnosisOldExportCopy(context, uri, source) }
        "Altes Archiv unverändert gespeichert."
    }.getOrDefault("Archivexport fehlgeschlagen.")
}
