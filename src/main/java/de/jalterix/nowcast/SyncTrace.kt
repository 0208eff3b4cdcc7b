/*
 * Keeps a capped JSON array of sync rows in a file under the app's files directory, written
 * through AtomicFile. read loads and parses the whole file, with a size limit. record reads the
 * rows, drops the oldest, appends the new row and rewrites the file. Both methods lock the same
 * object, and record calls read while holding it, so the read-modify-write steps of two calls
 * never interleave.
 */
package de.jalterix.nowcast

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

object SyncTrace {
    private const val MAX_ROWS = 1_000
    private const val MAX_FILE_BYTES = 1024 * 1024
    private val lock = Object()

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "v302-sync-trace.json"))

    fun read(context: Context): JSONArray = synchronized(lock) {
        val atomic = file(context)
        try {
            val text = atomic.openRead().bufferedReader().use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    // Throws IllegalArgumentException once the text read so far would exceed
                    // MAX_FILE_BYTES; the limit is checked against characters read.
                    require(output.length + count <= MAX_FILE_BYTES)
                    output.append(buffer, 0, count)
                }
                output.toString()
            }
            JSONArray(text)
        } catch (exception: FileNotFoundException) {
            // A missing file means an empty log, but the exception is passed on if the base file
            // exists and still could not be opened.
            if (atomic.baseFile.exists()) throw exception
            JSONArray()
        }
    }

    fun record(context: Context, row: JSONObject): Unit = synchronized(lock) {
        val rows = read(context)
        val next = JSONArray()
        // Keep only the newest rows so that the new one fits within MAX_ROWS.
        for (index in maxOf(0, rows.length() - MAX_ROWS + 1) until rows.length()) {
            next.put(rows.getJSONObject(index))
        }
        next.put(row)
        val atomic = file(context)
        val stream = atomic.startWrite()
        try {
            stream.write(next.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // Discards the partial write so the previous file stays in place, and then rethrows
            // the error.
            atomic.failWrite(stream)
            throw error
        }
    }
}
