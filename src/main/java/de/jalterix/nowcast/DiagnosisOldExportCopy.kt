/*
 * Streams the source file's bytes into the Uri's output stream, opened in write mode, and returns
 * the number of bytes copied.
 */
package de.jalterix.nowcast

import android.content.Context
import android.net.Uri

import java.io.File

internal fun diagnosisOldExportCopy(context: Context, uri: Uri, source: File): Long =
    context.contentResolver.openOutputStream(uri, "w")!!.use { stream ->
        source.inputStream().use { it.copyTo(stream) }
    }
