/*
 * Runs one drain of the outbound queue as WorkManager background work and maps the drain's outcome
 * onto WorkManager's success, retry or failure results.
 */
package de.jalterix.nowcast

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Drains the outbound queue on the IO dispatcher. */
class OutboundWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // True from drain means work remains and asks WorkManager to retry later.
            if (OutboundOperations.drain(applicationContext)) Result.retry() else Result.success()
        } catch (e: Exception) {
            // Any exception stores a status text and fails without retry.
            LegacyStores(applicationContext).setString(
                "v302OutboxStatus", "Versandverzeichnis nicht lesbar oder nicht speicherbar; Original bleibt erhalten"
            )
            Result.failure()
        }
    }
}
