/*
 * Shows a status screen of Android system conditions the warning app depends on, each as a
 * tappable card that opens the matching settings page through AndroidSystemSettings.open. The
 * checks are computed directly from system services during composition rather than kept in state,
 * so a lifecycle observer bumps a counter on each resume to recompose and re-run them once the
 * user returns from settings. Every check yields true, false or null, and that tri-state picks the
 * card's label and colour. Two buttons hand navigation back to the caller, and a footer reports
 * the monitor service flag.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun SystemStatusScreen(
    openNotifications: () -> Unit,
    openLocation: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The counter's value carries no meaning; it only changes so that reading it ties this
    // composition to resume events.
    val refreshToken = remember { mutableIntStateOf(0) }

    // Keyed on the lifecycle, so a new owner gets a fresh observer, and the old one is removed in
    // onDispose rather than left attached after the screen leaves composition.
    DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshToken.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Reading the token recomposes the checks after returning from the system settings.
    refreshToken.intValue
    // Called on every recomposition, before the channel checks below query the channels by id.
    WarningNotifications.ensureChannels(context)

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    val locationManager = context.getSystemService(LocationManager::class.java)
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val powerManager = context.getSystemService(PowerManager::class.java)
    // With no active network, both network and capabilities are null; the internet check then
    // compares null == true and reports false.
    val network = connectivityManager.activeNetwork
    val capabilities = network?.let(connectivityManager::getNetworkCapabilities)
    // Either grant counts, so an approximate-only grant still shows this entry as OK.
    val locationGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // The ok value is tri-state. Null marks entries with nothing to check, and also the location
    // service below API 28, since isLocationEnabled only exists from P. Background data counts as
    // fine for every restrictBackgroundStatus except ENABLED. Both the internet and
    // background-data entries open the same BACKGROUND_DATA target.
    val entries = listOf(
        StatusEntry("App-Benachrichtigungen", "Android-Benachrichtigungsfreigabe und App-Schalter", notificationManager.areNotificationsEnabled(), AndroidSystemSettings.Target.NOTIFICATIONS),
        StatusEntry("Blau/Gelb-Warnkanal", "Ton, Vibration und Sichtbarkeit für Vorwarnungen", channelEnabled(notificationManager, "weather_prewarnings_custom_v4"), AndroidSystemSettings.Target.PREWARNING_CHANNEL),
        StatusEntry("Rot-Warnkanal", "Ton, Vibration und Sichtbarkeit für Unwetter", channelEnabled(notificationManager, "weather_alarms_custom_v4"), AndroidSystemSettings.Target.ALARM_CHANNEL),
        StatusEntry("Violett-Warnkanal", "Ton, Vibration und Sichtbarkeit für extreme Warnungen", channelEnabled(notificationManager, "weather_extreme_custom_v1"), AndroidSystemSettings.Target.EXTREME_CHANNEL),
        StatusEntry("Standortberechtigung", "Zugriff während der App-Nutzung", locationGranted, AndroidSystemSettings.Target.LOCATION_PERMISSION),
        StatusEntry("Android-Standortdienst", "GPS beziehungsweise Netzwerkstandort", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.isLocationEnabled else null, AndroidSystemSettings.Target.LOCATION_SERVICE),
        StatusEntry("Internetverbindung", "Aktives Netz mit Internetfähigkeit", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true, AndroidSystemSettings.Target.BACKGROUND_DATA),
        StatusEntry("Hintergrunddaten", "Android-Datennutzung für die App", connectivityManager.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED, AndroidSystemSettings.Target.BACKGROUND_DATA),
        StatusEntry("Akkuoptimierung", "Für zuverlässigere Hintergrundprüfungen kontrollieren", powerManager.isIgnoringBatteryOptimizations(context.packageName), AndroidSystemSettings.Target.BATTERY),
        StatusEntry("Tonausgabe", "Android-Lautstärke und Systemtöne", null, AndroidSystemSettings.Target.SOUND),
        StatusEntry("Sprachausgabe", "Android Text-to-Speech für vorgelesene Warntexte", null, AndroidSystemSettings.Target.TTS),
        StatusEntry("App-Details", "Berechtigungen, Speicher, Akku und Datennutzung", null, AndroidSystemSettings.Target.APP),
    )

    Text("Jeden Eintrag antippen, um direkt die passende Android-Systemeinstellung zu öffnen.")
    entries.forEach { entry ->
        Card(onClick = { AndroidSystemSettings.open(context, entry.target) }, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) { Text(entry.title, style = MaterialTheme.typography.titleSmall); Text(entry.detail, style = MaterialTheme.typography.bodySmall) }
                // True shows "OK", false shows "Prüfen", and null shows "Öffnen". Only false takes
                // the error colour, so unchecked entries look neutral rather than failing.
                Text(
                    when (entry.ok) { true -> "OK"; false -> "Prüfen"; null -> "Öffnen" },
                    color = if (entry.ok == false) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
        }
    }

    Text("App-Funktionen", style = MaterialTheme.typography.titleMedium)
    OutlinedButton(onClick = openNotifications, modifier = Modifier.fillMaxWidth()) { Text("Warnungen testen und Kanäle verwalten") }
    OutlinedButton(onClick = openLocation, modifier = Modifier.fillMaxWidth()) { Text("Standort erlauben und Favoriten anpassen") }
    // The running flag is read during composition, so it is read again at least on every resume
    // through the refresh token.
    Text(
        "Dauerüberwachung: " + if (WeatherMonitorService.running) "Dienst läuft" else "Dienst nicht aktiv",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * A channel passes only when app notifications are on and its importance is not IMPORTANCE_NONE.
 * For example, with notifications enabled and a channel at IMPORTANCE_HIGH, the result is true,
 * and after the user mutes that channel it is false. A channel id the manager does not return
 * gives null importance, which is not equal to IMPORTANCE_NONE and so counts as enabled.
 */
private fun channelEnabled(manager: NotificationManager, channelId: String): Boolean =
    manager.areNotificationsEnabled() && manager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
