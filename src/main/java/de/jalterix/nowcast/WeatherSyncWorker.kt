/*
 * Runs a periodic background weather refresh through WorkManager while the monitoring setting is
 * on. configure schedules or cancels the unique periodic job "twwr-v302-periodic" according to
 * that setting. On each run, doWork re-checks the setting and skips if the monitor service
 * attempted a refresh recently. Otherwise it refreshes all data, checks for app updates, and
 * requests a retry when the refresh reports an error.
 */
package de.jalterix.nowcast

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic background refresh while monitoring is enabled. */
class WeatherSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The setting is read again on each run because an already scheduled job can fire after
        // monitoring was switched off; returning success here avoids triggering retries.
        if (!LegacyStores(applicationContext).settings().monitoring) return@withContext Result.success()
        // Skip while the monitor service is running and attempted a refresh within the last five minutes.
        if (WeatherMonitorService.running &&
            System.currentTimeMillis() - LegacyStores(applicationContext).long("v302MonitorAttemptAt", 0) < MonitoringTimingPolicy.CHECK_INTERVAL_MS
        ) return@withContext Result.success()
        val repository = TwwrRepository(applicationContext)
        // Only the returned state's lastError is used, and it decides between success and retry
        // below.
        val state = repository.refreshAll(repository.initialState(), false, "WORKMANAGER")
        // Failures from the update check are swallowed so they never change the sync result.
        runCatching { AppUpdateManager.check(applicationContext, false) }
        // A retry reruns the job with the exponential backoff set in configure, starting at 30
        // seconds.
        if (state.lastError == null) Result.success() else Result.retry()
    }

    companion object {
        fun configure(context: Context) {
            val workManager = WorkManager.getInstance(context)
            if (!LegacyStores(context).settings().monitoring) {
                workManager.cancelUniqueWork("twwr-v302-periodic")
                return
            }
            // Runs every 15 minutes, and only while a network connection is available.
            val request = PeriodicWorkRequest.Builder(WeatherSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an already enqueued job untouched, so repeated configure calls do not
            // restart its period.
            workManager.enqueueUniquePeriodicWork("twwr-v302-periodic", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
