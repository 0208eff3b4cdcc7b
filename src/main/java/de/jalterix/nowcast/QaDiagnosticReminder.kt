/*
 * Keeps a single delayed reminder keyed to the first validated connection. onValidatedConnection
 * stores the start time and due time once, then enqueues unique work. restore re-enqueues from the
 * stored due time unless the worker has already set REMINDER_SHOWN_AT. Both paths go through
 * schedule, and since KEEP ignores a request while one is enqueued, repeated calls never reset the
 * delay.
 */
package de.jalterix.nowcast

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Schedules a one-time QA reminder 72 hours after the first validated
 * connection.
 */
object QaDiagnosticReminder {
    const val EXTRA_OPEN_DIAGNOSIS = "de.jalterix.nowcast.OPEN_QA_DIAGNOSIS"
    /**
     * These three keys are shared with QaDiagnosticReminderWorker, which reads the due time and
     * writes REMINDER_SHOWN_AT.
     */
    const val FIRST_CONNECTED_AT = "v310QaFirstConnectedAt"
    const val REMINDER_DUE_AT = "v310QaReminderDueAt"
    const val REMINDER_SHOWN_AT = "v310QaReminderShownAt"
    private const val UNIQUE_WORK = "twwr-v310-qa-diagnostic-reminder"
    /**
     * 72 hours equals 259_200_000 ms.
     */
    private const val QA_DURATION_MS = 72L * 60L * 60L * 1_000L

    /**
     * Synchronized on the object, so concurrent first calls in one process cannot both store a
     * start time.
     */
    @Synchronized
    fun onValidatedConnection(context: Context) {
        val appContext = context.applicationContext
        val stores = LegacyStores(appContext)
        var firstConnectedAt = stores.long(FIRST_CONNECTED_AT, 0L)
        // Only the first call stores times; later calls keep the original start, so the due time
        // is never pushed back.
        if (firstConnectedAt <= 0L) {
            firstConnectedAt = System.currentTimeMillis()
            stores.setLong(FIRST_CONNECTED_AT, firstConnectedAt)
            stores.setLong(REMINDER_DUE_AT, firstConnectedAt + QA_DURATION_MS)
            RuntimeDiagnostics.record(
                context,
                "QA_72H_STARTED",
                JSONObject()
                    .put("firstConnectedAt", firstConnectedAt)
                    .put("dueAt", firstConnectedAt + QA_DURATION_MS)
                    .put("apiOrigin", "https://staging-api.nowcast-service.example/api/v2")
            )
        }
        val dueAt = stores.long(REMINDER_DUE_AT, firstConnectedAt + QA_DURATION_MS)
        schedule(context, dueAt)
    }

    fun restore(context: Context) {
        val appContext = context.applicationContext
        val stores = LegacyStores(appContext)
        val dueAt = stores.long(REMINDER_DUE_AT, 0L)
        // Nothing is scheduled when the test never started or the reminder was already shown.
        if (dueAt <= 0L || stores.long(REMINDER_SHOWN_AT, 0L) > 0L) return
        schedule(context, dueAt)
    }

    private fun schedule(context: Context, dueAt: Long) {
        // A due time already in the past gives a delay of 0, so the worker runs as soon as
        // WorkManager allows.
        val delayMs = (dueAt - System.currentTimeMillis()).coerceAtLeast(0L)
        // The 30-second exponential backoff applies only when the worker returns a retry.
        val request = OneTimeWorkRequest.Builder(QaDiagnosticReminderWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS
            )
            .build()
        // KEEP leaves an already enqueued reminder untouched.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_WORK, ExistingWorkPolicy.KEEP, request
        )
    }
}
