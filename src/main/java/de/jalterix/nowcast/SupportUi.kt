/*
 * Shows monitoring health, elapsed measurement time and support contact in Compose.
 * MonitoringStatus polls RuntimeDiagnostics.monitoring every two seconds and turns its JSON flags
 * into one status line, plus times and a retry button unless compact. SupportContact opens an
 * email draft through SupportSharing and shows a fallback text if that fails.
 */
package de.jalterix.nowcast

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import java.time.Instant

fun measurementAge(value: String): String =
    runCatching {
        // Truncates to whole minutes, e.g. 150,000 ms ago gives 2; a future instant clamps to 0,
        // and an unparsable string yields the default text.
        val minutes = ((System.currentTimeMillis() - Instant.parse(value).toEpochMilli()) / 60_000L).coerceAtLeast(0L)
        "vor $minutes Minuten"
    }.getOrDefault("Messalter unbekannt")

@Composable
internal fun MonitoringStatus(vm: MainViewModel, compact: Boolean = false) {
    val context = LocalContext.current
    // The first read fills the first frame; the effect below refreshes it until the composable
    // leaves or the context changes.
    val status = remember { mutableStateOf(RuntimeDiagnostics.monitoring(context)) }
    LaunchedEffect(context) {
        while (true) {
            status.value = RuntimeDiagnostics.monitoring(context)
            delay(2_000)
        }
    }
    val requested = status.value.optBoolean("requested")
    // optBoolean gives false for missing keys, so absent fields count as off.
    val delivered = status.value.optBoolean("notificationsEnabled") && status.value.optBoolean("permissionGranted")
    val running = status.value.optBoolean("serviceRunning")
    val channels = status.value.optJSONArray("channels")
    val channelsOff = buildList {
        if (channels != null) {
            // Importance 0 marks a disabled channel; a missing object or field yields null or -1
            // and is not counted.
            for (index in 0 until channels.length()) add(channels.optJSONObject(index)?.optInt("importance", -1) == 0)
        }
    }.any { it }
    // The first failing check wins, so blocked notifications hide a stopped service; the error
    // colour uses the same conditions only while monitoring is requested.
    val health = when {
        !requested -> "Dauerüberwachung ausgeschaltet"
        !delivered -> "Warnbenachrichtigungen gesperrt – Android-Freigabe erforderlich"
        !running -> "Dauerüberwachung nicht aktiv – nur zusätzlicher Hintergrundabgleich geplant"
        channelsOff -> "Überwachung aktiv; mindestens ein Benachrichtigungskanal ist ausgeschaltet"
        else -> "Dauerüberwachung aktiv"
    }
    Text(
        health,
        color = if (requested && (!running || !delivered || channelsOff)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall
    )
    if (!compact) {
        // Missing keys read as 0, so they show the placeholder.
        fun time(key: String) = status.value.optLong(key).takeIf { it > 0 }
            ?.let { UserPresentation.time(Instant.ofEpochMilli(it).toString()) } ?: "Noch nicht vorhanden"
        Text(
            "Gewünscht: ${if (requested) "ja" else "nein"} · Dienst: ${if (running) "läuft" else "inaktiv"}\n" +
                "Letzter Dienstversuch: ${time("lastAttemptAt")}\n" +
                "Letzter Diensterfolg: ${time("lastSuccessAt")}\n" +
                "Nächster Versuch geplant: ${time("nextPlannedAt")}",
            style = MaterialTheme.typography.bodySmall
        )
        // Offered only when monitoring is wanted but the service is not running.
        if (requested && !running) OutlinedButton(vm::changed, content = { Text("Dauerüberwachung erneut versuchen") })
    }
}

@Composable
internal fun SupportContact() {
    val context = LocalContext.current
    val message = remember { mutableStateOf("") }
    Text("Kontakt und allgemeines Feedback")
    Text(SupportSharing.EMAIL)
    Button(onClick = {
        runCatching { SupportSharing.email(context) }.onFailure {
            message.value = "Kein E-Mail-Programm verfügbar. Bitte an ${SupportSharing.EMAIL} schreiben."
        }
    }, content = { Text("E-Mail an das Service-Team erstellen") })
    Text("Eine Diagnose-ZIP kann unter Mehr → Diagnose bewusst mit dem Support geteilt werden. Eine Nachricht wird erst durch deine Bestätigung im jeweiligen Programm versendet.", style = MaterialTheme.typography.bodySmall)
    if (message.value.isNotBlank()) Text(message.value)
}
