/*
 * Handles a verified push wake on the IO dispatcher. It first validates the ids from inputData,
 * then posts the receipt through TwwrApi, and only if that returns does it optionally refresh the
 * snapshot and record the result. An exception from either the receipt or the refresh leads to the
 * same catch. There it is logged with the attempt number and turned into a retry or a final
 * failure.
 */
package de.jalterix.nowcast

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts a receipt for a push wake and, when requested, refreshes the
 * snapshot. Failed uploads are retried a limited number of times.
 */
class PushWakeWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val eventId = inputData.getString("eventId").orEmpty()
        val idempotencyKey = inputData.getString("idempotencyKey").orEmpty()
        // A blank messageId is passed on as null instead of an empty string.
        val messageId = inputData.getString("messageId")?.takeIf { it.isNotBlank() }
        val outcome = inputData.getString("outcome").orEmpty()
        // Bad ids end the work as failure straight away, with no retry and no diagnostic record.
        if (!WriteContractPolicy.isUuid(idempotencyKey) ||
            !Regex("[A-Za-z0-9_.:-]{1,160}").matches(eventId)
        ) return@withContext Result.failure()

        val stores = LegacyStores(applicationContext)
        try {
            TwwrApi(applicationContext, stores).postPushReceipt(
                idempotencyKey, eventId, messageId, outcome
            )
            // Without the flag, with monitoring off or with no stored location, the work succeeds
            // after the receipt alone.
            if (inputData.getBoolean("refreshSnapshot", false) &&
                stores.settings().monitoring && stores.hasLocation()
            ) {
                val repository = TwwrRepository(applicationContext)
                val refreshed = repository.refreshAll(
                    repository.initialState(), supplemental = false, origin = "SIGNED_PUSH_WAKE"
                )
                // The recorded success reflects refreshed.lastError. A refresh that returns with
                // an error still ends in Result.success.
                RuntimeDiagnostics.record(
                    applicationContext, "PUSH_SNAPSHOT_REFRESH",
                    JSONObject().put("testId", idempotencyKey)
                        .put("success", refreshed.lastError == null)
                )
            }
            Result.success()
        } catch (error: Exception) {
            RuntimeDiagnostics.record(
                applicationContext, "PUSH_RECEIPT_UPLOAD_FAILED",
                JSONObject()
                    .put("testId", idempotencyKey)
                    .put("errorClass", error.javaClass.simpleName)
                    .put("attempt", runAttemptCount)
            )
            // runAttemptCount starts at 0, so attempts 0 to 3 retry and attempt 4 fails, giving
            // five runs at most. Each retry posts the receipt again with the same idempotencyKey.
            if (runAttemptCount < 4) Result.retry() else Result.failure()
        }
    }
}
