/*
 * Runs when the delayed reminder work fires and decides, from stored state, whether to show the
 * reminder. It stops when no due time is stored or the reminder was already shown, and it hands
 * back to restore when it runs early. It then checks notification permission, posts a notification
 * that opens MainActivity with EXTRA_OPEN_DIAGNOSIS set, and stores REMINDER_SHOWN_AT. Once that
 * key is stored, both this worker and restore stop. Every return here is Result.success, so a
 * blocked or early run is never retried by WorkManager itself.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

class QaDiagnosticReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val stores = LegacyStores(applicationContext)
        val dueAt = stores.long(QaDiagnosticReminder.REMINDER_DUE_AT, 0L)
        if (dueAt <= 0L || stores.long(QaDiagnosticReminder.REMINDER_SHOWN_AT, 0L) > 0L) {
            return Result.success()
        }
        // Ran before the due time: reschedule for the remaining delay.
        if (System.currentTimeMillis() < dueAt) {
            QaDiagnosticReminder.restore(applicationContext)
            return Result.success()
        }
        // Below API 33 no runtime permission is needed, so only the app-level notification switch
        // is checked.
        val notificationPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // REMINDER_SHOWN_AT is left unset on this path, so a later restore call enqueues the
        // reminder again with no delay.
        if (!notificationPermissionGranted || !manager.areNotificationsEnabled()) {
            RuntimeDiagnostics.record(
                applicationContext,
                "QA_72H_NOTIFICATION_BLOCKED",
                JSONObject().put("dueAt", dueAt)
            )
            return Result.success()
        }
        // The channel is created on every run with the same id; the notification below is posted
        // to this id.
        manager.createNotificationChannel(
            NotificationChannel(
                "twwr_v310_qa_diagnose",
                "QA-Diagnose",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra(QaDiagnosticReminder.EXTRA_OPEN_DIAGNOSIS, true)
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing MainActivity in that task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code; FLAG_IMMUTABLE keeps other apps from altering the intent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            31072,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Reusing the same notification id replaces an earlier reminder instead of adding a second
        // one.
        manager.notify(
            31072,
            NotificationCompat.Builder(applicationContext, "twwr_v310_qa_diagnose")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("72-Stunden-App-Test abgeschlossen")
                .setContentText("Bitte jetzt die Diagnose-ZIP erstellen und über WhatsApp an TWWR senden.")
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        "Der private 72-Stunden-Test ist abgeschlossen. Bitte die App öffnen, "
                            + "die Diagnose-ZIP prüfen und über WhatsApp an die TWWR-Nummer übergeben."
                    )
                )
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
        )
        // This is stored only after notify returns, so a failure while posting leaves the reminder
        // eligible to run again.
        stores.setLong(
            QaDiagnosticReminder.REMINDER_SHOWN_AT, System.currentTimeMillis()
        )
        RuntimeDiagnostics.record(
            applicationContext,
            "QA_72H_NOTIFICATION_SHOWN",
            JSONObject().put("dueAt", dueAt)
        )
        return Result.success()
    }
}
